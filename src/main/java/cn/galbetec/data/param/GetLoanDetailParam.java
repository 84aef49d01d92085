/*
 * Asks for one customer's loan, and the reply fills a GetLoanDetailVo.
 */
package cn.galbetec.data.param;

import cn.galbetec.data.vo.GetLoanDetailVo;

public class GetLoanDetailParam extends BaseParam<GetLoanDetailVo> {
    public String custId;
    public String loanId;
}
