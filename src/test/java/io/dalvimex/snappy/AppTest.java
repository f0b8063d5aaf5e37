package io.dalvimex.snappy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.dalvimex.snappy.client.main.SnappySingleton;
import io.dalvimex.snappy.client.main.activity.login.MobileValidationActivity;
import io.dalvimex.snappy.client.main.activity.login.SpeedLoginActivity;
import io.dalvimex.snappy.client.main.activity.menu.MenuSelectionActivity;
import io.dalvimex.snappy.client.main.activity.menu.StoreMenuActivity;
import io.dalvimex.snappy.client.main.activity.splash.SplashActivity;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;
import io.dalvimex.snappy.standin.BackendServer;
import io.dalvimex.snappy.util.PreferenceUtils;
import io.dalvimex.snappy.util.SnappyRESTClient;

/**
 * Base of the tests that run the app against the stand-in backend: a fresh backend state and a
 * fresh app session per test, and the steps the app's host would take (run the main looper,
 * start the activity an activity asked for, hand a result back).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** The seeded member of store 9026 (see stubs/server/.../seed.json). */
    protected static final String ALEX_TOKEN = "tk-u1001-5e0c9a7d41b2";

    protected BackendServer backend;
    protected Application app;

    @Before
    public void freshBackend() {
        backend = BackendServer.start();
        backend.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /** The request thread of the app's shared REST client, per Robolectric sandbox. */
    private static ExecutorService requestThread;

    /**
     * loopj's client runs its requests on a pool of threads that share one HttpContext, whose
     * current connection each request overwrites: against a backend on this machine, one request
     * now and then reads another's released connection and fails ("Connection has been shut
     * down"). The app's requests go one at a time here.
     */
    @Before
    public void oneRequestAtATime() throws Exception {
        Field field = SnappyRESTClient.class.getDeclaredField("client");
        field.setAccessible(true);
        AsyncHttpClient client = (AsyncHttpClient) field.get(null);
        if (client.getThreadPool() != requestThread) {
            requestThread = Executors.newSingleThreadExecutor();
            client.setThreadPool(requestThread);
        }
    }

    /**
     * A reply still on its way when a test ends would reach the main looper while the next test's
     * app is set up, before Robolectric has an activity thread, and its callback fail there. The
     * test's requests end here; their replies are dropped with the main looper's queue.
     */
    @After
    public void endRequests() throws Exception {
        requestThread.submit(() -> { }).get(30, TimeUnit.SECONDS);
    }

    /**
     * Each app start's Facebook install ping waits on an AsyncTask thread for Play services'
     * ad-id service, which is not here and never answers: end that wait, so the pool does not run
     * dry after a few dozen tests (then no AsyncTask of the app runs).
     */
    @After
    public void endAdIdWaits() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().endsWith("AttributionIdentifiers$GoogleAdServiceConnection")) thread.interrupt();
            }
        }
    }

    /** The session singleton outlives a test in Robolectric's class loader: drop it. */
    @After
    public void forgetSession() throws Exception {
        Field instance = SnappySingleton.class.getDeclaredField("gInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper (advancing its clock) until the condition holds; fails after 30 s. */
    public static void until(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for a while of its own clock, letting pending replies arrive. */
    public static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void click(View view) {
        view.performClick();
        settle();
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the next activity the app starts, checks its class and starts it as the host would. */
    public <T extends Activity> T next(Class<T> type) {
        until("an activity to start", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent.getComponent());
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return launch(type, intent);
    }

    /** Gives the parent the result the finished child set, as the host does. */
    public static void returnResult(Activity parent, Activity child) {
        Intent request = shadowOf(parent).getNextStartedActivityForResult().intent;
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        settle();
    }

    /**
     * As returnResult, when the child itself started something since (another screen, a permission
     * request): the result goes back under the request the child was started with.
     */
    public static void returnResultOf(Activity parent, Activity child) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        settle();
    }

    /** Starts the app as the launcher does and follows it to store 9026's home. */
    public StoreHomeActivity launchToStoreHome() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        launch(SplashActivity.class, launcher);
        return next(StoreHomeActivity.class);
    }

    /** As launchToStoreHome, with the seeded member's token stored from an earlier sign-in. */
    public StoreHomeActivity launchSignedIn() {
        PreferenceUtils.setAuthToken(app, ALEX_TOKEN);
        return launchToStoreHome();
    }

    /**
     * On the sign-in screen the caller just opened: signs in with this mobile number and the code
     * the backend texted to it, and hands the result back to the caller.
     */
    public void signInByMobile(Activity caller, String mobile) {
        SpeedLoginActivity login = next(SpeedLoginActivity.class);
        ((EditText) login.findViewById(R.id.login_mobile)).setText(mobile);
        click(login.findViewById(R.id.login_action_button));
        MobileValidationActivity validation = next(MobileValidationActivity.class);
        ((EditText) validation.findViewById(R.id.mobile_validation_code)).setText(backend.lastCode(mobile));
        until("signed in", validation::isFinishing);
        returnResult(login, validation);
        returnResult(caller, login);
    }

    /** The store home's menu button, then the first of the store's menus. */
    public StoreMenuActivity openFirstMenu(StoreHomeActivity home) {
        click(home.findViewById(R.id.store_home_menu_button));
        MenuSelectionActivity selection = next(MenuSelectionActivity.class);
        ListView menus = selection.findViewById(R.id.menu_list);
        until("the menus", () -> menus.getChildCount() > 0);
        menus.performItemClick(menus.getChildAt(0), 0, 0);
        return next(StoreMenuActivity.class);
    }
}
