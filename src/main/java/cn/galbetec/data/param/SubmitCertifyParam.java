/*
 * Posted as JSON to the SubmitCertify path, and being raw, it leaves data's type to the caller.
 */
package cn.galbetec.data.param;

public class SubmitCertifyParam extends BaseParam {
    public String custId;
    public String custName;
    public String cardNumber;
    public String regCity;
    public String regAddress;
    public String img1;
    public String img2;
    public String img3;
}
