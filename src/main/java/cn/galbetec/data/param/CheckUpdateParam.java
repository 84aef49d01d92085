package cn.galbetec.data.param;

public class CheckUpdateParam extends BaseParam {
    /**
     * The app's own version, which the server compares with the newest.
     */
    public String v;
}
