/*
 * Common base for the app's screens. Each screen registers itself as BaseService's current APP,
 * gets its status-bar style applied from setContentView, and reports resume and pause to the
 * analytics agent. getResources resets the configuration to defaults on each call. The class also
 * offers helpers: a required-field check (a subclass creates queue, fills it with addQueue, then
 * calls a checkData), permission requests whose results come back to its PermissionListener
 * methods, a full-screen popup builder, a click throttle and clear-icon wiring for text fields.
 */
package cn.galbetec.activity;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.galbetec.R;
import cn.galbetec.services.BaseService;

import com.gyf.barlibrary.ImmersionBar;
import com.umeng.analytics.MobclickAgent;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

public class BaseActivity extends AppCompatActivity implements PermissionListener {
    protected TextView title;
    /**
     * Minimum gap in milliseconds between calls for isFastClick to return true.
     */
    private final int MIN_CLICK_DELAY_TIME = 1000;
    /**
     * Time of the previous isFastClick call. It starts at 0, so the first call returns true.
     */
    private long lastClickTime;
    /**
     * Never created here; a subclass must assign it, or addQueue does nothing and checkData
     * returns true. Each entry is a one-key map from message to value. ArrayBlockingQueue.add
     * throws IllegalStateException once its fixed capacity is full.
     */
    protected ArrayBlockingQueue<HashMap<String, Object>> queue;

    static {
        // Runs once when the class loads, before any screen inflates, so AppCompat can load vector
        // drawables referenced from resources on older Android versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each created screen overwrites this shared reference, so it points to the most recently
        // created one.
        BaseService.getInstance().APP = this;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Dynamic dispatch means a subclass's setImmersionBar override runs here instead of the
        // default style.
        setImmersionBar();
    }

    public void setImmersionBar() {
        ImmersionBar.with(this).fitsSystemWindows(true).statusBarColor(R.color.home_color).init();
    }

    /**
     * Both status-bar helpers return false whatever their arguments.
     */
    public static boolean MIUISetStatusBarLightMode(Window window, boolean dark) {
        return false;
    }

    public static boolean FlymeSetStatusBarLightMode(Window window, boolean dark) {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ImmersionBar.with(this).destroy();
    }

    @Override
    public Resources getResources() {
        // On every call, builds a default Configuration (font scale 1) and applies it to the
        // shared Resources, so text ignores the system font-size setting.
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    /**
     * Only a view with id R.id.home closes the screen. This method is not registered as a listener
     * here.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home:
                finish();
                break;
        }

    }

    protected void showToast(CharSequence msg) {
        showToast(msg, Toast.LENGTH_SHORT);
    }

    protected void showToast(CharSequence msg, int duration) {
        Toast.makeText(this, msg, duration).show();
    }

    //检验必填项
    protected void addQueue(String str, Object id) {
        if (queue == null) {
            return;
        }
        HashMap<String, Object> param = new HashMap<>();
        param.put(str, id);
        queue.add(param);
    }

    //检验必填项
    protected boolean checkData(TextView tv) {
        // Drains the queue in insertion order and stops at the first value whose text is empty or
        // that is Boolean false, showing its label in tv and dropping the entries after it. Values
        // must be non-null.
        while (queue != null && queue.size() > 0) {
            HashMap<String, Object> param = queue.poll();
            Set<Map.Entry<String, Object>> entrySet = param.entrySet();
            for (Map.Entry<String, Object> entry : entrySet) {
                // An empty text fails before the Boolean test runs. For example, entries ("Enter
                // name", "") then ("Agree", true) show "Enter name", clear the queue and return
                // false.
                if (TextUtils.isEmpty(entry.getValue().toString())) {
                    tv.setVisibility(View.VISIBLE);
                    tv.setText(entry.getKey());
                    queue.clear();
                    return false;
                }
                if (entry.getValue() instanceof Boolean) {
                    boolean isCheck = (boolean) entry.getValue();
                    if (!isCheck) {
                        tv.setVisibility(View.VISIBLE);
                        tv.setText(entry.getKey());
                        queue.clear();
                        return false;
                    }
                }
            }
        }
        return true;
    }

    //检验必填项
    protected boolean checkData() {
        while (queue != null && queue.size() > 0) {
            HashMap<String, Object> param = queue.poll();
            Set<Map.Entry<String, Object>> entrySet = param.entrySet();
            for (Map.Entry<String, Object> entry : entrySet) {
                if (TextUtils.isEmpty(entry.getValue().toString())) {
                    showToast(entry.getKey());
                    queue.clear();
                    return false;
                }
                if (entry.getValue() instanceof Boolean) {
                    boolean isCheck = (boolean) entry.getValue();
                    if (!isCheck) {
                        showToast(entry.getKey());
                        queue.clear();
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {

    }

    @Override
    public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
        // Only when AndPermission reports a permission denied with "don't ask again" does it show
        // its default settings dialog, using request code 300.
        if (AndPermission.hasAlwaysDeniedPermission(this, deniedPermissions)) {
            // 用默认的提示语。
            AndPermission.defaultSettingDialog(this, 300).show();
        }
    }

    protected void reqPermission(String... permission) {
        // Uses fixed request code 1. Results return to onSucceed or onFailed, and AndPermission's
        // default rationale dialog is shown when asked.
        AndPermission.with(this)
                .requestCode(1)
                .permission(permission)
                .callback(this)
                .rationale(new RationaleListener() {
                    @Override
                    public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
                        AndPermission.rationaleDialog(BaseActivity.this, rationale).show();
                    }
                })
                .start();
    }

    public void reqPermission(int requestCode, String... permission) {
        // Same as the varargs version, but the caller chooses the request code that comes back in
        // the callbacks.
        AndPermission.with(this)
                .requestCode(requestCode)
                .permission(permission)
                .callback(this)
                .rationale(new RationaleListener() {
                    @Override
                    public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
                        AndPermission.rationaleDialog(BaseActivity.this, rationale).show();
                    }
                })
                .start();
    }

    protected PopupWindow popUpWin(View view, int gravity) {
        // Builds a full-screen, focusable popup and shows it immediately at the given gravity with
        // no offset. The returned window is already showing, so callers attach listeners or
        // dismiss it afterwards.
        PopupWindow popWin = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popWin.setTouchable(true);
        popWin.setOutsideTouchable(false);    //不允许在窗外触摸.
        /*但是此处切记不能不要这句，不然不能关闭pop了*/
        popWin.setBackgroundDrawable(new BitmapDrawable());//设置背景.
        popWin.showAtLocation(view, gravity, 0, 0);

        return popWin;
    }


    // 距上次点击已过最小间隔时返回 true
    public boolean isFastClick() {
        // Every call updates lastClickTime, even when it returns false. Taps at t, t+600 and
        // t+1200 therefore return false for the second and third, since each gap is under 1000ms.
        boolean flag = false;
        long currentClickTime = System.currentTimeMillis();
        if ((currentClickTime - lastClickTime) >= MIN_CLICK_DELAY_TIME) {
            flag = true;
        }
        lastClickTime = currentClickTime;
        return flag;
    }


    //清除功能
    public void setListener(EditText et, TextView tv, ImageView imageView) {
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text hides both tv and the icon. Any non-empty change clears tv's text but
                // leaves it visible and shows the icon.
                if (s.toString().equals("")) {
                    tv.setVisibility(View.INVISIBLE);
                    imageView.setVisibility(View.INVISIBLE);
                } else {
                    imageView.setVisibility(View.VISIBLE);
                    tv.setText("");
                    tv.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining or losing focus shows the icon only while the field has text.
                int textLen = et.getText().toString().length();
                if (textLen > 0) {
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    void add() {
    }

}
