package cn.galbetec.data.param;

/**
 * Loads the profile of the customer whose token the request carries.
 */
public class GetCustInfoByTokenParam extends BaseParam {
}
