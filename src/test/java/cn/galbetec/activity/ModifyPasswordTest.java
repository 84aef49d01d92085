/*
 * Checks the change-password screen. The change helper fills the old, new and repeat fields and
 * taps the modify row, and a toast then reports the outcome. A success ends the session on the
 * device and on the server, while each refused input leaves the screen, the token and the stored
 * password as they were.
 */
package cn.galbetec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import cn.galbetec.AppCase;
import cn.galbetec.R;
import cn.galbetec.services.BaseService;
import cn.galbetec.services.encrpty.Encrpty;

import org.junit.Test;

public class ModifyPasswordTest extends AppCase {

    private static void change(ModifyPasswordActivity screen, String old, String password, String repeat) {
        ((EditText) screen.findViewById(R.id.et_old_password)).setText(old);
        ((EditText) screen.findViewById(R.id.et_new_password)).setText(password);
        ((EditText) screen.findViewById(R.id.et_repeat_password)).setText(repeat);
        tap(screen.findViewById(R.id.rl_modify));
    }

    @Test
    public void changeClearsTheSession() {
        login("token-1001");
        ModifyPasswordActivity screen = open(ModifyPasswordActivity.class, null);
        change(screen, "abc123", "abc456", "abc456");
        assertEquals("修改成功", toast());
        // The server now stores Encrpty.pwd of the account's phone number and the new password,
        // and its token differs from the one used to log in.
        assertTrue(screen.isFinishing());
        assertEquals("", BaseService.getInstance().TOKEN);
        assertNull(BaseService.getInstance().body);
        assertEquals("", app.getSharedPreferences("token", 0).getString("token", null));
        assertEquals(Encrpty.pwd("13800000001", "abc456"), customer(0).getString("password"));
        assertFalse("token-1001".equals(customer(0).getString("token")));
    }

    @Test
    public void fieldsAndOldPasswordAreChecked() {
        login("token-1001");
        ModifyPasswordActivity screen = open(ModifyPasswordActivity.class, null);
        // The cases cover a missing old field, a missing repeat field, a three-letter old
        // password, an underscore in the new one, a mismatched repeat, and a well-formed old
        // password that does not match the stored one.
        String[][] cases = {{"", "abc456", "abc456", "请输入原密码"}, {"abc123", "abc456", "", "请输入重复密码"},
                {"abc", "abc456", "abc456", "你输入的原密码格式有误"}, {"abc123", "abc_456", "abc456", "你输入的新密码格式有误"},
                {"abc123", "abc456", "abc4567", "两次密码输入不一致"}, {"wrong1", "abc456", "abc456", "原密码错误"}};
        for (String[] c : cases) {
            change(screen, c[0], c[1], c[2]);
            assertEquals(c[3], toast());
        }
        // After all six refusals the screen stays open, and neither the session token nor the
        // server's password has changed.
        assertFalse(screen.isFinishing());
        assertEquals("token-1001", BaseService.getInstance().TOKEN);
        assertEquals(Encrpty.pwd("13800000001", "abc123"), customer(0).getString("password"));
    }
}
