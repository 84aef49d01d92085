/*
 * Changes the logged-in user's password. The three fields must be non-empty, each must pass
 * PatternMatch's password format, and the new password must equal the repeated one. Old and new
 * passwords are each passed through Encrpty.pwd with the user's phone number and sent in a
 * ModifyCustPasswordParam. On success the in-memory session and the token stored in
 * SharedPreferences are emptied, and the screen closes.
 */
package cn.galbetec.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.galbetec.R;
import cn.galbetec.data.param.BaseParam;
import cn.galbetec.data.param.ModifyCustPasswordParam;
import cn.galbetec.data.vo.BaseVo;
import cn.galbetec.services.BaseService;
import cn.galbetec.services.encrpty.Encrpty;
import cn.galbetec.services.https.NetReq;
import cn.galbetec.utils.PatternMatch;

import com.gyf.barlibrary.ImmersionBar;

import java.util.concurrent.ArrayBlockingQueue;

public class ModifyPasswordActivity extends BaseActivity {

    @Bind(R.id._title_left)
    ImageView TitleLeft;
    @Bind(R.id.et_old_password)
    EditText etOldPassword;
    @Bind(R.id.et_new_password)
    EditText etNewPassword;
    @Bind(R.id.et_repeat_password)
    EditText etRepeatPassword;
    @Bind(R.id.rl_modify)
    RelativeLayout rlModify;
    @Bind(R.id._title_et)
    TextView TitleEt;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        ButterKnife.bind(this);
        setImmersionBar();
        TitleEt.setText("修改登录密码");
    }

    @Override
    public void setImmersionBar() {
        ImmersionBar.with(this)
                .titleBar(R.id.relayout_home_top_id2)
                .init();
    }

    @OnClick({R.id._title_left, R.id.rl_modify})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id._title_left:
                finish();
                break;
            case R.id.rl_modify:
                // When isFastClick() returns false, the tap is ignored.
                if (!isFastClick()) return;
                MatchPassword();
                break;
        }
    }

    //密码格式验证
    private void MatchPassword() {
        String oldpassword = etOldPassword.getText().toString().trim();
        String newpassword = etNewPassword.getText().toString().trim();
        String repeatpassword = etRepeatPassword.getText().toString().trim();
        // A new three-slot queue holds one prompt and value pair per field. A false result from
        // checkData() stops before any format check.
        queue = new ArrayBlockingQueue<>(3);
        addQueue("请输入原密码",oldpassword);
        addQueue("请输入新密码",newpassword);
        addQueue("请输入重复密码",repeatpassword);
        if(!checkData())
            return;
        // Each field is matched on its own, so the error toast can name the first field that
        // fails.
        boolean matchOldpassword = PatternMatch.getNewInstance().matchPassword(oldpassword);
        boolean matchNewpassword = PatternMatch.getNewInstance().matchPassword(newpassword);
        boolean matchRepeatpassword = PatternMatch.getNewInstance().matchPassword(repeatpassword);
        if (matchOldpassword && matchNewpassword && matchRepeatpassword) {
            // Equality is checked only after all three pass the format check.
            if (newpassword.equals(repeatpassword)) {
                NetReq req = new NetReq(this);
                ModifyCustPasswordParam param = new ModifyCustPasswordParam();
                param.data = new BaseVo();
                // Both passwords depend on body.phoneNo, so this step needs a logged-in body.
                param.oldPassword = Encrpty.pwd(BaseService.getInstance().body.phoneNo, oldpassword);
                param.newPassword = Encrpty.pwd(BaseService.getInstance().body.phoneNo, newpassword);
                req.req(param, new NetReq.NetCall() {
                    @Override
                    public void back(BaseParam resp) {
                        Toast.makeText(ModifyPasswordActivity.this.getBaseContext(), "修改成功", Toast.LENGTH_SHORT).show();
                        // MODIFY is set and the in-memory token and body are cleared. The "token"
                        // entry in the "token" preferences file is written as an empty string with
                        // apply().
                        BaseService.getInstance().MODIFY=true;
                        BaseService.getInstance().TOKEN = "";
                        BaseService.getInstance().body = null;
                        SharedPreferences preferences = getSharedPreferences("token", MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("token", "");
                        editor.apply();
                        finish();
                    }
                });
            } else {
                Toast.makeText(this, "两次密码输入不一致", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (!matchOldpassword) {
                Toast.makeText(this, "你输入的原密码格式有误", Toast.LENGTH_SHORT).show();
            } else if (!matchNewpassword) {
                Toast.makeText(this, "你输入的新密码格式有误", Toast.LENGTH_SHORT).show();
            } else if (!matchRepeatpassword) {
                Toast.makeText(this, "你输入的重复密码格式有误", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "你输入的密码格式有误", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
