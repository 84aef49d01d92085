package cn.galbetec.services;

import cn.galbetec.data.vo.LoginByPhoneVo;

public class CommonService {

    /**
     * Records in Auth_Sum how many auths the profile has finished, counted as
     * AuthCenterActivity.showState counts them: states of 2, and any basic info.
     */
    public static void checkData(LoginByPhoneVo.Body body) {
        int sum = body.hasElinkman != 0 ? 1 : 0;
        for (int state : new int[]{body.certificationStatus, body.cardBindStatus, body.mobileStatus}) {
            if (state == 2) {
                sum++;
            }
        }
        BaseService.getInstance().Auth_Sum = sum;
    }
}
