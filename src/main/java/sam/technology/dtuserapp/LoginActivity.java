/*
 * Shows a phone-number and password form, looks the number up in a remote JSON database over HTTP,
 * and checks the returned record's portalPass against the typed password. onCreate applies the
 * stored styling, binds views, then initScreen fills in the last saved number and reveals the form
 * after a short animation. The login and offline buttons both go through attemptLogin, which locks
 * the form and runs requestLogin on a worker thread; that hands the parsed record to
 * handleLoginResponse on the UI thread and then queues restoreLoginForm. On a match it saves
 * credentials and send mode to the "pref" preferences, patches this device's key and model onto
 * the record, and fills the static LaunchActivity.loggedIn and userInfo before opening
 * LaunchActivity.
 */
package sam.technology.dtuserapp;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.llollox.androidtoggleswitch.widgets.ToggleSwitch;

import app.ui.UiUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import dev.failsafe.Failsafe;
import dev.failsafe.okhttp.FailsafeCall;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.google.gson.Gson;

import sam.technology.easy.R;

/**
 * HardwareIds covers the ANDROID_ID reads used for the device lock, and ApplySharedPref covers the
 * synchronous commit calls.
 */
@SuppressLint({"ApplySharedPref", "HardwareIds"})
public class LoginActivity extends AppCompatActivity {
    private TextInputEditText numberInput, passwordInput;
    private MaterialButton loginButton;
    private ProgressBar loginProgress;
    // The "pref" file holds login_number, login_password, user_level, userName, send_using,
    // hasOffline and showTimeOut; it is assigned in bindViews, so initScreen must run after it.
    private SharedPreferences prefs;
    private LinearLayout interactionLayout, nonLoginLayout;
    private TextView offlineButton, divider;
    private LottieAnimationView loadingAnimation;

    /**
     * call it before super create
     */
    private void setup() {
        ActivityStyler.setAppColor(this, ActivityStyler.getAppColor(this));
        ActivityStyler.setThemeMode(this, ActivityStyler.getThemeMode(this));
        ActivityStyler.setLanguage(this, ActivityStyler.getLanguage(this));
    }

    private void bindViews() {
        ToggleSwitch languageToggle = findViewById(R.id.languageToggle);
        // English maps to toggle position 0 and any other stored language to position 1.
        languageToggle.setCheckedPosition(ActivityStyler.getLanguage(this).equals(Language.EN) ? 0 : 1);
        languageToggle.setOnChangeListener(this::onLanguageChanged);


        interactionLayout = findViewById(R.id.userInteractionLinear);
        nonLoginLayout = findViewById(R.id.nonLoginOptions);
        numberInput = findViewById(R.id.number);
        passwordInput = findViewById(R.id.password);
        loginButton = findViewById(R.id.loginButton);
        loginProgress = findViewById(R.id.loginProgress);
        offlineButton = findViewById(R.id.goOffline);
        divider = findViewById(R.id.divider);
        TextView demo = findViewById(R.id.goDemo);
        loadingAnimation = findViewById(R.id.loadingLottie);
        prefs = getSharedPreferences("pref", Activity.MODE_PRIVATE);

        // Both buttons share attemptLogin and are told apart only by their view tag, where
        // "offline" selects the SMS send mode.
        loginButton.setOnClickListener(this::attemptLogin);
        offlineButton.setOnClickListener(this::attemptLogin);
        demo.setOnClickListener(this::onDemoClicked);
    }

    private void initScreen() {
        ViewGroup root = findViewById(R.id.root);
        root.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        // hasOffline is rewritten from the string resource on every start, so the resource alone
        // decides whether the offline option shows.
        prefs.edit().putString("hasOffline", getString(R.string.hasOffline)).commit();
        // Pre-fills the number of the last successful login, or nothing on first use.
        numberInput.setText(prefs.getString("login_number", ""));
        if (prefs.getString("hasOffline", "").equals("false")) {
            offlineButton.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
        passwordInput.setOnEditorActionListener(this::onEditorAction);

        // One-shot timer: cancelling it inside run stops its background thread after the single
        // task.
        Timer timer = new Timer();
        TimerTask showUIElements = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(this::showUi);
                timer.cancel();
            }

            // Focus goes to the number field when no number is saved, otherwise straight to the
            // password.
            private void showUi() {
                loadingAnimation.setVisibility(View.GONE);
                interactionLayout.setVisibility(View.VISIBLE);
               (prefs.getString("login_number", "").equals("") ? numberInput : passwordInput).requestFocus();

            }
        };
        // The form stays hidden for 700 ms while the loading animation plays.
        timer.schedule(showUIElements, 700);
        LaunchActivity.loadConfigAsync(this,false,0);
        LaunchActivity.loadRemoteData(null);
        // The flag is cleared right after the toast, so a session time-out message shows only
        // once.
        if (prefs.getBoolean("showTimeOut", false)) {
            showToast("Session Time Out. Please Login Again");
            prefs.edit().putBoolean("showTimeOut", false).apply();
        }
    }

    // Position 0 picks English and 1 Bengali; any other position leaves the language unchanged,
    // though the activity is still recreated so setup reapplies whatever is stored.
    private void onLanguageChanged(int pos){
        Language language=null;
        if(pos==0){
            language=Language.EN;
            ActivityStyler.setLanguage(this,language);
        }else if(pos==1){
            language=Language.BN;
            ActivityStyler.setLanguage(this,language);
           }
        UiUtils.recreateActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setup();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        // bindViews must come before initScreen, which uses the views and prefs it assigns.
        bindViews();
        initScreen();
    }

    private void attemptLogin(View view) {
        // An empty number or password only shows a toast; the form is left unlocked and nothing is
        // sent.
        if (Objects.requireNonNull(numberInput.getText()).length() == 0 || Objects.requireNonNull(passwordInput.getText()).length() == 0) {
            UiUtils.showStyledToast(getApplicationContext(), "Please Enter Number And Password Correctly", Color.BLACK, 16, Color.WHITE, 10, UiUtils.ERROR_TYPE);
            return;
        }
        // The "offline" tag later becomes send_using "sms"; any other tag becomes "online".
        final boolean sendUsingOnline = !view.getTag().equals("offline");

        // The form is locked for the duration of the request; restoreLoginForm undoes each of
        // these steps.
        loginButton.setVisibility(View.GONE);
        loginProgress.setVisibility(View.VISIBLE);
        passwordInput.setEnabled(false);
        nonLoginLayout.setVisibility(View.GONE);
        numberInput.setEnabled(false);
        // Keyboard hiding is best effort, and any failure is ignored so the request still starts
        // on its worker thread.
        try {
            ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
        } catch (Exception ign) {
        }
        (new Thread(() -> requestLogin(sendUsingOnline))).start();
    }

    // The keyboard's Go action on the password field performs a silent click on the login button,
    // so it takes the same path as a tap; returning true consumes the action.
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_GO) {
            loginButton.setSoundEffectsEnabled(false);
            loginButton.performClick();
            loginButton.setSoundEffectsEnabled(true);
            return true;
        }
        return false;
    }

    private void requestLogin(boolean sendUsingOnline) {
        try {
            // The number is the record key, e.g. <number> gives <database
            // url>/usersList/<number>.json.
            final String url = getString(R.string.firebase_database_url) + "/usersList/" + numberInput.getText().toString() + ".json";
            Request request = new Request.Builder().url(url).get().build();
            // A blocking call, which is why this runs on a worker thread.
            Response response = new OkHttpClient().newCall(request).execute();
            if (response.isSuccessful()) {
                // the database answers null for a number it does not hold: the empty result below
                final JSONObject loginResult = new JSONObject(Objects.requireNonNull(response.body()).string().replaceFirst("^null$", "{}"));
                runOnUiThread(() -> handleLoginResponse(loginResult, sendUsingOnline, url));
            } else {
                // A non-success status closes the response and throws, so it shows the same error
                // toast as a network failure.
                response.close();
                throw new IOException("Connection Error!");
            }
        } catch (Exception e) {
            runOnUiThread(() -> showError(e));
        }
        // Posted after either outcome, so on the UI thread it runs after handleLoginResponse or
        // showError.
        runOnUiThread(this::restoreLoginForm);
    }

    private void handleLoginResponse(JSONObject loginResult, boolean usingOnline, String url) {
        try {
            // An empty object means no record for this number, so any saved password is cleared.
            if (loginResult.length() == 0) {
                LaunchActivity.loggedIn = false;
                prefs.edit().putString("login_password", "").apply();
                UiUtils.showStyledToast(getApplicationContext(), "No User Found That Matches Entered Phone Number", Color.rgb(229, 57, 53), 16, Color.WHITE, 10, UiUtils.ERROR_TYPE);
                numberInput.requestFocus();
                return;
            } else {
                // refuse the login when the account is bound to another device
                if (loginResult.has("deviceKey") && !loginResult.has("ignoreDeviceLock")) {
                    // An empty deviceKey means the account is not yet bound; otherwise it must
                    // equal this device's ANDROID_ID. Any ignoreDeviceLock key, whatever its
                    // value, skips the check.
                    if (!loginResult.getString("deviceKey").isEmpty()) {
                        if (!loginResult.getString("deviceKey").equals(Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID))) {
                            UiUtils.showStyledToast(getApplicationContext(), "Unable To Login! This Account Is Already Used In Another Device.\nIf You Lost Your Device, Please Contact Helpline.", Color.rgb(229, 57, 53), 16, Color.WHITE, 10, UiUtils.ERROR_TYPE);
                            this.numberInput.setText("");
                            this.passwordInput.setText("");
                            return;
                        }
                    }
                }
            }
            // A record without portalPass makes getString throw, which ends in the generic error
            // toast.
            if (loginResult.getString("portalPass").equals(passwordInput.getText().toString())) {
                LaunchActivity.loggedIn = true;
                prefs.edit().putString("login_number", numberInput.getText().toString()).apply();
                prefs.edit().putString("login_password", passwordInput.getText().toString()).apply();
                prefs.edit().putString("user_level", loginResult.getString("level")).apply();
                prefs.edit().putString("userName", loginResult.getString("name")).apply();
                // The button used decides the mode: the online button gives "online", the offline
                // one "sms".
                prefs.edit().putString("send_using", (usingOnline) ? "online" : "sms").apply();
                JSONObject deviceData = new JSONObject();

                try {
                    // Writing this device's key back onto the record binds the account, so the
                    // deviceKey check above refuses later logins from other devices.
                    deviceData.put("deviceKey", Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID));
                    deviceData.put("deviceName", Build.MODEL);

                    Request.Builder requestBuilder = new Request.Builder()
                            .url(url)
                            .patch(RequestBody.create(deviceData.toString(), MediaType.parse("application/json; charset=utf-8")));
                    // Sent asynchronously under LaunchActivity's retry policy; login continues
                    // without waiting for the result.
                    FailsafeCall.with(Failsafe.with(LaunchActivity.retryPolicy)).compose(new OkHttpClient().newCall(requestBuilder.build())).executeAsync();
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast("Something went wrong trying to save the device.");
                    return;
                }


                // Gson maps the record into an untyped map, so JSON numbers arrive as Double
                // values.
                LaunchActivity.userInfo = new Gson().fromJson(loginResult.toString(), HashMap.class);

                // Posting puts navigation after the restoreLoginForm call already queued by
                // requestLogin.
                new Handler().post(this::goToLaunchScreen);
            } else {
                // A wrong password clears any saved password and returns focus to the password
                // field.
                LaunchActivity.loggedIn = false;
                prefs.edit().putString("login_password", "").apply();
                UiUtils.showStyledToast(getApplicationContext(), "Login Failed! Please Check The Password Again.", Color.rgb(229, 57, 53), 16, Color.WHITE, 10, UiUtils.ERROR_TYPE);
                passwordInput.requestFocus();
            }
        } catch (Exception e) {
            showToast("An error occurred\n" + e);
        }
    }

    // Runs after every request, whether it succeeded, was refused or failed.
    private void restoreLoginForm() {
        loginButton.setVisibility(View.VISIBLE);
        loginProgress.setVisibility(View.GONE);
        nonLoginLayout.setVisibility(View.VISIBLE);
        passwordInput.setEnabled(true);
        numberInput.setEnabled(true);
    }

    private void showError(Exception e) {
        showToast("An error occurred\n" + e);
    }

    // Demo mode skips the server entirely: it marks send_using as "demo", clears the saved
    // password synchronously, then opens the launch screen 50 ms later without setting loggedIn.
    private void onDemoClicked(View view) {
        prefs.edit().putString("send_using", "demo").apply();
        prefs.edit().putString("login_password", "").commit();
        new Handler().postDelayed(this::goToDemoLaunchScreen, 50);
    }

    // finish removes the login screen from the back stack.
    private void goToLaunchScreen() {
        startActivity(new Intent(LoginActivity.this, LaunchActivity.class));
        finish();
    }

    private void goToDemoLaunchScreen() {
        startActivity(new Intent(LoginActivity.this, LaunchActivity.class));
        finish();
    }

    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }
}
