/*
 * Drives the authentication center screen through logins that each return a fresh
 * AuthCenterActivity for one server account, then checks what its rows show and where taps lead.
 * The token given to login picks the account, and customer(n) edits that account's server record:
 * token-1001 pairs with customer(0), token-1002 with customer(1) and token-1003 with customer(2).
 * A changed record reaches an open screen only after an AuthRefreshEvent or an activity result has
 * been handled and the looper settled. Import results come back through onActivityResult with
 * request code 1, which runImport feeds by hand.
 */
package cn.galbetec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.galbetec.AppCase;
import cn.galbetec.R;
import cn.galbetec.data.vo.AuthRefreshEvent;
import cn.galbetec.services.BaseService;

import java.time.Duration;
import java.util.ArrayList;

import dataimport.DataImportActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;

public class AuthCenterTest extends AppCase {

    @Before
    public void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS);
    }

    @Test
    public void showsTheStatesCountAndTip() {
        // token-1003 has every step complete, so the count reads 4, the tip invites borrowing and
        // the id row uses its done icons.
        AuthCenterActivity done = login("token-1003");
        assertEquals("4", text(done, R.id.tv_sum));
        assertEquals("前往借款", text(done, R.id.tip));
        assertEquals("已认证", text(done, R.id.tv_idcard_state));
        assertEquals(R.drawable.ic_id_s, shadowOf(((ImageView) done.findViewById(R.id.iv_id)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.info_true, shadowOf(((ImageView) done.findViewById(R.id.id_info)).getDrawable()).getCreatedFromResId());

        // token-1004 mixes in-progress, failed and unverified rows, and none of them adds to the
        // count. The failed carrier row takes the auth_center_state_3 colour and the ic_yunys_n
        // icon.
        AuthCenterActivity mixed = login("token-1004");
        assertEquals("0", text(mixed, R.id.tv_sum));
        assertEquals("完成认证即可借款", text(mixed, R.id.tip));
        assertEquals("认证中", text(mixed, R.id.tv_idcard_state));
        assertEquals("认证失败", text(mixed, R.id.tv_mobile_state));
        assertEquals("未认证", text(mixed, R.id.tv_info_state));
        assertEquals(app.getColor(R.color.auth_center_state_3), ((TextView) mixed.findViewById(R.id.tv_mobile_state)).getCurrentTextColor());
        assertEquals(R.drawable.ic_yunys_n, shadowOf(((ImageView) mixed.findViewById(R.id.iv_phone)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void rowsOpenTheirScreens() {
        // With nothing verified yet, the id row opens the manual authentication screen.
        AuthCenterActivity fresh = login("token-1001");
        tap(fresh.findViewById(R.id.ll_authentication_id));
        assertEquals(ManualAuthenticationActivity.class.getName(), started(fresh).getComponent().getClassName());

        AuthCenterActivity done = login("token-1003");
        tap(done.findViewById(R.id.ll_authentication_bank));
        // A completed bank row opens AuthStateActivity with auth_type 1 and auth_state 2, while a
        // completed info row only shows a toast.
        Intent state = started(done);
        assertEquals(AuthStateActivity.class.getName(), state.getComponent().getClassName());
        assertEquals(1, state.getIntExtra("auth_type", -1));
        assertEquals(2, state.getIntExtra("auth_state", -1));
        tap(done.findViewById(R.id.ll_info));
        assertEquals("基本信息已认证", toast());

        // Clearing hasElinkman and cardBindStatus on token-1003's record and then handling a
        // refresh with false reopens the info row to AutoInfoActivity. The bank row then asks for
        // the info step first.
        customer(2).put("hasElinkman", 0);
        customer(2).put("cardBindStatus", 0);
        done.onEventMainThread(new AuthRefreshEvent(false));
        settle();
        tap(done.findViewById(R.id.ll_info));
        assertEquals(AutoInfoActivity.class.getName(), started(done).getComponent().getClassName());
        tap(done.findViewById(R.id.ll_authentication_bank));
        assertEquals("请先进行基本信息认证", toast());

        // With autoZfb set to "2", the alipay row opens AuthAlipayActivity directly.
        BaseService.getInstance().autoZfb = "2";
        tap(done.findViewById(R.id.ll_authentication_alipay));
        assertEquals(AuthAlipayActivity.class.getName(), started(done).getComponent().getClassName());
    }

    @Test
    public void orderChecksNeedTheStepsBefore() {
        // token-1001 lacks the id step, so the bank, carrier and info rows each stop at the
        // real-name message. token-1002 has the id step but not the carrier, so the bank and info
        // rows stop at the carrier message instead.
        AuthCenterActivity fresh = login("token-1001");
        for (int row : new int[]{R.id.ll_authentication_bank, R.id.ll_authentication_phone, R.id.ll_info}) {
            tap(fresh.findViewById(row));
            assertEquals("请先进行实名认证。", toast());
        }
        AuthCenterActivity idDone = login("token-1002");
        for (int row : new int[]{R.id.ll_authentication_bank, R.id.ll_info}) {
            tap(idDone.findViewById(row));
            assertEquals("请先进行运营商认证", toast());
        }
        assertNull(started(idDone));
    }

    @Test
    public void confirmedImportIsUpdatedAndLeftOneDropped() {
        AuthCenterActivity center = login("token-1002");
        // The carrier row first shows a popup whose close button dismisses it. Its upload button
        // sets BaseService.orderId and then starts DataImportActivity.
        tap(center.findViewById(R.id.ll_authentication_phone));
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.btn_uploa_close).performClick();
        assertFalse(popup.isShowing());
        tap(center.findViewById(R.id.ll_authentication_phone));
        tap(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_uploa_info));
        assertTrue(BaseService.getInstance().orderId != null);
        Intent carrier = started(center);
        assertEquals(DataImportActivity.class.getName(), carrier.getComponent().getClassName());

        // A confirmed import leaves mobileStatus 1 on the record, shows the carrier row as in
        // progress, and clears orderId.
        runImport(center, carrier, true);
        assertEquals("导入成功", toast());
        assertEquals(1, customer(1).getIntValue("mobileStatus"));
        assertEquals("认证中", text(center, R.id.tv_mobile_state));
        assertNull(BaseService.getInstance().orderId);

        // Here the alipay row starts the import screen as well. Backing out of it leaves
        // hasElinkman at 0 and the info row unverified.
        tap(center.findViewById(R.id.ll_authentication_alipay));
        runImport(center, started(center), false);
        assertEquals("导入失败(手动退出)", toast());
        assertEquals(0, customer(1).getIntValue("hasElinkman"));
        assertEquals("未认证", text(center, R.id.tv_info_state));
    }

    /**
     * Runs the import stand-in as the person would, and hands its result back to the center.
     */
    private void runImport(AuthCenterActivity center, Intent intent, boolean confirm) {
        DataImportActivity screen = open(DataImportActivity.class, intent);
        if (confirm) {
            ArrayList<View> buttons = new ArrayList<>();
            screen.getWindow().getDecorView().findViewsWithText(buttons, "确认导入", View.FIND_VIEWS_WITH_TEXT);
            buttons.get(0).performClick();
        } else {
            screen.onBackPressed();
        }
        // Both confirm and back are delivered as RESULT_OK with request code 1, so the code inside
        // the returned intent, not the result code, decides what the center shows.
        center.onActivityResult(1, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        settle();
    }

    @Test
    public void importResultCodesShowTheirToasts() {
        AuthCenterActivity center = login("token-1002");
        // Each code maps to its own toast, except codes 10 and 99, which both show the message
        // field sent with them.
        String[][] cases = {{"-1", "用户没有进行导入操作"}, {"-2", "导入失败(平台方服务问题)"},
                {"-3", "导入失败(数据服务异常)"}, {"0", "导入失败"}, {"2", "导入中"}, {"10", "服务端消息"}, {"99", "服务端消息"}};
        for (String[] c : cases) {
            center.onActivityResult(1, Activity.RESULT_OK,
                    new Intent().putExtra("result", "{\"code\":" + c[0] + ",\"message\":\"服务端消息\"}"));
            assertEquals(c[1], toast());
        }
        // An empty result string gives a different text from code -1: the same words ending in an
        // exclamation mark.
        center.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("result", ""));
        assertEquals("用户没有进行导入操作!", toast());
    }

    @Test
    public void pendingSubmissionBlocksIdAndRefreshesAfterThreeSeconds() {
        AuthCenterActivity center = login("token-1001");
        // A pending refresh event blocks the id row at once. The record changes only after the
        // post, yet tapping already shows the waiting toast and starts nothing.
        EventBus.getDefault().post(new AuthRefreshEvent(true));
        customer(0).put("certificationStatus", 1);
        tap(center.findViewById(R.id.ll_authentication_id));
        assertEquals("已提交认证中，请耐心等待处理...", toast());
        assertNull(shadowOf(center).getNextStartedActivityForResult());
        // The reload is delayed by three seconds. At 2900 ms the row still reads unverified, and
        // the extra 100 ms brings in certificationStatus 1 as in progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        settle();
        assertEquals("未认证", text(center, R.id.tv_idcard_state));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        settle();
        assertEquals("认证中", text(center, R.id.tv_idcard_state));
    }
}
