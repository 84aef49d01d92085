package cn.galbetec.present;

import cn.galbetec.data.param.ProcessBizFlowParam;

public interface IGetAuthCenterPresent {
    /**
     * Sends the param and shows the four states of the reply.
     */
    void getAuthState(ProcessBizFlowParam param);

    /**
     * Reloads the profile by the session's token.
     */
    void refreshInfoByToken();

    /**
     * Asks for the permissions; once granted, code 2 starts the real-name screen, 1 the carrier
     * import and 3 the Alipay import.
     */
    void reqPermission(int requestCode, String... permissions);
}
