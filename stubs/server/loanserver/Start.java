package loanserver;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.galbetec.R;
import cn.galbetec.activity.AuthCenterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start on this machine (README): the loan server stand-in, then the launcher under
 * Robolectric, its host here, with the token of a seeded customer saved as after a login
 * (-Dtoken=…, token-1003 by default). Prints the text that the screen and its popup show.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        LoanServer.start(RuntimeEnvironment.getApplication().getString(R.string.server_url));
        RuntimeEnvironment.getApplication().getSharedPreferences("token", 0).edit()
                .putString("token", System.getProperty("token", "token-1003")).commit();
        Activity activity = Robolectric.buildActivity(AuthCenterActivity.class).setup().get();
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        StringBuilder screen = new StringBuilder("\n== " + activity.getClass().getSimpleName() + " ==\n");
        print(activity.getWindow().getDecorView(), screen);
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            screen.append("== popup ==\n");
            print(popup.getContentView(), screen);
        }
        System.out.println(screen);
    }

    /**
     * One line for each group of plain views (a row), its texts side by side.
     */
    private static void print(View view, StringBuilder screen) {
        if (view.getVisibility() != View.VISIBLE || !(view instanceof ViewGroup)) {
            return;
        }
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            if (child instanceof TextView && child.getVisibility() == View.VISIBLE) {
                line.append(line.length() > 0 ? "  " : "").append(((TextView) child).getText());
            }
            print(child, screen);
        }
        if (line.toString().trim().length() > 0) {
            screen.append(line).append('\n');
        }
    }
}
