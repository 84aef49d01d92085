/*
 * Checks the loan detail and contract screens against the loans and account served for token-1003.
 * The detail helper opens BMdetailActivity with a loanid extra and settles it so the loaded loan
 * is on screen. loan(n) edits the server's loan records, with loan(0) behind id "1" and loan(1)
 * behind id "2". Tests change a record before opening the detail screen that should show it.
 */
package cn.galbetec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.galbetec.AppCase;
import cn.galbetec.R;
import cn.galbetec.services.BaseService;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class LoanTest extends AppCase {

    /**
     * Callers read views straight away, so the screen is settled before it is returned.
     */
    private BMdetailActivity detail(String loanId) {
        BMdetailActivity screen = open(BMdetailActivity.class, new Intent().putExtra("loanid", loanId));
        settle();
        return screen;
    }

    @Test
    public void detailShowsTheLoanAndOpensRepayRenewAndRates() {
        login("token-1003");
        BMdetailActivity screen = detail("1");
        // Loan 1 is overdue. Its fee list has three fee rows plus a final total row of 40元, and
        // that total is the latefee the repay screen receives.
        assertEquals("150.00元", text(screen, R.id.tv_service_charge));
        assertEquals("2026-12-01 10:20", text(screen, R.id.tv_application_time));
        assertEquals("2026-12-01 至2026-12-07 ", text(screen, R.id.tv_lending_time));
        assertEquals("1000.00", text(screen, R.id.tv_money_sum));
        assertEquals("已逾期", text(screen, R.id.tv_borrowing_state));
        ListView fees = screen.findViewById(R.id.lv_late_fee);
        assertEquals(4, fees.getAdapter().getCount());
        View total = fees.getAdapter().getView(3, null, fees);
        assertEquals("总额", ((TextView) total.findViewById(R.id.tv_time)).getText().toString());
        assertEquals("40元", ((TextView) total.findViewById(R.id.tv_money)).getText().toString());

        // Repay passes the borrowed amount and the late-fee total as ints, and the order number
        // and loan id as strings.
        tap(screen.findViewById(R.id.tv_immediate_repayment));
        Intent repay = started(screen);
        assertEquals(RepaymentActivity.class.getName(), repay.getComponent().getClassName());
        assertEquals(1000, repay.getIntExtra("borrowmoney", 0));
        assertEquals(40, repay.getIntExtra("latefee", 0));
        assertEquals("GB202612010001", repay.getStringExtra("orderno"));
        assertEquals("1", repay.getStringExtra("loanid"));
        tap(screen.findViewById(R.id.tv_renew));
        assertEquals(RenewActivity.class.getName(), started(screen).getComponent().getClassName());
        tap(screen.findViewById(R.id.what_sign));
        assertEquals(RateInquiryActivity.class.getName(), started(screen).getComponent().getClassName());
    }

    @Test
    public void renewWithinTheLendingWeekShowsTheTipFirst() {
        login("token-1003");
        // Setting the start to today puts the renewal inside the lending week. Renew then shows a
        // tip naming today instead of starting RenewActivity, and the tip's confirm button starts
        // it with reqmoney 500 for loan 2.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        loan(1).put("startTime", today + " 08:00:00");
        BMdetailActivity screen = detail("2");
        tap(screen.findViewById(R.id.tv_renew));
        assertNull(started(screen));
        PopupWindow tip = shadowOf(app).getLatestPopupWindow();
        TextView text = tip.getContentView().findViewById(R.id.tip);
        assertTrue(text.getText().toString().contains(today + "至"));
        tap(tip.getContentView().findViewById(R.id.tv_authentication_now));
        Intent renew = started(screen);
        assertEquals(RenewActivity.class.getName(), renew.getComponent().getClassName());
        assertEquals(500, renew.getIntExtra("reqmoney", 0));
    }

    @Test
    public void statusFollowsLoanStatusAndLateFlag() {
        login("token-1003");
        // loanStatus values 2 to 7 each map to a label and a colour. Statuses 5 and 6 share the
        // in-lending label, and only the lent state shows the repay-and-renew bar.
        Object[][] cases = {{"2", "已放款", R.color.color_19ad69}, {"3", "审核中", R.color.color_4c9eff},
                {"4", "借款失败", R.color.item_title_name}, {"5", "放款中", R.color.color_19ad69},
                {"6", "放款中", R.color.color_19ad69}, {"7", "正常结束", R.color.item_title_name}};
        for (Object[] c : cases) {
            BMdetailActivity screen = detail((String) c[0]);
            TextView state = screen.findViewById(R.id.tv_borrowing_state);
            assertEquals(c[1], state.getText().toString());
            assertEquals(app.getColor((Integer) c[2]), state.getCurrentTextColor());
            assertEquals(c[1].equals("已放款") ? View.VISIBLE : View.GONE, screen.findViewById(R.id.epayment_or_renew).getVisibility());
        }
        // A late flag turns a lent loan overdue, and an unflagged overdue one back to lent.
        loan(1).put("lateFlag", 1);
        assertEquals("已逾期", text(detail("2"), R.id.tv_borrowing_state));
        loan(0).put("lateFlag", 0);
        BMdetailActivity unflagged = detail("1");
        assertEquals("已放款", text(unflagged, R.id.tv_borrowing_state));
        // Loan 1 hides the no_lisi_data view even with its late flag cleared, while loan 2 shows
        // it.
        assertEquals(View.GONE, unflagged.findViewById(R.id.no_lisi_data).getVisibility());
        assertEquals(View.VISIBLE, detail("2").findViewById(R.id.no_lisi_data).getVisibility());
    }

    @Test
    public void unknownLoanShowsTheServersMessage() {
        login("token-1003");
        // An unknown id toasts the server's message and leaves the amount field empty.
        BMdetailActivity screen = detail("99");
        assertEquals("借款不存在", toast());
        assertEquals("", text(screen, R.id.tv_money_sum));
    }

    @Test
    public void contractSubmitsTheLoanWithinTheCredit() {
        login("token-1003");
        // The contract screen gets the request amount and the handle fee as int extras and loads
        // the protocol page into its WebView.
        ContractActivity contract = open(ContractActivity.class,
                new Intent().putExtra("reqMoney", 1000).putExtra("handleFee", 150));
        assertEquals("https://loan-contract.example/mobile/third-party-loan-protocol",
                shadowOf((WebView) contract.findViewById(R.id.contract_webview)).getLastLoadedUrl());
        tap(contract.findViewById(R.id.contract_btn));
        assertEquals(SuccessActivity.class.getName(), started(contract).getComponent().getClassName());
        // A granted application sets usedCredit to 4500 in both the cached session body and the
        // server's record.
        assertEquals(4500, BaseService.getInstance().body.usedCredit);
        assertEquals(4500, customer(2).getIntValue("usedCredit"));

        // A second application is refused: the failure toast shows, no screen starts, and neither
        // copy of usedCredit changes.
        tap(contract.findViewById(R.id.contract_btn));
        assertEquals("申请失败", toast());
        assertNull(started(contract));
        assertEquals(4500, BaseService.getInstance().body.usedCredit);
        assertEquals(4500, customer(2).getIntValue("usedCredit"));
    }
}
