/*
 * Robolectric tests of the app start in SamApplication and of LoginActivity, against the server
 * reached by http(). The start reads LvlManager to learn the portal address and whether this app
 * may run. The login screen signs in online, offline by SMS or in demo mode, and records the
 * device's ANDROID_ID on the server account. Helpers wait on the main looper for started intents
 * and toasts, because the network replies arrive asynchronously. pick() follows the new screen
 * that a language choice starts.
 */
package sam.technology.dtuserapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import sam.technology.easy.R;

/** The app's start (SamApplication) and LoginActivity against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {
    /**
     * Stored as ANDROID_ID before each test. A successful online login must save it as the
     * account's deviceKey.
     */
    private static final String DEVICE = "robolectric-device";

    @Before
    public void device() { // the host's part: a device has an ANDROID_ID
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
    }

    private static LoginActivity login(Intent intent) throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // Tests act only once the interaction panel is visible.
        waitFor(() -> activity.findViewById(R.id.userInteractionLinear).getVisibility() == View.VISIBLE, 5000);
        return activity;
    }

    private static void submit(LoginActivity activity, String number, String password, int button) throws Exception {
        // An earlier submit may leave the number field disabled. Waiting until it is enabled lets
        // one screen take several submits in a row.
        waitFor(() -> activity.findViewById(R.id.number).isEnabled(), 10000);
        ((EditText) activity.findViewById(R.id.number)).setText(number);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(button).performClick();
    }

    private static Intent started(Activity activity) throws Exception {
        waitFor(() -> {
            // Idling the main looper for 100 ms on each check runs posted callbacks, so a reply
            // handled on the main thread can start its activity. peek leaves the intent in place
            // for the following get.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(activity).peekNextStartedActivity() != null;
        }, 10000);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void toast(String start) throws Exception {
        // String.valueOf turns a missing toast into "null", so startsWith never throws while
        // waiting.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(start), 10000);
    }

    private static String deviceKey(String number) {
        try {
            // Reads the account's deviceKey from the server. Failures are rethrown unchecked so
            // the call can be used inside lambdas.
            return new JSONObject(http("GET", "/usersList/" + number + ".json", null)).getString("deviceKey");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static View option(Activity activity, int option) {
        // The language toggle's child views are its options. By the locales the tests check, 0 is
        // English and 1 is Bangla.
        return ((ViewGroup) activity.findViewById(R.id.languageToggle)).getChildAt(option);
    }

    private static LoginActivity pick(LoginActivity activity, int option) throws Exception {
        option(activity, option).performClick();
        // Choosing a language finishes this screen and starts a new one, and that new screen must
        // show the chosen option as selected.
        assertTrue(activity.isFinishing());
        LoginActivity again = login(started(activity));
        assertTrue(option(again, option).isSelected());
        return again;
    }

    @Test
    public void startReadsLvlManagerRetriesAndObeysUserapp() throws Exception {
        SamApplication app = (SamApplication) RuntimeEnvironment.getApplication();
        // By the time the test runs, the start has already read LvlManager, so the portal address
        // is set, nothing has been started and the process is alive.
        assertEquals("http://localhost:8090/", SamApplication.getPortalUrl());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // a failed fetch is told and retried until LvlManager answers; a userapp other than "2" opens the store
        String lvl = http("GET", "/LvlManager.json", null);
        // Writing JSON null empties LvlManager so the fetch fails. Removing portalAddress leaves
        // the app with no address except what the fetch returns.
        http("PUT", "/LvlManager.json", "null");
        prefs().edit().remove("portalAddress").commit();
        app.onCreate();
        toast("Failed to connect with server.");
        // While the fetch keeps failing, the portal URL stays empty.
        assertEquals("", SamApplication.getPortalUrl());
        // Restoring LvlManager with userapp set to "1" lets a retry succeed. The address is
        // stored, the store page for this app is opened and the process is killed.
        http("PATCH", "/LvlManager.json", new JSONObject(lvl).put("userapp", "1").toString());
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 10000);
        assertEquals("http://localhost:8090/", prefs().getString("portalAddress", ""));
        assertEquals("market://details?id=sam.technology.easy", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        ShadowProcess.clearKilledProcesses();
        // A userapp of "false" also ends in the process being killed.
        http("PATCH", "/LvlManager.json", "{\"userapp\":\"false\"}");
        app.onCreate();
        waitFor(() -> ShadowProcess.wasKilled(Process.myPid()), 10000);
        // Puts the original LvlManager back so later tests start from it.
        http("PUT", "/LvlManager.json", lvl);
    }

    @Test
    public void backAfterFiveMinutesAwayAsksForLoginAgain() throws Exception {
        SamApplication app = (SamApplication) RuntimeEnvironment.getApplication();
        // ProcessLifecycleOwner's registry, as when the last activity stops (its count is shared by all tests)
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // Starts the process lifecycle so that the following stop is a real transition.
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        signIn(PARENT, "online");
        // Zeroing sessionTimeOut shows that ON_STOP writes the current time there. The check
        // allows five seconds.
        prefs().edit().putLong("sessionTimeOut", 0).commit();
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        assertTrue(System.currentTimeMillis() - prefs().getLong("sessionTimeOut", 0) < 5000);
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        // Coming back at once starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        // Moving the stop time six minutes back exceeds the five-minute limit, so the next start
        // opens LoginActivity.
        prefs().edit().putLong("sessionTimeOut", System.currentTimeMillis() - 6 * 60 * 1000).commit();
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        Intent again = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), again.getComponent().getClassName());
        Robolectric.buildActivity(LoginActivity.class, again).setup();
        // The new login screen shows the time-out toast and then stores showTimeOut as false.
        assertEquals("Session Time Out. Please Login Again", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("showTimeOut", true));
    }

    @Test
    public void onlineLoginOpensHomeAndSavesTheDevice() throws Exception {
        LoginActivity activity = login(null);
        submit(activity, PARENT, "1234", R.id.loginButton);
        // A successful login starts LaunchActivity, finishes the login screen and stores the
        // number, level, user name and online sending mode.
        assertEquals(LaunchActivity.class.getName(), started(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(LaunchActivity.loggedIn);
        assertEquals("Rahim Sub Admin", LaunchActivity.userInfo.get("name"));
        assertEquals(PARENT, prefs().getString("login_number", ""));
        assertEquals("2", prefs().getString("user_level", ""));
        assertEquals("Rahim Sub Admin", prefs().getString("userName", ""));
        assertEquals("online", prefs().getString("send_using", ""));
        // The device key reaches the server after the login, so it is waited for.
        waitFor(() -> DEVICE.equals(deviceKey(PARENT)), 10000);
    }

    @Test
    public void offlineLoginSendsBySmsAndDemoNeedsNoAccount() throws Exception {
        LoginActivity activity = login(null);
        // The offline button signs in without the online check and sets SMS mode.
        submit(activity, "01711000003", "1234", R.id.goOffline);
        assertEquals(LaunchActivity.class.getName(), started(activity).getComponent().getClassName());
        assertTrue(LaunchActivity.loggedIn);
        assertEquals("sms", prefs().getString("send_using", ""));

        LoginActivity demo = login(null);
        // Demo needs neither a number nor a password.
        demo.findViewById(R.id.goDemo).performClick();
        assertEquals(LaunchActivity.class.getName(), started(demo).getComponent().getClassName());
        assertEquals("demo", prefs().getString("send_using", ""));
    }

    @Test
    public void refusedLoginsSayWhy() throws Exception {
        LoginActivity activity = login(null);
        // An empty number or password is refused on the screen with a toast, and the form stays
        // enabled.
        for (String[] empty : new String[][]{{PARENT, ""}, {"", "1234"}}) {
            ShadowToast.reset();
            submit(activity, empty[0], empty[1], R.id.loginButton);
            assertEquals("Please Enter Number And Password Correctly", ShadowToast.getTextOfLatestToast());
            assertTrue(activity.findViewById(R.id.number).isEnabled());
        }

        // A saved password must be cleared once a wrong one is refused.
        prefs().edit().putString("login_password", "1234").commit();
        submit(activity, PARENT, "4321", R.id.loginButton);
        toast("Login Failed! Please Check The Password Again.");
        assertEquals("", prefs().getString("login_password", null));

        // An account bound to another device is refused: the number field is cleared and the
        // server's deviceKey is left as it was.
        submit(activity, "01711000008", "1234", R.id.loginButton);
        toast("Unable To Login! This Account Is Already Used In Another Device.");
        assertEquals("", ((EditText) activity.findViewById(R.id.number)).getText().toString());
        assertEquals("another-device-key", deviceKey("01711000008"));

        // An unknown number neither signs in nor starts anything.
        submit(activity, "01711000099", "1234", R.id.loginButton);
        toast("No User Found That Matches Entered Phone Number");
        assertFalse(LaunchActivity.loggedIn);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void languageToggleRecreatesTheScreenInThatLanguage() throws Exception {
        // Each pick returns the new screen, so the choices chain: English, then Bangla, then
        // English again.
        LoginActivity english = pick(login(null), 0);
        assertEquals("en", english.getString(R.string.locale));
        LoginActivity bangla = pick(english, 1);
        assertEquals("bn", bangla.getString(R.string.locale));
        assertEquals("en", pick(bangla, 0).getString(R.string.locale));
    }
}
