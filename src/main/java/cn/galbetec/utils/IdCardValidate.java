package cn.galbetec.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Checks of a mainland resident ID number and of a Chinese name.
 */
public class IdCardValidate {
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CODES = "10X98765432";

    /**
     * Returns "" for a valid number of 18 characters (17 digits and the check character) or of
     * the old 15 digits, else the message that tells what is wrong.
     */
    public static String IDCardValidate(String idStr) throws ParseException {
        if (idStr.length() != 15 && idStr.length() != 18) {
            return "身份证号码长度应该为15位或18位。";
        }
        String digits = idStr.length() == 18 ? idStr.substring(0, 17) : idStr;
        if (!digits.matches("[0-9]+")) {
            return "身份证15位号码都应为数字；18位号码除最后一位外，都应为数字。";
        }
        String birthday = idStr.length() == 18 ? digits.substring(6, 14) : "19" + digits.substring(6, 12);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        Date date = format.parse(birthday);
        if (!format.format(date).equals(birthday)) {
            return "身份证生日无效。";
        }
        if (date.after(new Date())) {
            return "身份证生日不在有效范围。";
        }
        if (idStr.length() == 18) {
            int sum = 0;
            for (int i = 0; i < 17; i++) {
                sum += (digits.charAt(i) - '0') * WEIGHTS[i];
            }
            if (Character.toUpperCase(idStr.charAt(17)) != CHECK_CODES.charAt(sum % 11)) {
                return "身份证无效，不是合法的身份证号码";
            }
        }
        return "";
    }

    /**
     * A name of Chinese characters, parts joined by "·" as in some minority names.
     */
    public static boolean isName(String name) {
        return name.matches("[\\u4e00-\\u9fa5]+(·[\\u4e00-\\u9fa5]+)*");
    }
}
