/*
 * Shows the three-party loan contract page in a WebView and submits the loan application. The
 * amount and fee arrive as int extras. The confirm button sends them with the customer and client
 * ids from BaseService. On success the amount is added to the shared usedCredit and the success
 * screen opens; on error a failure toast appears.
 */
package cn.galbetec.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.galbetec.R;
import cn.galbetec.data.param.BaseParam;
import cn.galbetec.data.param.SubmitLoanParam;
import cn.galbetec.data.vo.BaseVo;
import cn.galbetec.services.BaseService;
import cn.galbetec.services.https.NetReq;
import cn.galbetec.services.https.commons.Response;

import com.gyf.barlibrary.ImmersionBar;

public class ContractActivity extends BaseActivity {

    @Bind(R.id._title_left)
    ImageView TitleLeft;
    @Bind(R.id.contract_btn)
    Button contractBtn;
    @Bind(R.id._title_et)
    TextView TitleEt;
    @Bind(R.id.contract_webview)
    WebView contractWebview;

    /**
     * Read from the "reqMoney" and "handleFee" int extras, defaulting to 0 when absent.
     */
    private int reqMoney, handleFee;

    private WebSettings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contract);
        ButterKnife.bind(this);

        setImmersionBar();
        reqMoney = getIntent().getIntExtra("reqMoney", 0);
        handleFee = getIntent().getIntExtra("handleFee", 0);

        initData();
    }

    @Override
    public void setImmersionBar() {
        // Uses this layout's own title-bar id, so the status-bar offset applies to the contract
        // header.
        ImmersionBar.with(this).titleBar(R.id.relayout_home_top_id2).init();
    }

    private void initData() {
        TitleEt.setText("三方借款合同");
        // JavaScript is enabled before the page loads.
        contractWebview.getSettings().setJavaScriptEnabled(true);
        settings = contractWebview.getSettings();
        //设置webview推荐使用的窗口
        settings.setUseWideViewPort(true);
        // Together with the wide viewport, this scales the page so it fits the screen width.
        settings.setLoadWithOverviewMode(true);
        contractWebview.loadUrl("https://loan-contract.example/mobile/third-party-loan-protocol");
    }

    private void submitInformation() {
        // Updates the locally held credit only after the server accepts the loan, so other screens
        // reading BaseService see the new amount without refetching.
        BaseService.getInstance().body.usedCredit = BaseService.getInstance().body.usedCredit + reqMoney;
        Intent intent = new Intent(ContractActivity.this, SuccessActivity.class);
        startActivity(intent);
        // Slide-in entry animation; the back button uses the matching slide-out pair.
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.donot_move);
    }

    @OnClick({R.id._title_left, R.id.contract_btn})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id._title_left:
                onBackPressed();
                // Set right after onBackPressed so that the closing transition uses the slide-out
                // animation.
                overridePendingTransition(R.anim.donot_move, R.anim.slide_out_from_right);
                break;
            case R.id.contract_btn:
                NetReq netReq = new NetReq(this);
                SubmitLoanParam param = new SubmitLoanParam();
                param.data = new BaseVo();
                param.custId = BaseService.getInstance().body.custId;
                param.reqMoney = reqMoney;
                param.handleFee = handleFee;
                param.clientid = BaseService.getInstance().clientId;
                // Each tap sends a new request. back runs on success; error first runs the default
                // NetCall handling, then shows "申请失败" (application failed).
                netReq.req(param, new NetReq.NetCall() {
                    @Override
                    public void back(BaseParam param) {
                        submitInformation();
                    }

                    @Override
                    public void error(Response response) {
                        super.error(response);
                        Toast.makeText(ContractActivity.this, "申请失败", Toast.LENGTH_SHORT).show();
                    }
                });
                break;
        }
    }
}
