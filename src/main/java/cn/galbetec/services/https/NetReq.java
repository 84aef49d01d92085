package cn.galbetec.services.https;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.galbetec.R;
import cn.galbetec.data.param.BaseParam;
import cn.galbetec.services.BaseService;
import cn.galbetec.services.https.commons.Response;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends requests to the loan server named by R.string.server_url, one at a time in the order
 * they were made, with the session's token, while a loading dialog shows.
 */
public class NetReq {
    /**
     * Every request and upload runs here, so replies come back in the order of the requests.
     */
    public static final ExecutorService QUEUE = Executors.newSingleThreadExecutor();
    private final Context context;

    public NetReq(Context context) {
        this.context = context;
    }

    public static Dialog createLoadingDialog(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(new ProgressBar(context));
        return dialog;
    }

    /**
     * Posts the param's fields to the server. On code 0 the reply fills param.data and back runs,
     * otherwise error does; both on the main thread.
     */
    public <T extends BaseParam> void req(final T param, final NetCall<T> call) {
        final Dialog dialog = createLoadingDialog(context);
        dialog.show();
        final String url = context.getString(R.string.server_url) + param.getClass().getSimpleName().replace("Param", "");
        final byte[] body = JSON.toJSONBytes(param);
        final String token = BaseService.getInstance().TOKEN;
        QUEUE.execute(new Runnable() {
            @Override
            public void run() {
                final String reply = post(url, body, token);
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        Response response = status(reply);
                        if (response.code != 0) {
                            call.error(response);
                            return;
                        }
                        param.data = JSON.parseObject(reply, param.data.getClass());
                        call.back(param);
                    }
                });
            }
        });
    }

    /**
     * The status of a reply, or code -1 when there was none.
     */
    public static Response status(String reply) {
        if (reply != null) {
            return JSON.parseObject(reply, Response.class);
        }
        Response response = new Response();
        response.code = -1;
        response.message = "网络连接失败，请稍后重试";
        return response;
    }

    public static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Returns the reply's text, or null when the server could not be reached.
     */
    public static String post(String url, byte[] body, String token) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (token != null) {
                connection.setRequestProperty("token", token);
            }
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            return new String(readAll(connection.getInputStream()), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }

    public abstract static class NetCall<T extends BaseParam> {
        public abstract void back(T param);

        /**
         * Shows the server's message.
         */
        public void error(Response response) {
            Toast.makeText(BaseService.getInstance().APP, response.message, Toast.LENGTH_SHORT).show();
        }
    }
}
