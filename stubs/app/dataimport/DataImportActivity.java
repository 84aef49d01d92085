package dataimport;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in for the outside data-import service's sign-in screen behind the carrier and Alipay
 * imports. It returns RESULT_OK with the "result" JSON that the app reads: code 1 and a new taskId
 * when the person confirms, -4 when they leave.
 */
public class DataImportActivity extends Activity {
    public static final String SOURCE = "source";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText("数据导入（替身）：" + getIntent().getStringExtra(SOURCE));
        Button confirm = new Button(this);
        confirm.setText("确认导入");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(1, "导入成功", "task-" + System.currentTimeMillis());
            }
        });
        Button leave = new Button(this);
        leave.setText("退出");
        leave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        layout.addView(text);
        layout.addView(confirm);
        layout.addView(leave);
        setContentView(layout);
    }

    @Override
    public void onBackPressed() {
        finishWith(-4, "用户手动退出", null);
    }

    private void finishWith(int code, String message, String taskId) {
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("message", message);
        result.put("taskId", taskId);
        setResult(RESULT_OK, new Intent().putExtra("result", result.toJSONString()));
        finish();
    }
}
