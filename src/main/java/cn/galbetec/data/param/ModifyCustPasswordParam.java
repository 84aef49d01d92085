package cn.galbetec.data.param;

/**
 * Both passwords travel as Encrpty.pwd hashes.
 */
public class ModifyCustPasswordParam extends BaseParam {
    public String oldPassword;
    public String newPassword;
}
