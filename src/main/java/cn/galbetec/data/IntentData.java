/*
 * Packs a code and a message into an Intent that a finishing screen hands back, and the receiver
 * parses its "result" string extra as JSON.
 */
package cn.galbetec.data;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;

/**
 * A screen's result for AuthCenterActivity: the "result" extra holds {"code":…,"message":…}.
 */
public class IntentData {
    private int code;
    private String message;

    public IntentData(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public Intent toIntent() {
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("message", message);
        return new Intent().putExtra("result", result.toJSONString());
    }
}
