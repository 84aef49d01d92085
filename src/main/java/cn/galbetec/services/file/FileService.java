package cn.galbetec.services.file;

import android.os.Environment;

import cn.galbetec.R;
import cn.galbetec.services.BaseService;
import cn.galbetec.services.https.NetReq;
import cn.galbetec.services.https.commons.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;

/**
 * Keeps the app's photos and uploads them to the loan server.
 */
public class FileService {
    /**
     * Folder for the photos before they are uploaded.
     */
    public static String path = folder();

    private static String folder() {
        File folder = new File(Environment.getExternalStorageDirectory(), "galbetec");
        folder.mkdirs();
        return folder.getPath();
    }

    public interface ServiceCall {
        /**
         * Gets the server's JSON, whose "url" is relative to BaseService.PhotoUrl.
         */
        void back(String txt);

        void error(String txt);
    }

    /**
     * Sends the file to the server in the request queue; the call runs on the main thread.
     */
    public static void upLoad(final File file, final ServiceCall call) {
        final String server = BaseService.getInstance().APP.getString(R.string.server_url);
        BaseService.getInstance().PhotoUrl = server;
        final String token = BaseService.getInstance().TOKEN;
        NetReq.QUEUE.execute(new Runnable() {
            @Override
            public void run() {
                String reply = null;
                try {
                    byte[] bytes = NetReq.readAll(new FileInputStream(file));
                    reply = NetReq.post(server + "upload?name=" + URLEncoder.encode(file.getName(), "UTF-8"), bytes, token);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final String txt = reply;
                NetReq.onMain(new Runnable() {
                    @Override
                    public void run() {
                        Response response = NetReq.status(txt);
                        if (response.code != 0) {
                            call.error(response.message);
                        } else {
                            call.back(txt);
                        }
                    }
                });
            }
        });
    }
}
