/*
 * Checks the update offer that appears after login, driven by the server's version record. Each
 * test reads that record into version and may change it before logging in. An optional offer can
 * be taken or put off, while a forced one has only the update action and needs storage permission
 * before it downloads. Downloads finish later than the tap, so await polls until their result
 * shows.
 */
package cn.galbetec.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.galbetec.AppCase;
import cn.galbetec.R;
import cn.galbetec.activity.AuthCenterActivity;

import com.alibaba.fastjson.JSONObject;
import com.yanzhenjie.permission.PermissionActivity;

import java.io.File;
import java.nio.file.Files;

import loanserver.LoanServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class CheckVersionTest extends AppCase {
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private JSONObject version;

    @Before
    public void grant() {
        shadowOf(app).grantPermissions(STORAGE);
        // Changes made to this record decide what the next login is offered.
        version = LoanServer.data.getJSONObject("version");
    }

    private PopupWindow popup() {
        return shadowOf(app).getLatestPopupWindow();
    }

    @Test
    public void optionalUpdateDownloadsThenOpensTheInstaller() throws Exception {
        AuthCenterActivity center = login("token-1003");
        PopupWindow offer = popup();
        // Taking the optional update dismisses the offer and starts the download. When the
        // download ends, a VIEW intent with the package-archive type opens the downloaded file.
        offer.getContentView().findViewById(R.id.tv_update).performClick();
        assertEquals("开始下载", toast());
        assertFalse(offer.isShowing());
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent installer = started(center);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The downloaded file matches the served APK byte for byte, the progress popup reads 100,
        // and no notification is left behind.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/galbetec-1.00.04.apk").toPath()),
                Files.readAllBytes(new File(installer.getData().getPath()).toPath()));
        assertEquals(100, ((ProgressBar) popup().getContentView().findViewById(R.id.pb_download)).getProgress());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void laterClosesTheOfferAndTheNewestVersionGetsNone() {
        login("token-1003");
        PopupWindow offer = popup();
        offer.getContentView().findViewById(R.id.tv_wait).performClick();
        assertFalse(offer.isShowing());
        // With newest set to 1.00.03, a second login shows no offer, because the latest popup is
        // still the dismissed one.
        version.put("newest", "1.00.03");
        login("token-1003");
        assertSame(offer, popup());
    }

    @Test
    public void forcedUpdateOffersOnlyUpdateAndAFailedDownloadSaysSo() {
        // A forced offer for missing.apk shows the record's HTML note as plain text, and its
        // layout has no later button.
        version.put("forced", true);
        version.put("file", "missing.apk");
        login("token-1003");
        PopupWindow must = popup();
        TextView note = must.getContentView().findViewById(R.id.tv_must_update);
        assertEquals(Html.fromHtml(version.getString("note")).toString(), note.getText().toString());
        assertNull(must.getContentView().findViewById(R.id.tv_wait));
        View update = must.getContentView().findViewById(R.id.rl_must);
        // Storage refused at the system's prompt, the update can be tapped again.
        shadowOf(app).denyPermissions(STORAGE);
        update.performClick();
        // The library's request screen is built from the started intent and answered with two
        // denials.
        PermissionActivity prompt = Robolectric.buildActivity(PermissionActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        prompt.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(update.isEnabled());
        shadowOf(app).grantPermissions(STORAGE);
        // With storage granted, downloading missing.apk fails, so the failure toast shows and the
        // forced popup closes.
        update.performClick();
        await(() -> "下载失败!".equals(toast()));
        assertFalse(popup().isShowing());
    }
}
