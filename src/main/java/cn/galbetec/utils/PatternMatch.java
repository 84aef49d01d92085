package cn.galbetec.utils;

public class PatternMatch {

    public static PatternMatch getNewInstance() {
        return new PatternMatch();
    }

    /**
     * The app's password rule: 6 to 16 letters and digits.
     */
    public boolean matchPassword(String password) {
        return password.matches("[A-Za-z0-9]{6,16}");
    }
}
