/*
 * Downloads one url to external storage on a new thread for each call, reporting whole-percent
 * progress and then success or failure to the listener. The singleton holds no state, so downloads
 * that run at the same time do not share anything.
 */
package cn.galbetec.services.https;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file into external storage + dir, named after the url's last part. The listener is
 * called on the download's own thread.
 */
public class DownloadService {
    private static DownloadService instance;

    public static synchronized DownloadService get() {
        if (instance == null) {
            instance = new DownloadService();
        }
        return instance;
    }

    public interface OnDownloadListener {
        void onDownloadSuccess();

        /**
         * Called once for each whole percent reached.
         */
        void onDownloading(int progress);

        void onDownloadFailed();
    }

    public void download(final String url, final String dir, final OnDownloadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(30000);
                    long total = connection.getContentLength();
                    InputStream in = connection.getInputStream();
                    // dir is appended as it stands, so it needs its own leading slash, for example
                    // "/galbetec" gives <storage>/galbetec.
                    File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + dir);
                    folder.mkdirs();
                    // The file is named after the part following the last slash, and an existing
                    // file of that name is overwritten.
                    OutputStream out = new FileOutputStream(new File(folder, url.substring(url.lastIndexOf("/") + 1)));
                    byte[] buffer = new byte[4096];
                    long done = 0;
                    // Starting at -1 makes the first chunk report even when it is still at 0
                    // percent.
                    int reported = -1;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        // The count is multiplied before dividing in long, so of 409600 bytes,
                        // 2048 done gives 0 and 4096 gives 1.
                        int progress = (int) (done * 100 / total);
                        if (progress != reported) {
                            reported = progress;
                            listener.onDownloading(progress);
                        }
                    }
                    out.close();
                    in.close();
                    // Runs only after every byte is written and both streams are closed.
                    listener.onDownloadSuccess();
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onDownloadFailed();
                }
            }
        }).start();
    }
}
