package sam.technology.dtuserapp;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;


import com.google.gson.Gson;

import io.socket.client.Socket;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowLooper;

import sam.technology.easy.R;

/**
 * Shared set-up of the job tests: a fresh stub server per test class, the host's part that Android
 * would do (the lifecycle-process provider), and the app's static state cleared between tests.
 */
public abstract class AppTestBase {
    public static final String DB = "http://localhost:8090";
    public static final String PARENT = "01711000002";
    protected static StubServer stub;
    protected LaunchActivity home;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = StubServer.start();
    }

    @AfterClass
    public static void stopStub() {
        stub.stop();
    }

    @Before
    public void resetApp() throws Exception {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "sam.technology.easy.lifecycle-process");
        LaunchActivity.userInfo = new HashMap<>();
        LaunchActivity.loggedIn = false;
        LaunchActivity.userNumber = "";
        LaunchActivity.socketConnected = false;
        LaunchActivity.prefs = prefs();
        Shadows.shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        waitFor(() -> !SamApplication.getPortalUrl().isEmpty(), 15000);
    }

    /** Activities that a test leaves open share the app's socket: drop their listeners so none reach later tests. */
    @After
    public void closeSocket() throws Exception {
        Field field = LaunchActivity.class.getDeclaredField("socketClient");
        field.setAccessible(true);
        Socket socket = (Socket) field.get(null);
        if (socket != null) {
            socket.off();
            socket.disconnect();
        }
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    /** Signs the user in as LoginActivity does after a matching password. */
    @SuppressWarnings("unchecked")
    protected static HashMap<String, Object> signIn(String number, String sendUsing) throws Exception {
        HashMap<String, Object> user = new Gson().fromJson(http("GET", "/usersList/" + number + ".json", null), HashMap.class);
        prefs().edit().putString("login_number", number).putString("login_password", (String) user.get("portalPass"))
                .putString("user_level", (String) user.get("level")).putString("userName", (String) user.get("name"))
                .putString("send_using", sendUsing).commit();
        LaunchActivity.loggedIn = true;
        LaunchActivity.userInfo = user;
        return user;
    }

    /** Signs in, starts the home screen and waits for its socket and the config it then loads. */
    protected void startHome(String sendUsing) throws Exception {
        signIn(PARENT, sendUsing);
        home = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        waitFor(() -> LaunchActivity.socketConnected && !prefs().getString("helpImgs", "").isEmpty(), 15000);
    }

    /** Taps the home grid's item with this label. */
    protected void openFromMenu(int label) throws Exception {
        GridView grid = home.findViewById(R.id.buttonsGrid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (home.getString(label).equals(((Map<?, ?>) grid.getAdapter().getItem(i)).get("name")))
                grid.performItemClick(null, i, i);
        settle(200);
    }

    /** Holds a screen's confirm button down until the condition holds, then lifts it. */
    protected static void hold(Activity screen, BooleanSupplier until) throws Exception {
        View button = screen.findViewById(R.id.confirm_button);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        waitFor(until, 15000);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        settle(100);
    }

    /** The phone's contacts, as the host's contacts provider gives them: rows of name and number. */
    protected static void phoneBook(Object[]... contacts) {
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(List.of(Phone.DISPLAY_NAME, Phone.NUMBER));
        cursor.setResults(contacts);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(Phone.CONTENT_URI, cursor);
    }

    /** Calls the stub server directly, to set up or read back its state. */
    protected static String http(String method, String path, String json) throws Exception {
        Request.Builder request = new Request.Builder().url(DB + path);
        request.method(method, json == null ? null : RequestBody.create(json, MediaType.parse("application/json")));
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return response.body().string();
        }
    }

    /** Lets the app's timers and background threads post their work, then runs it on the main looper. */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        } while (System.currentTimeMillis() < end);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            settle(50);
        }
    }
}
