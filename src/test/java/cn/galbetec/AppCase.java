package cn.galbetec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import cn.galbetec.activity.AuthCenterActivity;
import cn.galbetec.services.BaseService;
import cn.galbetec.services.https.NetReq;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import loanserver.LoanServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app under Robolectric against the loan server stand-in, freshly seeded for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    protected final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private static long lastTap;

    @Before
    public void seed() throws Exception {
        LoanServer.start(app.getString(R.string.server_url));
        // The session is a singleton that would outlive the test.
        Field instance = BaseService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void close() {
        settle();
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /**
     * Starts the launcher with the customer's token saved, as after a login, and waits for the
     * profile and the states.
     */
    protected AuthCenterActivity login(String token) {
        app.getSharedPreferences("token", 0).edit().putString("token", token).commit();
        AuthCenterActivity activity = open(AuthCenterActivity.class, null);
        settle();
        assertTrue(BaseService.getInstance().body != null);
        return activity;
    }

    /**
     * Waits until every request made so far has come back, and the requests that their replies
     * made.
     */
    protected static void settle() {
        for (int round = 0; round < 3; round++) {
            Future<?> marker = NetReq.QUEUE.submit(() -> { });
            await(marker::isDone);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static void await(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Taps the view a second after the last tap, past the screens' fast-click guard, which reads
     * the real clock.
     */
    protected static void tap(View view) {
        sleep(lastTap + 1050 - System.currentTimeMillis());
        view.performClick();
        lastTap = System.currentTimeMillis();
        settle();
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(Math.max(0, millis));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static JSONObject customer(int index) {
        return LoanServer.data.getJSONArray("customers").getJSONObject(index);
    }

    protected static JSONObject loan(int index) {
        return LoanServer.data.getJSONArray("loans").getJSONObject(index);
    }

    protected Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
