package cn.galbetec.activity.iview;

public interface IAuthCenterView {
    /**
     * Shows the ID, bank card, carrier and basic info states, in that order.
     */
    void showState(Integer... i);
}
