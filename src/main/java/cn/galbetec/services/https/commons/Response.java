package cn.galbetec.services.https.commons;

/**
 * The status part of every server reply: code 0 is success, any other code comes with the
 * message to show.
 */
public class Response {
    public int code;
    public String message;
}
