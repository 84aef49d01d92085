/*
 * Posted as JSON to the SubmitLoan path, and both money fields are whole numbers.
 */
package cn.galbetec.data.param;

public class SubmitLoanParam extends BaseParam {
    public String custId;
    public int reqMoney;
    public int handleFee;
    public String clientid;
}
