/*
 * Shows the details of one loan. onCreate builds a loan-detail request from the "loanid" extra and
 * the customer id held by BaseService. The reply's callback stores the result in detailVo and
 * calls initView, which formats the fee, dates and amount and turns the status codes into a label
 * and colour. initView also nets the late-fee records into sum and appends a total row to the fee
 * list. The click handler passes detailVo fields and sum on to the repayment or renewal screens;
 * detailVo is null until the reply arrives. Renewing within the first days of the loan period goes
 * through a confirmation popup first.
 */
package cn.galbetec.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.galbetec.R;
import cn.galbetec.adapter.BMDetailAdapter;
import cn.galbetec.data.param.BaseParam;
import cn.galbetec.data.param.GetLoanDetailParam;
import cn.galbetec.data.vo.GetLoanDetailVo;
import cn.galbetec.services.BaseService;
import cn.galbetec.services.https.NetReq;
import cn.galbetec.utils.MoneyDecimal;

import com.gyf.barlibrary.ImmersionBar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BMdetailActivity extends BaseActivity {

    @Bind(R.id._title_left)
    ImageView TitleLeft;

    @Bind(R.id.borrow_info_ll)
    LinearLayout borrowInfoLl;

    @Bind(R.id.what_sign)
    ImageView whatSign;
    @Bind(R.id.borrow_info_Rl)
    RelativeLayout borrowInfoRl;
    @Bind(R.id.tv_service_charge)
    TextView tvServiceCharge;
    @Bind(R.id.tv_application_time)
    TextView tvApplicationTime;

    @Bind(R.id.tv_lending_time)
    TextView tvLendingTime;

    @Bind(R.id.tv_borrowing_state)
    TextView tvBorrowingState;

    @Bind(R.id.tv_immediate_repayment)
    TextView tvImmediateRepayment;
    @Bind(R.id.tv_renew)
    TextView tvRenew;

    @Bind(R.id.tv_money_sum)
    TextView tvMoneySum;

    @Bind(R.id.tv_late_fee)
    TextView tvLateFee;

    /**
     * Request id passed to netRequest; its value 1 matches the only case handled there.
     */
    private int CONSTANT_BM_DETAIL = 1;
    /**
     * Stays null until the detail request's callback runs; initView and every button except back
     * and the rate link read its body fields.
     */
    private GetLoanDetailVo detailVo = null;
    @Bind(R.id.lv_late_fee)
    ListView lvLateFee;
    @Bind(R.id.line2)
    TextView line2;
    /**
     * The adapter built in onCreate has a null list. initView replaces it with one over the
     * late-fee records once data has arrived.
     */
    private BMDetailAdapter adapter;

    /**
     * Layout params of lvLateFee. initView treats their height as one row's height and multiplies
     * it by the row count, so every row shows at once.
     */
    private LinearLayout.LayoutParams listParams;
    @Bind(R.id.no_lisi_data)
    TextView noLisiData;
    /**
     * Net late fee: records of type 1 add their money and records of type 2 subtract it. It is
     * only ever added to in initView and never reset. It is sent as "latefee" to the repayment and
     * renewal screens.
     */
    private int sum = 0;
    @Bind(R.id.tv_fixed_period)
    TextView tvFixedPeriod;
    @Bind(R.id.epayment_or_renew)
    LinearLayout epaymentOrRenew;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bmdetail);
        ButterKnife.bind(this);

        setImmersionBar();
        // Loan id supplied by the launching screen as a String extra; it is sent as loanId in the
        // request.
        String loanid = getIntent().getStringExtra("loanid");

        GetLoanDetailParam param = new GetLoanDetailParam();
        // Empty data object; the callback reads the filled-in body from o.data.
        param.data = new GetLoanDetailVo();
        param.custId = BaseService.getInstance().body.custId;
        param.loanId = loanid;
        // The reply arrives later through the NetCall callback, so the views keep their layout
        // defaults until initView runs.
        netRequest(param, CONSTANT_BM_DETAIL);
        adapter = new BMDetailAdapter(BMdetailActivity.this, null);
    }

    @Override
    public void setImmersionBar() {
        // Marks the top bar as ImmersionBar's title bar so that it sits below the status bar.
        // BaseActivity.setContentView already calls this override, and onCreate calls it again.
        ImmersionBar.with(this).titleBar(R.id.relayout_home_top_id).init();
    }

    private void netRequest(BaseParam param, int id) {
        NetReq netReq = new NetReq(this);
        // Dispatches on the request id. Only id 1, the detail request, is handled; any other id
        // sends nothing.
        switch (id) {
            case 1:
                netReq.req((GetLoanDetailParam) param, new NetReq.NetCall<GetLoanDetailParam>() {
                    @Override
                    public void back(GetLoanDetailParam o) {
                        // o is the request object with its data filled from the response. It must
                        // be stored before initView, which reads detailVo.
                        detailVo = o.data;
                        initView();
                    }
                });
                break;
        }

    }

    private void initView() {

        listParams = (LinearLayout.LayoutParams) lvLateFee.getLayoutParams();
        // handleFee is formatted to two decimals and the yuan sign 元 is appended.
        tvServiceCharge.setText(MoneyDecimal.getNewInstance().twoDecimal(detailVo.body.handleFee) + "元");
        // Keeps the first 16 characters, so a value shaped like yyyy-MM-dd HH:mm:ss shows as
        // yyyy-MM-dd HH:mm. The string must be at least 16 characters long.
        tvApplicationTime.setText(detailVo.body.reqTime.substring(0, 16));
        // substring(0, 11) keeps the 10-character date plus the character after it. The start and
        // end dates are joined by 至 ("to").
        tvLendingTime.setText(detailVo.body.startTime.substring(0, 11) + "至" + detailVo.body.endTime.substring(0, 11));

        String str = MoneyDecimal.getNewInstance().twoDecimal(detailVo.body.reqMoney);
        SpannableStringBuilder builder = new SpannableStringBuilder(str);
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(20, true);
        // Sets the last two characters, the decimals, to 20dp, since the true argument means dip
        // units. For example, "1000.00" gets a 20dp "00". The string needs at least two
        // characters.
        builder.setSpan(sizeSpan, str.length() - 2, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvMoneySum.setText(builder);

        //贷款状态
        int loanStatus = detailVo.body.loanStatus;
        // lateFlag can override status codes 3 and 6 inside loanStatus.
        int lateFlag = detailVo.body.lateFlag;
        loanStatus(loanStatus, lateFlag, tvBorrowingState);

        //滞纳金
        List<GetLoanDetailVo.Latefees> latefees = detailVo.body.latefees;
        // A null or empty list hides the ListView and shows the no-data text instead of a total
        // row.
        if (latefees != null && latefees.size() > 0) {
            GetLoanDetailVo.Latefees total = new GetLoanDetailVo.Latefees();
            // Record types other than 1 or 2 leave sum unchanged. For example, type-1 fees of 30
            // and 20 plus a type-2 fee of 10 give a sum of 40.
            for (int i = 0; i < detailVo.body.latefees.size(); i++) {
                GetLoanDetailVo.Latefees fee = detailVo.body.latefees.get(i);
                if (fee.type == 1) {
                    sum = sum + fee.money;
                } else if (fee.type == 2) {
                    sum = sum - fee.money;
                }
            }
            total.type = 1;
            // The total row reuses the record fields. Its createTime holds the label 总额 ("total")
            // and its type is 1.
            total.createTime = "总额";
            total.money = sum;
            // Appends to the same list object held by detailVo.body, so the size read on the next
            // line already counts the total row.
            latefees.add(total);
            // With 3 records plus the total row and a layout height of 40px, the list becomes
            // 160px tall.
            listParams.height = listParams.height * detailVo.body.latefees.size();
            adapter = new BMDetailAdapter(BMdetailActivity.this, latefees);
            lvLateFee.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        } else {
            lvLateFee.setVisibility(View.GONE);
            noLisiData.setVisibility(View.VISIBLE);
        }

        tvApplicationTime.setFocusable(true);
        tvApplicationTime.setFocusableInTouchMode(true);
        tvApplicationTime.requestFocus();


    }

    /**
     * Maps a status code to a label and colour. For codes 3 and 6, lateFlag 0 forces 3 (paid out)
     * and lateFlag 1 forces 6 (overdue); any other flag keeps the code. Codes 2 and 4 show the
     * same label. Only 3 and 6 reveal the repay/renew bar, and codes outside 0–6 leave the view
     * untouched. For example, status 3 with lateFlag 1 shows the overdue text in colour f65950.
     */
    private void loanStatus(int loanStatus, int lateFlag, TextView tvBorrowingState) {
        if ((loanStatus == 3 || loanStatus == 6)) {
            if (lateFlag == 0) {
                loanStatus = 3;
            } else if (lateFlag == 1) {
                loanStatus = 6;
            }
        }
        switch (loanStatus) {
            case 0:
                tvBorrowingState.setText("审核中");
                tvBorrowingState.setTextColor(getResources().getColor(R.color.color_4c9eff));
                break;
            case 1:
                tvBorrowingState.setText("借款失败");
                tvBorrowingState.setTextColor(getResources().getColor(R.color.item_title_name));
                break;
            case 2:
                tvBorrowingState.setText("放款中");
                tvBorrowingState.setTextColor(getResources().getColor(R.color.color_19ad69));
                break;
            case 3:
                tvBorrowingState.setText("已放款");
                tvBorrowingState.setTextColor(getResources().getColor(R.color.color_19ad69));
                epaymentOrRenew.setVisibility(View.VISIBLE);
                break;
            case 4:
                tvBorrowingState.setText("放款中");
                tvBorrowingState.setTextColor(getResources().getColor(R.color.color_19ad69));
                break;
            case 5:
                tvBorrowingState.setText("正常结束");
                tvBorrowingState.setTextColor(getResources().getColor(R.color.item_title_name));
                break;
            case 6:
                tvBorrowingState.setText("已逾期");
                tvBorrowingState.setTextColor(getResources().getColor(R.color.f65950));
                epaymentOrRenew.setVisibility(View.VISIBLE);
                break;
        }
    }

    @OnClick({R.id._title_left, R.id.tv_immediate_repayment, R.id.tv_renew, R.id.what_sign})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id._title_left:
                finish();
                break;
            case R.id.tv_immediate_repayment:
                Intent intent = new Intent(BMdetailActivity.this, RepaymentActivity.class);
                // The amount and fee are passed as stored, with sum as the late fee. loanId is
                // turned into a String by concatenation, matching how this screen reads "loanid".
                intent.putExtra("borrowmoney", detailVo.body.reqMoney);
                intent.putExtra("handlefee", detailVo.body.handleFee);
                intent.putExtra("orderno", detailVo.body.orderNo);
                intent.putExtra("loanid", detailVo.body.loanId + "");
                intent.putExtra("latefee", sum);
                startActivity(intent);
                break;
            case R.id.tv_renew:
                //获取本地日期
                Date date = new Date();
                // Today's date in the device's time zone as yyyy-MM-dd text; it is compared as a
                // string with addDay results.
                String currentTime = new SimpleDateFormat("yyyy-MM-dd").format(date);
                //放款时间
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The first 10 characters of startTime, the date part, in the same pattern as
                // currentTime.
                String startTime = detailVo.body.startTime.substring(0, 10);
                Date start = null;
                try {
                    // Parsing needs the full yyyy-MM-dd HH:mm:ss form. On failure the trace is
                    // printed and start stays null.
                    start = sdf.parse(detailVo.body.startTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Renewal opens directly unless today matches the start date or one of the five
                // days after it. On those six days a popup is shown first. With start day D, a
                // renewal on D+3 shows the popup, while D+6, or any date before D, opens
                // RenewActivity directly.
                if (!(currentTime.equals(startTime) || currentTime.equals(addDay(start, 1)) || currentTime.equals(addDay(start, 2))
                        || currentTime.equals(addDay(start, 3)) || currentTime.equals(addDay(start, 4)) || currentTime.equals(addDay(start, 5)))) {
                    // These are the same extras as in the popup's confirm path below.
                    Intent intent1 = new Intent(BMdetailActivity.this, RenewActivity.class);
                    intent1.putExtra("handlefee", detailVo.body.handleFee);
                    intent1.putExtra("reqmoney", detailVo.body.reqMoney);
                    intent1.putExtra("latefee", sum);
                    intent1.putExtra("orderno", detailVo.body.orderNo);
                    intent1.putExtra("loanid", detailVo.body.loanId + "");
                    startActivity(intent1);
                } else {
                    WindowManager.LayoutParams params = getWindow().getAttributes();
                    // Dims the window to half opacity while the popup shows; the dismiss listener
                    // sets it back to 1.
                    params.alpha = 0.5f;
                    getWindow().setAttributes(params);
                    View dialog = View.inflate(BMdetailActivity.this, R.layout.item_dialog_authentication, null);
                    TextView tip = dialog.findViewById(R.id.tip);
                    TextView tvAuthenticationNow = dialog.findViewById(R.id.tv_authentication_now);
                    // The quoted period runs from today to six days later, seven calendar days
                    // counting both ends, computed with addDay(date, 6).
                    tip.setText("本产品只授权提供7天信用周期，续期后，您的下个借款周期为" + currentTime + "至" + addDay(date, 6));
                    // popUpWin shows the popup at once, full screen and centred, before the
                    // listeners are attached.
                    final PopupWindow pop = popUpWin(dialog, Gravity.CENTER);
                    pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            WindowManager.LayoutParams params = getWindow().getAttributes();
                            params.alpha = 1f;
                            getWindow().setAttributes(params);
                        }
                    });
                    tvAuthenticationNow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent1 = new Intent(BMdetailActivity.this, RenewActivity.class);
                            intent1.putExtra("handlefee", detailVo.body.handleFee);
                            intent1.putExtra("reqmoney", detailVo.body.reqMoney);
                            intent1.putExtra("latefee", sum);
                            intent1.putExtra("orderno", detailVo.body.orderNo);
                            intent1.putExtra("loanid", detailVo.body.loanId + "");
                            startActivity(intent1);
                            // Dismissing after starting RenewActivity also triggers the listener
                            // that restores the window opacity.
                            pop.dismiss();
                        }
                    });
                }
                break;
            case R.id.what_sign:
                startActivity(new Intent(BMdetailActivity.this, RateInquiryActivity.class));
                break;
        }
    }

    /**
     * Adds num days with Calendar, which rolls over months and years (the last day of a month plus
     * 1 gives the 1st of the next). It returns yyyy-MM-dd text so the result compares directly
     * with currentTime.
     */
    String addDay(Date date, int num) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, num);
        return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
    }
}
