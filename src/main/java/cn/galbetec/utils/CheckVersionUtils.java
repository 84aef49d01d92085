/*
 * Checks with the server whether a newer build exists and, if so, leads the user through an update
 * popup, a storage permission request, a download and the install screen. checkVersion stores the
 * download address in url and opens either the optional or the forced popup. Tapping update calls
 * reqPermission, and its granted callback onSucceed dismisses updatePop and calls update. update
 * drives a progress popup and a notification, posting to mhandler, and on success openFile hands
 * the saved APK to the installer. The fields url, updatePop, downloadPop and bar are shared
 * between these steps, so the steps depend on running in this order.
 */
package cn.galbetec.utils;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galbetec.R;
import cn.galbetec.data.param.CheckUpdateParam;
import cn.galbetec.data.vo.CheckUpdateVo;
import cn.galbetec.services.https.DownloadService;
import cn.galbetec.services.https.NetReq;
import cn.galbetec.services.https.commons.Response;

import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.io.File;
import java.util.List;

/**
 * <p>
 * 更新相关工具类
 * <p>
 */

public class CheckVersionUtils implements PermissionListener {
    /**
     * Progress popup, created only by message 0 of mhandler and dismissed by show or by message 2.
     */
    PopupWindow downloadPop;
    /**
     * Used for toasts, permission requests, popups and launching the installer; the permission
     * callbacks use it rather than the context passed to checkVersion.
     */
    Activity mactivity;
    /**
     * Holds whichever prompt was shown last, need or must; onSucceed dismisses it and onFailed
     * searches it for buttons to enable again.
     */
    PopupWindow updatePop;
    /**
     * Filled from the server reply in checkVersion and read later by onSucceed and openFile, so
     * the check must finish before the user taps update.
     */
    String url = "";//下载地址
    ProgressBar bar;
    /**
     * Directory where openFile looks for the downloaded APK; the file name comes from the last
     * path segment of url.
     */
    String saveDir = Environment.getExternalStorageDirectory().getAbsolutePath();

    public CheckVersionUtils(Activity mactivity) {
        this.mactivity = mactivity;
    }

    public void checkVersion(final Activity context) {
        NetReq req = new NetReq(context);
        final CheckUpdateParam param = new CheckUpdateParam();
        param.data = new CheckUpdateVo();
        // Fixed version string sent with every check request.
        param.v = "1.00.03";
        req.req(param, new NetReq.NetCall<CheckUpdateParam>() {
            @Override
            public void back(CheckUpdateParam result) {
                // needUpdate picks the prompt: 1 shows the dismissible popup, 2 shows the forced
                // one, and any other value shows nothing, though url is still stored.
                CheckUpdateVo.Body body = ((CheckUpdateVo) result.data).body;
                url = body.updateUrl;
                if (body.needUpdate == 1) {//非强制
                    need(context);
                } else if (body.needUpdate == 2) {//强制
                    must(body.updateNote, context);
                }
            }

            @Override
            public void error(Response response) {
                super.error(response);
            }
        });
    }

    public void must(String str, Context context) {
        //强制升级
        View view = View.inflate(context, R.layout.item_must_update, null);
        TextView tvMustUpdate = view.findViewById(R.id.tv_must_update);
        final RelativeLayout rlMust = view.findViewById(R.id.rl_must);
        // Full-screen focusable popup that outside touches do not close; unlike need, it has no
        // wait button.
        updatePop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        updatePop.setTouchable(true);
        updatePop.setOutsideTouchable(false);
        updatePop.setBackgroundDrawable(new BitmapDrawable());
        //设置popupwindow显示的位置，参数依次是参照View，x轴的偏移量，y轴的偏移量
        updatePop.showAtLocation(view, Gravity.CENTER, 0, 0);

        //让可滚动文本垂直滚动
        tvMustUpdate.setMovementMethod(ScrollingMovementMethod.getInstance());
        tvMustUpdate.setText(Html.fromHtml(str));
        rlMust.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled so that repeated taps do not start several permission requests;
                // onFailed enables it again.
                rlMust.setEnabled(false);
                reqPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        });
    }

    public void need(Context context) {
        //非强制的
        View view = View.inflate(context, R.layout.item_need_update_in, null);
        final TextView tvWait = view.findViewById(R.id.tv_wait);
        final TextView tvUpdate = view.findViewById(R.id.tv_update);
        updatePop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        updatePop.setTouchable(true);
        updatePop.setOutsideTouchable(false);
        updatePop.setBackgroundDrawable(new BitmapDrawable());
        //设置popupwindow显示的位置，参数依次是参照View，x轴的偏移量，y轴的偏移量
        updatePop.showAtLocation(view, Gravity.CENTER, 0, 0);
        //设置等会儿再说按钮
        tvWait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes the prompt; nothing is requested or downloaded.
                updatePop.dismiss();
            }
        });
        tvUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons stay disabled while the permission request is pending, and onFailed
                // enables them again if it is denied.
                tvUpdate.setEnabled(false);
                tvWait.setEnabled(false);
                reqPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        });
    }

    private static final int DOWNLOAD_NOTIFICATION_ID = 3;    //下载通知ID

    @Override
    public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
        // When url is null, the prompt is left open and no download starts.
        if (url != null) {
            Toast.makeText(mactivity, "开始下载", Toast.LENGTH_LONG).show();
            updatePop.dismiss();
            update(mactivity, url);
        } else {
            Toast.makeText(mactivity, "获取下载地址失败，请重试", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
        // The update buttons work again, so the user can grant and tap once more.
        for (int id : new int[]{R.id.rl_must, R.id.tv_update, R.id.tv_wait}) {
            // Looking each id up in the current updatePop covers both layouts; ids missing from
            // the shown layout return null and are skipped.
            View button = updatePop.getContentView().findViewById(id);
            if (button != null) button.setEnabled(true);
        }
        // 用户否勾选了不再提示并且拒绝了权限，那么提示用户到设置中授权。
        if (AndPermission.hasAlwaysDeniedPermission(mactivity, deniedPermissions)) {
            // 用默认的提示语。
            AndPermission.defaultSettingDialog(mactivity, 300).show();
        }
    }

    protected void reqPermission(String... permission) {
        // Request code 1 with this object as the callback routes the result to onSucceed or
        // onFailed; if the system asks for a rationale, a dialog shows it first.
        AndPermission.with(mactivity).requestCode(1).permission(permission).callback(this).rationale(new RationaleListener() {
            @Override
            public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
                AndPermission.rationaleDialog(mactivity, rationale).show();
            }
        }).start();
    }

    public void update(final Context context, String url) {
        // Message 0 builds the progress popup and assigns bar, which onDownloading then updates.
        mhandler.sendEmptyMessage(0);//显示进度条
        // The same builder is reused for every progress update, so one notification is refreshed
        // instead of new ones being posted.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle("下载");
        builder.setContentText("正在下载");
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(DOWNLOAD_NOTIFICATION_ID, builder.build());

        DownloadService.get().download(url, "", new DownloadService.OnDownloadListener() {
            @Override
            public void onDownloadSuccess() {
                mhandler.sendEmptyMessage(2);
            }

            @Override
            public void onDownloading(final int progress) {
                // Max is 100 with a determinate bar; for example, progress 42 shows a 42% bar and
                // the text 下载42%.
                builder.setProgress(100, progress, false);
                builder.setContentText("下载" + progress + "%");
                manager.notify(DOWNLOAD_NOTIFICATION_ID, builder.build());
                // The bar is changed through the activity's UI thread because this callback comes
                // from the download service.
                mactivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bar.setProgress(progress);
                    }
                });
                // At 100 the notification is removed; the success step itself is handled by
                // message 2.
                if (progress >= 100) {
                    manager.cancel(DOWNLOAD_NOTIFICATION_ID);
                }
            }

            @Override
            public void onDownloadFailed() {
                // Message 1 shows the failure toast and closes the progress popup.
                mhandler.sendEmptyMessage(1);
                manager.cancel(DOWNLOAD_NOTIFICATION_ID);
            }
        });
    }


    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 0 opens the progress popup, 1 reports failure, and 2 closes the popup and launches
            // the installer.
            switch (msg.what) {
                case 0:
                    View view = View.inflate(mactivity, R.layout.item_download, null);
                    bar = view.findViewById(R.id.pb_download);
                    downloadPop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                    downloadPop.setTouchable(true);
                    downloadPop.setOutsideTouchable(false);
                    downloadPop.setBackgroundDrawable(new BitmapDrawable());
                    downloadPop.showAtLocation(view, Gravity.CENTER, 0, 0);
                    break;
                case 1:
                    show();
                    break;
                case 2:
                    downloadPop.dismiss();
                    openFile(mactivity);
                    break;
            }
        }
    };

    /**
     * Relies on downloadPop existing, which holds once message 0 has been handled.
     */
    public void show() {
        //下载失败
        Toast.makeText(mactivity, "下载失败!", Toast.LENGTH_LONG).show();
        downloadPop.dismiss();
    }

    public void openFile(Context context) {
        Intent intent = new Intent();
        // Needed because context is not guaranteed to be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        // The path must match where the file was saved, saveDir plus the name taken from url; the
        // APK MIME type sends the intent to the package installer.
        intent.setDataAndType(Uri.fromFile(new File(saveDir, getNameFromUrl(url))), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    @NonNull
    private String getNameFromUrl(String url) {
        // For example, a/b/app.apk gives app.apk; with no slash, lastIndexOf returns -1, so the
        // whole string is returned.
        return url.substring(url.lastIndexOf("/") + 1);
    }
}
