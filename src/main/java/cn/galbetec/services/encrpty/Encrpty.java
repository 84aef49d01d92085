package cn.galbetec.services.encrpty;

import java.security.MessageDigest;

public class Encrpty {

    /**
     * The password as the server keeps it: the SHA-256 of phone and password, in hex.
     */
    public static String pwd(String phone, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((phone + password).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
