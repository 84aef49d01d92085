package cn.galbetec.data.vo;

/**
 * The customer's profile. The four states are 0 not started, 1 in progress, 2 done, 3 failed;
 * hasElinkman is the basic info, done when not 0.
 */
public class LoginByPhoneVo extends BaseVo {
    public Body body;

    public static class Body {
        public String custId;
        public String phoneNo;
        public String token;
        public int certificationStatus;
        public int cardBindStatus;
        public int mobileStatus;
        public int hasElinkman;
        public int usedCredit;
    }
}
