/*
 * The reply to CheckUpdateParam, carrying whether an update is needed, its url and its note.
 */
package cn.galbetec.data.vo;

public class CheckUpdateVo extends BaseVo {
    public Body body;

    public static class Body {
        /**
         * 0 none, 1 optional, 2 forced.
         */
        public int needUpdate;
        public String updateUrl;
        public String updateNote;
    }
}
