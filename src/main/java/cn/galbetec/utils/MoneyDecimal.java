package cn.galbetec.utils;

import java.util.Locale;

public class MoneyDecimal {

    public static MoneyDecimal getNewInstance() {
        return new MoneyDecimal();
    }

    /**
     * The amount with two decimals, e.g. 1000 as "1000.00".
     */
    public String twoDecimal(double money) {
        return String.format(Locale.US, "%.2f", money);
    }
}
