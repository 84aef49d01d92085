package cn.galbetec.data.vo;

/**
 * Posted on EventBus when an auth submission was made; needDelay says its result is not final
 * yet.
 */
public class AuthRefreshEvent {
    private boolean needDelay;

    public AuthRefreshEvent(boolean needDelay) {
        this.needDelay = needDelay;
    }

    public boolean getNeedDelay() {
        return needDelay;
    }
}
