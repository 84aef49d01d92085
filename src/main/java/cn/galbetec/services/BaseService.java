package cn.galbetec.services;

import android.app.Activity;

import cn.galbetec.data.vo.LoginByPhoneVo;

/**
 * The app's session, shared by every screen.
 */
public class BaseService {
    private static BaseService instance;

    /**
     * The most recently created screen.
     */
    public Activity APP;
    /**
     * The logged-in customer's profile, null when nobody is logged in.
     */
    public LoginByPhoneVo.Body body;
    public String TOKEN;
    /**
     * Number of the import order in progress, null when there is none.
     */
    public String orderId;
    public String isCheck;
    /**
     * Number of finished auths in the last profile loaded (see CommonService.checkData).
     */
    public int Auth_Sum;
    /**
     * "1" or empty sends the Alipay row through the import; any other value opens
     * AuthAlipayActivity.
     */
    public String autoZfb;
    /**
     * The push client id sent with a loan submission.
     */
    public String clientId;
    /**
     * Base that relative photo urls from the server are resolved against.
     */
    public String PhotoUrl;
    /**
     * Set once the password was changed in this session.
     */
    public boolean MODIFY;

    public static synchronized BaseService getInstance() {
        if (instance == null) {
            instance = new BaseService();
        }
        return instance;
    }
}
