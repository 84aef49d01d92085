/*
 * Shows the user's four verification steps (ID card, bank card, carrier and basic info), with an
 * image, a label, a colour and a completed count for each, and routes each tap to a status screen,
 * a permission request or an entry screen. onStart refreshes the logged-in user from the stored
 * token, while onResume and each AuthRefreshEvent ask the presenter for the current states. Those
 * states arrive through showState, are kept in state, and are written back into the shared
 * BaseService body that checkAuthentication reads. The click handlers read state to enforce an
 * order: ID card first, then carrier, then basic info, then bank card. onActivityResult turns an
 * import result code into a DROP or UPDATE request for the current orderId.
 */
package cn.galbetec.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.galbetec.R;
import cn.galbetec.activity.iview.IAuthCenterView;
import cn.galbetec.data.param.GetCustInfoByTokenParam;
import cn.galbetec.data.param.ProcessBizFlowParam;
import cn.galbetec.data.vo.AuthRefreshEvent;
import cn.galbetec.data.vo.LoginByPhoneVo;
import cn.galbetec.present.GetAuthCenterPresentImpl;
import cn.galbetec.present.IGetAuthCenterPresent;
import cn.galbetec.services.BaseService;
import cn.galbetec.services.CommonService;
import cn.galbetec.services.https.NetReq;
import cn.galbetec.utils.CheckVersionUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gyf.barlibrary.ImmersionBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as the view for IGetAuthCenterPresent; until showState has run once, state is null and most
 * taps are ignored or answered with a toast.
 */
public class AuthCenterActivity extends BaseActivity implements IAuthCenterView {
    @Bind(R.id.ll_authentication_id)
    RelativeLayout llAuthenticationId;
    @Bind(R.id.ll_authentication_bank)
    RelativeLayout llAuthenticationBank;
    @Bind(R.id.ll_authentication_phone)
    RelativeLayout llAuthenticationPhone;
    @Bind(R.id.ll_authentication_alipay)
    RelativeLayout llAuthenticationAlipay;
    @Bind(R.id.iv_id)
    ImageView ivId;
    @Bind(R.id.iv_bank)
    ImageView ivBank;
    @Bind(R.id.iv_phone)
    ImageView ivPhone;
    @Bind(R.id.id_info)
    ImageView idInfo;
    @Bind(R.id.tv_idcard_state)
    TextView tvAuthIdcardState;
    @Bind(R.id.tv_bank_state)
    TextView tvAuthBankState;
    @Bind(R.id.tv_mobile_state)
    TextView tvAuthMobileState;
    @Bind(R.id.id_alipay)
    ImageView idAlipay;
    @Bind(R.id.tv_alipay_state)
    TextView tvAuthAlipayState;
    @Bind(R.id.tip)
    TextView tip;
    @Bind(R.id.authentication_back)
    ImageView authenticationBack;
    @Bind(R.id.tv_sum)
    TextView tvSum;
    @Bind(R.id.ll_info)
    RelativeLayout llInfo;
    @Bind(R.id.tv_info_state)
    TextView tvInfoState;
    /**
     * Filled in onCreate after binding, in the same index order as state, so IMAGEVIEWS[j] and
     * AuthStates[j] both show step j.
     */
    private ImageView[] IMAGEVIEWS;
    private TextView[] AuthStates;
    private IGetAuthCenterPresent authCenterPresent;
    //服务器返回的认证状态
    private Integer[] state;
    /**
     * Each row is indexed by a state value from 0 to 3, so for the ID card a state of 2 picks
     * ic_id_s and any other value picks ic_id_n.
     */
    private int[] ID_IMGs = {R.drawable.ic_id_n, R.drawable.ic_id_n, R.drawable.ic_id_s, R.drawable.ic_id_n};
    private int[] BANK_IMGs = {R.drawable.ic_bank_card_n, R.drawable.ic_bank_card_n, R.drawable.ic_bank_card_s, R.drawable.ic_bank_card_n};
    private int[] CARRIER_IMGs = {R.drawable.ic_yunys_n, R.drawable.ic_yunys_n, R.drawable.ic_yunys_s, R.drawable.ic_yunys_n};
    /**
     * Used for basic info, shown in idInfo: a state of 0 picks info and any nonzero state picks
     * info_true.
     */
    private int[] ALIPAY_IMGs = {R.drawable.info, R.drawable.info_true, R.drawable.info_true, R.drawable.info_true};
    /**
     * Row j holds the drawables for step j, so IMGS[1][2] is ic_bank_card_s for a verified bank
     * card.
     */
    private int[][] IMGS = {ID_IMGs, BANK_IMGs, CARRIER_IMGs, ALIPAY_IMGs};
    /**
     * Indexed by the state value to colour the labels of steps 0 to 2.
     */
    private int[] AuthStateColors = {R.color.auth_center_state_0, R.color.auth_center_state_1,
            R.color.auth_center_state_2, R.color.auth_center_state_3
    };
    /**
     * Set only by a delayed AuthRefreshEvent and never cleared here, so for the life of this
     * activity instance an unverified ID card tap shows a "please wait" toast instead of starting
     * verification.
     */
    private boolean alreadyAuthCommit = false;
    /**
     * Kept so onDestroy can drop a refresh that is still waiting.
     */
    private Handler delayHandler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_authentication);
        // Binding must come before the arrays below, because the bound fields are null until then.
        ButterKnife.bind(this);
        IMAGEVIEWS = new ImageView[]{ivId, ivBank, ivPhone, idInfo};
        AuthStates = new TextView[]{tvAuthIdcardState, tvAuthBankState,
                tvAuthMobileState, tvInfoState};
        authCenterPresent = new GetAuthCenterPresentImpl(this, this);
        // Paired with unregister in onDestroy, so events only reach a live instance.
        EventBus.getDefault().register(this);
        new CheckVersionUtils(this).checkVersion(this);
    }

    @Override
    public void setImmersionBar() {
        ImmersionBar.with(this)
                .titleBar(R.id.relayout_authen_view)
                .init();
    }

    /**
     * 用于处理在异步线程提交并不是最终结果
     */
    @Subscribe
    public void onEventMainThread(AuthRefreshEvent event) {
        // A null event or one without the delay flag refreshes at once. With the flag set, the
        // refresh waits 3000 ms, because the submission has not reached its final result yet.
        if (event != null && event.getNeedDelay()) {
            alreadyAuthCommit = true;
            delayHandler = new Handler();
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshAuthInfoState();
                }
            }, 3000);
        } else {
            refreshAuthInfoState();
        }


    }

    @Override
    protected void onDestroy() {
        if (delayHandler != null) {
            // Passing null removes every pending callback, so a delayed refresh cannot run after
            // the activity is destroyed.
            delayHandler.removeCallbacksAndMessages(null);
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from any verification screen reloads the states.
        refreshAuthInfoState();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads the user profile each time the screen becomes visible.
        upData();
    }

    /**
     * Stores the reply's body and token both in BaseService and in the "token" preferences. Only
     * after that does it call checkAuthentication, which reads the body just stored.
     */
    public void upData() {
        // An empty token means no logged-in user, and no request is sent.
        SharedPreferences sp = getSharedPreferences("token", MODE_PRIVATE);
        String token = sp.getString("token", "");
        if (!"".equals(token)) {
            GetCustInfoByTokenParam param = new GetCustInfoByTokenParam();
            // The stored token is put into the shared service before the request is built.
            BaseService.getInstance().TOKEN=token;
            param.data = new LoginByPhoneVo();
            new NetReq(this).req(param, new NetReq.NetCall<GetCustInfoByTokenParam>() {
                @Override
                public void back(GetCustInfoByTokenParam param) {

                    // A reply without a body changes nothing: the old body, token and tip stay as
                    // they are.
                    if (((LoginByPhoneVo) param.data).body != null) {
                        LoginByPhoneVo.Body body = ((LoginByPhoneVo) param.data).body;
                        CommonService.checkData(body);
                        BaseService.getInstance().body = body;
                        BaseService.getInstance().TOKEN = body.token;
                        SharedPreferences sp = getSharedPreferences("token", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("token", body.token);
                        // apply writes the new token in the background, and the in-memory copy has
                        // already been updated above.
                        editor.apply();
                        checkAuthentication();
                    }
                }
            });
        }
    }

    private void checkAuthentication() {
        // The tip changes to "go to borrow" only when all three statuses equal 2 and hasElinkman
        // equals 1. In every other case the tip keeps its current text.
        if (BaseService.getInstance().body.certificationStatus == 2 &&
                BaseService.getInstance().body.cardBindStatus == 2 &&
                BaseService.getInstance().body.mobileStatus == 2 && BaseService.getInstance().body.hasElinkman == 1) {
            tip.setText("前往借款");
        }
    }

    private void refreshAuthInfoState() {
        // With no orderId, a default ProcessBizFlowParam is sent. Otherwise isCheck sends a SELECT
        // for that order, and showState later clears orderId, so the order-specific query happens
        // once per orderId.
        if (BaseService.getInstance().orderId == null) {
            authCenterPresent.getAuthState(new ProcessBizFlowParam());
        } else {
            isCheck();
        }
    }

    private void isCheck() {
        ProcessBizFlowParam param = new ProcessBizFlowParam();
        param.bizNo = BaseService.getInstance().orderId;
        param.operate = param.SELECT;
        authCenterPresent.getAuthState(param);
        // Set to "0" right after the request is issued, not when the reply arrives.
        BaseService.getInstance().isCheck = "0";
    }


    @OnClick({R.id.ll_authentication_id, R.id.ll_authentication_bank,
            R.id.ll_authentication_phone, R.id.ll_authentication_alipay,
            R.id.ll_info, R.id.authentication_back})
    public void onViewClicked(View view) {
        int id = view.getId();
        // Back is handled first so that no Intent or Bundle is built for it.
        if (id == R.id.authentication_back) {
            finish();
            return;
        }
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        switch (id) {
            case R.id.ll_authentication_id:
                // Each case returns early when isFastClick() is false.
                if (!isFastClick()) return;
                // state stays null until showState has run, so taps before the first reply do
                // nothing.
                if (this.state == null) return;
                // Any nonzero ID state opens the status screen with its type and state. A state of
                // 0 starts verification through a permission request with code 2.
                if (this.state[0] != 0) {
                    intent.setClass(getBaseContext(), AuthStateActivity.class);
                    bundle.putInt("auth_type", 0);
                    bundle.putInt("auth_state", this.state[0]);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 0);
                } else {
                    if (alreadyAuthCommit) {
                        showToast("已提交认证中，请耐心等待处理...");
                        return;
                    }

                    authCenterPresent.reqPermission(2, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.CAMERA);
                }
                break;
            case R.id.ll_authentication_bank:
                if (!isFastClick()) return;
                // verifyOrder here requires ID card 2, carrier 2 and basic info nonzero, so state
                // is known to be non-null at this point.
                if (!verifyOrder("clickBankAuth")) return;
                if (this.state[1] != 0) {
                    intent.setClass(getBaseContext(), AuthStateActivity.class);
                    bundle.putInt("auth_type", 1);
                    bundle.putInt("auth_state", this.state[1]);
                } else {
                    // For a fresh bank card the bundle stays empty.
                    intent.setClass(getBaseContext(), AuthBankActivity.class);
                }
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
                break;
            case R.id.ll_authentication_phone:
                if (!isFastClick()) return;
                // The carrier step needs only a verified ID card, which also guarantees state is
                // non-null.
                if (!verifyAuthIdCard()) return;
                if (this.state[2] != 0) {
                    intent.setClass(getBaseContext(), AuthStateActivity.class);
                    bundle.putInt("auth_type", 2);
                    bundle.putInt("auth_state", this.state[2]);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 0);
                } else {
                    // Shows a centred prompt. Its upload button dismisses the prompt and requests
                    // READ_CONTACTS with code 1, while its close button only dismisses it.
                    View uploadView = View.inflate(this, R.layout.item_uplaod_connect, null);
                    final PopupWindow pop = popUpWin(uploadView, Gravity.CENTER);
                    uploadView.findViewById(R.id.btn_uploa_info).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pop.dismiss();//移除窗口
                            authCenterPresent.reqPermission(1,Manifest.permission.READ_CONTACTS);
                        }
                    });
                    uploadView.findViewById(R.id.btn_uploa_close).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pop.dismiss();//移除窗口
                        }
                    });
                }
                break;
            case R.id.ll_authentication_alipay:
                if (!isFastClick()) return;
                if (this.state == null) return;
                // Reads state[3], the same basic-info value that showState shows in tvInfoState.
                if (this.state[3] != 0) {
                    intent.setClass(getBaseContext(), AuthStateActivity.class);
                    bundle.putInt("auth_type", 3);
                    bundle.putInt("auth_state", this.state[3]);
                } else {
                    // An empty autoZfb and an autoZfb of "1" both request permissions with code 3
                    // and return. Any other non-empty value, for example "0", opens
                    // AuthAlipayActivity.
                    if (!TextUtils.isEmpty(BaseService.getInstance().autoZfb)) {
                        if (BaseService.getInstance().autoZfb.equals("1")) {
                            authCenterPresent.reqPermission(3,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.ACCESS_FINE_LOCATION);
                            return;
                        }
                        intent.setClass(getBaseContext(), AuthAlipayActivity.class);
                    } else {
                        authCenterPresent.reqPermission(3, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
                        return;
                    }
                }
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
                break;
            case R.id.ll_info:
                if (!isFastClick()) return;
                if (!verifyOrder("clickInfoAuth")) return;
                // By this point verifyOrder has ensured state is non-null, so only state[3]
                // decides.
                if (!verifyInfoTrue()) {
                    startActivity(new Intent(this, AutoInfoActivity.class));
                } else {
                    showToast("基本信息已认证");
                }
                break;

        }

    }

    /**
     * The ID card check comes first for every caller. "clickInfoAuth" also needs a carrier state
     * of 2, and "clickBankAuth" additionally needs a nonzero basic-info state. Any other string
     * passes after the ID card check alone.
     */
    private boolean verifyOrder(String first) {
        if (!verifyAuthIdCard()) {
            return false;
        }
        if ("clickInfoAuth".equals(first)) {
            if (state == null || state[2] != 2) {
                showToast("请先进行运营商认证");
                return false;
            }
        } else if ("clickBankAuth".equals(first)) {
            if (state == null || state[2] != 2) {
                showToast("请先进行运营商认证");
                return false;
            } else if (state != null && state[3] == 0) {
                showToast("请先进行基本信息认证");
                return false;
            }
        }
        return true;
    }

    /**
     * A null state fails this check, and shows the same toast as an unverified ID card.
     */
    private boolean verifyAuthIdCard() {
        if (state == null || state[0] != 2) {
            showToast("请先进行实名认证。");
            return false;
        }
        return true;
    }

    /**
     * Returns true only when state is set and state[3] is nonzero. A null state counts as not
     * done.
     */
    private boolean verifyInfoTrue() {
        boolean flag = false;
        if (state != null) {
            if (state[3] != 0) {
                flag = true;
            } else {
                flag = false;
            }
        } else {
            flag = false;
        }
        return flag;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code other than RESULT_OK, including a cancel, is ignored without a toast.
        if (resultCode == RESULT_OK) {
            String result = data.getExtras().getString("result");

            if (TextUtils.isEmpty(result)) {
                Toast.makeText(this, "用户没有进行导入操作!", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    // The result must be JSON carrying an integer "code". A missing code makes
                    // getInteger return null, unboxing it throws, and the catch below only prints
                    // the trace.
                    JSONObject js = JSON.parseObject(result);
                    int status = js.getInteger("code");
                    ProcessBizFlowParam param = new ProcessBizFlowParam();
                    // Every request built here targets the current orderId, which may be null.
                    param.bizNo = BaseService.getInstance().orderId;
                    // Codes -1, -2, -3, -4, 0 and 2 each show their own toast and send DROP. Code
                    // 1 sends UPDATE. Codes 10, 11 and all others only show the server's message
                    // and send no request.
                    switch (status) {
                        case -1:
                            Toast.makeText(this, "用户没有进行导入操作", Toast.LENGTH_SHORT).show();
                            param.operate = param.DROP;
                            authCenterPresent.getAuthState(param);
                            break;
                        case -2:
                            Toast.makeText(this, "导入失败(平台方服务问题)", Toast.LENGTH_SHORT).show();
                            param.operate = param.DROP;
                            authCenterPresent.getAuthState(param);
                            break;
                        case -3:
                            Toast.makeText(this, "导入失败(数据服务异常)", Toast.LENGTH_SHORT).show();
                            param.operate = param.DROP;
                            authCenterPresent.getAuthState(param);
                            break;
                        case -4:
                            Toast.makeText(this, "导入失败(手动退出)", Toast.LENGTH_SHORT).show();
                            param.operate = param.DROP;
                            authCenterPresent.getAuthState(param);
                            break;
                        case 0:
                            Toast.makeText(this, "导入失败", Toast.LENGTH_SHORT).show();
                            param.operate = param.DROP;
                            authCenterPresent.getAuthState(param);
                            break;
                        case 2:
                            Toast.makeText(this, "导入中", Toast.LENGTH_SHORT).show();
                            param.operate = param.DROP;
                            authCenterPresent.getAuthState(param);
                            break;
                        case 1:
                            Toast.makeText(AuthCenterActivity.this, "导入成功", Toast.LENGTH_SHORT).show();
                            param.operate = param.UPDATE;
                            String taskId = js.getString("taskId");
                            // When taskId is absent, the whole result text is sent instead. For
                            // example, {"code":1} becomes the taskId as it stands.
                            param.taskId = taskId == null ? result : taskId;
                            authCenterPresent.getAuthState(param);
                            break;
                        case 10:
                            Toast.makeText(this, js.getString("message"), Toast.LENGTH_SHORT).show();
                            break;
                        case 11:
                            Toast.makeText(this, js.getString("message"), Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(this, js.getString("message"), Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * State indexes are 0 ID card, 1 bank card, 2 carrier, 3 basic info, matching IMAGEVIEWS,
     * AuthStates and IMGS rows. Each value must be 0 to 3, because it indexes IMGS, auth_states
     * and AuthStateColors. If the user body is null, the method returns partway, which skips the
     * sum check, tvSum and the orderId reset.
     */
    @Override
    public void showState(Integer... i) {
        //获取数据
        state = i;
        // Counts completed steps. Indexes 0 to 2 count only a state of 2, while index 3 counts any
        // nonzero state. For example, states {2,1,2,3} give 1+0+1+1 = 3.
        int sum = 0;
        //展示数据
        for (int j = 0; j < i.length; j++) {
            if (j <= 2) {//j代表认证类型，0，1，2在此处理，3在else分支处理
                int id = IMGS[j][state[j]];
                IMAGEVIEWS[j].setImageDrawable(getResources().getDrawable(id));

                if (state[j] == 1 || state[j] == 2 || state[j] == 3) {
                    if (state[j] == 2) {
                        sum += 1;
                    }
                }
                TextView te = AuthStates[j];
                if (state[j] == 0) {
                    te.setTextColor(getResources().getColor(R.color.content_text));
                } else {
                    te.setTextColor(getResources().getColor(R.color.colorWhite));
                }
                // The label comes from the auth_states array at the state's index, and the colour
                // set next is the one that stays.
                te.setText(getResources().getStringArray(R.array.auth_states)[state[j]]);
                te.setTextColor(getResources().getColor(AuthStateColors[state[j]]));
                if (BaseService.getInstance().body == null) return;
                if (j == 0) {
                    // Writing the statuses into the shared body lets checkAuthentication and other
                    // readers of the body see the latest states without a new profile request.
                    BaseService.getInstance().body.certificationStatus = state[j];
                } else if (j == 1) {
                    BaseService.getInstance().body.cardBindStatus = state[j];
                } else if (j == 2) {
                    BaseService.getInstance().body.mobileStatus = state[j];
                } else {
                    BaseService.getInstance().body.hasElinkman = state[j];
                }
            } else {
                // For basic info, any nonzero state shows the label and colour for state 2, so the
                // values 1 and 3 also appear as done.
                TextView te = AuthStates[j];
                if (state[j] == 0) {
                    te.setTextColor(getResources().getColor(R.color.content_text));
                    te.setText(getResources().getStringArray(R.array.auth_states)[state[j]]);
                } else {
                    sum++;
                    te.setTextColor(getResources().getColor(R.color.auth_center_state_2));
                    te.setText(getResources().getStringArray(R.array.auth_states)[2]);
                }
                int id = IMGS[j][state[j]];
                IMAGEVIEWS[j].setImageDrawable(getResources().getDrawable(id));
            }
        }
        //已认证数量与记录不一致时刷新用户信息
        if (sum != BaseService.getInstance().Auth_Sum) {
            // A mismatch with the stored Auth_Sum makes the presenter reload the user info by
            // token.
            authCenterPresent.refreshInfoByToken();
        }
        tvSum.setText(String.valueOf(sum));
        // Cleared so that the next refresh uses the plain query rather than the order-specific
        // SELECT.
        BaseService.getInstance().orderId = null;
    }

}
