package cn.galbetec.data.param;

/**
 * Asks for the four auth states. With an operate it also acts on the import order bizNo first:
 * OPEN starts one for authType, UPDATE hands it the import's taskId, DROP removes it.
 */
public class ProcessBizFlowParam extends BaseParam {
    public static final String OPEN = "OPEN";
    public static final String SELECT = "SELECT";
    public static final String UPDATE = "UPDATE";
    public static final String DROP = "DROP";

    public String bizNo;
    public String operate;
    public String taskId;
    public Integer authType;
}
