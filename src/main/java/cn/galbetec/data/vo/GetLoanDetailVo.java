package cn.galbetec.data.vo;

import java.util.List;

/**
 * One loan. Times are "yyyy-MM-dd HH:mm:ss"; amounts are whole yuan.
 */
public class GetLoanDetailVo extends BaseVo {
    public Body body;

    public static class Body {
        public long loanId;
        public String orderNo;
        public int reqMoney;
        public int handleFee;
        public String reqTime;
        public String startTime;
        public String endTime;
        public int loanStatus;
        public int lateFlag;
        public List<Latefees> latefees;
    }

    /**
     * Type 1 is a late fee charged, type 2 an amount taken off.
     */
    public static class Latefees {
        public int type;
        public int money;
        public String createTime;
    }
}
