/*
 * Fetches the four auth states for the view, reloads the session profile, and asks for permissions
 * before an auth step starts. Each server call goes through NetReq, and its back callback reads
 * the filled LoginByPhoneVo body. Once permissions are granted, the request code picks the path: 2
 * opens the manual screen directly, while any other code first opens an import order on the server
 * and then starts DataImportActivity under that same code.
 */
package cn.galbetec.present;

import android.content.Intent;
import android.support.annotation.NonNull;

import cn.galbetec.activity.BaseActivity;
import cn.galbetec.activity.ManualAuthenticationActivity;
import cn.galbetec.activity.iview.IAuthCenterView;
import cn.galbetec.data.param.GetCustInfoByTokenParam;
import cn.galbetec.data.param.ProcessBizFlowParam;
import cn.galbetec.data.vo.LoginByPhoneVo;
import cn.galbetec.services.BaseService;
import cn.galbetec.services.CommonService;
import cn.galbetec.services.https.NetReq;

import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;

import java.util.List;

import dataimport.DataImportActivity;

public class GetAuthCenterPresentImpl implements IGetAuthCenterPresent, PermissionListener {
    private final BaseActivity activity;
    private final IAuthCenterView view;

    public GetAuthCenterPresentImpl(BaseActivity activity, IAuthCenterView view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void getAuthState(ProcessBizFlowParam param) {
        // NetReq parses the reply into data's class, so data must be set before req, or the reply
        // handler fails on null.
        param.data = new LoginByPhoneVo();
        new NetReq(activity).req(param, new NetReq.NetCall<ProcessBizFlowParam>() {
            @Override
            public void back(ProcessBizFlowParam param) {
                LoginByPhoneVo.Body body = ((LoginByPhoneVo) param.data).body;
                view.showState(body.certificationStatus, body.cardBindStatus, body.mobileStatus, body.hasElinkman);
            }
        });
    }

    @Override
    public void refreshInfoByToken() {
        GetCustInfoByTokenParam param = new GetCustInfoByTokenParam();
        param.data = new LoginByPhoneVo();
        new NetReq(activity).req(param, new NetReq.NetCall<GetCustInfoByTokenParam>() {
            @Override
            public void back(GetCustInfoByTokenParam param) {
                LoginByPhoneVo.Body body = ((LoginByPhoneVo) param.data).body;
                // Auth_Sum is recounted before the profile is stored, so both describe the same
                // reply.
                CommonService.checkData(body);
                BaseService.getInstance().body = body;
            }
        });
    }

    @Override
    public void reqPermission(int requestCode, String... permissions) {
        AndPermission.with(activity).requestCode(requestCode).permission(permissions).callback(this).start();
    }

    @Override
    public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
        // Code 2 needs no server order, and every other code goes through startImport.
        if (requestCode == 2) {
            activity.startActivityForResult(new Intent(activity, ManualAuthenticationActivity.class), 2);
        } else {
            startImport(requestCode);
        }
    }

    @Override
    public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
        activity.onFailed(requestCode, deniedPermissions);
    }

    /**
     * Opens the import's order on the server, keeps its number in BaseService.orderId and starts
     * the import: 1 the carrier's, which fills the carrier state, 3 Alipay's, which fills the basic
     * info.
     */
    private void startImport(final int requestCode) {
        final ProcessBizFlowParam param = new ProcessBizFlowParam();
        // The current time in milliseconds becomes the order number, which is stored only after
        // the server accepts it.
        param.bizNo = String.valueOf(System.currentTimeMillis());
        param.operate = ProcessBizFlowParam.OPEN;
        // Code 1 maps to authType 2, and every other code maps to 3.
        param.authType = requestCode == 1 ? 2 : 3;
        param.data = new LoginByPhoneVo();
        new NetReq(activity).req(param, new NetReq.NetCall<ProcessBizFlowParam>() {
            @Override
            public void back(ProcessBizFlowParam result) {
                // NetReq hands back the same object it sent, so bizNo is still the number that was
                // opened.
                BaseService.getInstance().orderId = param.bizNo;
                Intent intent = new Intent(activity, DataImportActivity.class);
                intent.putExtra(DataImportActivity.SOURCE, requestCode == 1 ? "运营商" : "支付宝");
                // The import reports back under the permission's code, which keeps it apart from
                // code 2.
                activity.startActivityForResult(intent, requestCode);
            }
        });
    }
}
