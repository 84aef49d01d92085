/*
 * Exercises helpers shared by the app's screens, using ModifyPasswordActivity and SuccessActivity
 * as hosts. A queue of required values is drained and reported on by checkData, a timing gate
 * rejects rapid taps, a listener ties a clear icon to a field's text, and there are popup, font
 * and permission helpers. Each test opens its own screen, and the queue and the gate keep state
 * between calls on that screen, so the order of calls within each test matters.
 */
package cn.galbetec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.galbetec.AppCase;
import cn.galbetec.R;

import com.yanzhenjie.permission.PermissionActivity;

import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class BaseActivityTest extends AppCase {

    @Test
    public void requiredFieldsStopAtTheFirstEmptyOrFalse() {
        // Before a queue is assigned, checkData passes even after an empty value was added.
        ModifyPasswordActivity screen = open(ModifyPasswordActivity.class, null);
        screen.addQueue("ignored", "");
        assertTrue(screen.checkData());
        // A capacity of 3 holds exactly one round of the three password fields. Checking stops at
        // the first empty value and toasts that entry's message.
        screen.queue = new ArrayBlockingQueue<>(3);
        screen.addQueue("请输入原密码", "abc123");
        screen.addQueue("请输入新密码", "");
        screen.addQueue("请输入重复密码", "");
        assertFalse(screen.checkData());
        assertEquals("请输入新密码", toast());
        // Filled in and checked again, the fields pass: no entry of the last check is left.
        screen.addQueue("请输入原密码", "abc123");
        screen.addQueue("请输入新密码", "abc456");
        screen.addQueue("请输入重复密码", "abc456");
        assertTrue(screen.checkData());
        // A false boolean fails like an empty string. Given a TextView, checkData writes the
        // failing message into it and makes it visible.
        screen.addQueue("请同意协议", false);
        TextView message = screen.findViewById(R.id._title_et);
        message.setVisibility(View.GONE);
        assertFalse(screen.checkData(message));
        assertEquals("请同意协议", message.getText().toString());
        assertEquals(View.VISIBLE, message.getVisibility());
        screen.addQueue("请同意协议", true);
        assertTrue(screen.checkData(message));
    }

    @Test
    public void fastClickGuardCountsRejectedTaps() {
        SuccessActivity screen = open(SuccessActivity.class, null);
        // Every call, accepted or not, restarts the interval. Both 600 ms gaps return false even
        // though the second comes 1200 ms after the first true, and only the 1050 ms gap returns
        // true again.
        assertTrue(screen.isFastClick());
        sleep(600);
        assertFalse(screen.isFastClick());
        sleep(600);
        assertFalse(screen.isFastClick());
        sleep(1050);
        assertTrue(screen.isFastClick());
    }

    @Test
    public void clearListenerFollowsTheText() {
        ModifyPasswordActivity screen = open(ModifyPasswordActivity.class, null);
        EditText field = screen.findViewById(R.id.et_old_password);
        TextView message = screen.findViewById(R.id._title_et);
        ImageView clear = screen.findViewById(R.id._title_left);
        // Non-empty text shows the clear icon and empties the message. Empty text hides both the
        // icon and the message, and gaining focus with text present shows the icon again.
        screen.setListener(field, message, clear);
        field.setText("a");
        assertEquals(View.VISIBLE, clear.getVisibility());
        assertEquals("", message.getText().toString());
        field.setText("");
        assertEquals(View.INVISIBLE, clear.getVisibility());
        assertEquals(View.INVISIBLE, message.getVisibility());
        field.getText().append("b");
        field.getOnFocusChangeListener().onFocusChange(field, true);
        assertEquals(View.VISIBLE, clear.getVisibility());
    }

    @Test
    public void popupFontScaleAndPermissions() {
        // The environment's font scale is 1.5, yet the opened screen's configuration reports 1.
        RuntimeEnvironment.setFontScale(1.5f);
        SuccessActivity screen = open(SuccessActivity.class, null);
        assertEquals(1f, screen.getResources().getConfiguration().fontScale, 0f);
        PopupWindow popup = screen.popUpWin(new TextView(screen), Gravity.CENTER);
        assertTrue(popup.isShowing() && popup.isFocusable());

        // Requesting a permission that has not been granted starts the permission library's
        // PermissionActivity.
        screen.reqPermission(Manifest.permission.CAMERA);
        assertEquals(PermissionActivity.class.getName(), started(screen).getComponent().getClassName());
        // While the system would still show a rationale, onFailed opens no dialog. Once it would
        // not, onFailed shows a dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        screen.onFailed(1, Collections.singletonList(Manifest.permission.CAMERA));
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        screen.onFailed(1, Collections.singletonList(Manifest.permission.CAMERA));
        Dialog settings = ShadowDialog.getLatestDialog();
        assertTrue(settings.isShowing());
    }
}
