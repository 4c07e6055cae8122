/*
 * Drives the app's home screen: it renders a grid menu, a profile header with a balance button, a
 * scrolling notice, an image banner and an optional remote-defined button, and routes taps to
 * activities or dialog fragments. Remote configuration is fetched on background threads, written
 * into SharedPreferences, and pushed back to the screen with runOnUiThread. A Socket.IO client
 * delivers server messages and reload signals; each server message is shown as a toast, appended
 * to a persisted JSON list, and then deleted on the server. Static fields hold the shared session
 * state (preferences, user number, login flag, message and video lists, HTTP client), and other
 * classes read them. That state is only valid after onCreate has run.
 */
package sam.technology.dtuserapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import app.ui.BalanceTransferDialog;
import app.ui.OfferDialogFragment;
import app.ui.RegistrationDialogFragment;
import app.ui.TransactionsDialogFragment;
import app.ui.UiUtils;
import app.ui.UserListDialogFragment;
import app.ui.VideoListDialog;
import app.ui.WebViewDialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.hdodenhof.circleimageview.CircleImageView;

import dev.failsafe.Failsafe;
import dev.failsafe.FailsafeExecutor;
import dev.failsafe.RetryPolicy;
import dev.failsafe.okhttp.FailsafeCall;

import io.socket.client.IO;
import io.socket.client.Socket;

import slider.SliderView;
import slides.ImageSlide;
import slides.Slide;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import sam.technology.easy.R;

/**
 * Home activity whose static members are also used as shared state and helpers by other screens.
 * The "send_using" preference selects the mode ("online", "sms" or "demo") that decides how
 * balance checks, notices, the receiver and the user level label behave.
 */
@SuppressLint({"SimpleDateFormat", "InflateParams"})
public class LaunchActivity extends AppCompatActivity {
    // Logged-in user's details; onMenuItemClick treats an empty map as not logged in for menu
    // items marked with "requireUser".
    public static HashMap<String, Object> userInfo = new HashMap<>();
    // In-memory copy of the persisted message list; loadMessages and saveMessage replace the whole
    // reference instead of mutating it.
    public static ArrayList<HashMap<String, Object>> messages = new ArrayList<>();
    // Video entries parsed from remote JSON by fetchYoutubeList; openVideos refuses to open the
    // list while it is empty.
    public static ArrayList<HashMap<String, Object>> youtubeList = new ArrayList<>();
    // Remote definition of the optional home button; it is shown only when both "label" and
    // "content" keys exist. Because it is static, the data survives activity recreation, and
    // onCreate can skip the download.
    public static HashMap<String, Object> dynamicButtonData = new HashMap<>();
    // Phone number of the current user, read from "login_number" in onCreate and forced to empty
    // in demo mode. An empty value disables socket message events, server message fetching and
    // balance checks.
    public static String userNumber = "";
    // Used only by acknowledgeMessage: it retries on IOException only, waits 6 seconds between
    // tries, and allows up to 10 retries (11 attempts), so a lost connection can delay a delete by
    // about a minute. HTTP error statuses are not exceptions and are not retried.
    public static final RetryPolicy<Response> retryPolicy = RetryPolicy.<Response>builder()
            .handle(IOException.class)
            .withDelay(Duration.ofSeconds(6))
            .withMaxRetries(10)
            .build();
    // Main "pref" preferences, assigned in onCreate; the static methods that read it (sendSms,
    // loadProfilePicture) fail with a NullPointerException if called before any LaunchActivity has
    // been created.
    public static SharedPreferences prefs;
    // Login flag; sendUserMessage and the user-only menu items require it to be true alongside a
    // non-empty userNumber.
    public static boolean loggedIn;
    private CardView bannerView;
    private TextView noticeMarquee;
    // Registered in setupMenu only in "sms" mode; onDestroy unregisters it inside a try block
    // because unregistering a receiver that was never registered throws.
    private final BroadcastReceiver smsReceiver = new SmsReceiver();
    private CircleImageView profileImage;
    private TextView userLevelText;
    private TextView userNameText;
    private TextView balanceButton;
    private GridView buttonsGrid;
    // Backing list for the grid adapter; each entry is a map with "name", "icon" (drawable id),
    // "class" (fully qualified class name) and optional marker keys.
    private final ArrayList<HashMap<String, Object>> menuItems = new ArrayList<>();
    // Separate "online_messages" preferences whose "messages" key holds the whole message history
    // as one JSON array string.
    private SharedPreferences onlineMessagePrefs;
    // Static, so reconnectSocket and sendUserMessage can reach it without an instance; each
    // onCreate overwrites it with a new client.
    private static Socket socketClient;
    // Shared client with 10 s connect/read and 30 s write timeouts; acknowledgeMessage uses it,
    // while most other requests here build their own default client.
    public static OkHttpClient httpClient = new OkHttpClient.Builder().
            connectTimeout(10, TimeUnit.SECONDS).
            readTimeout(10, TimeUnit.SECONDS).
            writeTimeout(30, TimeUnit.SECONDS).
            build();
    // Set and cleared by the socket connect and disconnect callbacks; sendUserMessage refuses to
    // send while it is false.
    public static boolean socketConnected = false;

    // Runs fetchConfig on a new thread; the delay is in milliseconds and is slept on that thread
    // before the requests start.
    public static void loadConfigAsync(Activity activity, boolean showNetError, int delay) {
        new Thread(() -> fetchConfig(activity, delay, showNetError)).start();
    }

    // The server event names include the project id string so that several projects can share one
    // socket server. On connect, onSocketConnect fetches pending messages and reloads config and
    // remote data; a URL that cannot be parsed is reported as a toast.
    private void initSocket() {
        try {
            socketClient = IO.socket(SamApplication.getPortalUrl());
            // The per-user message event is subscribed only when a number is known, e.g. project
            // "p" and number "017" listen on "message-p-SERVER-017".
            if (!userNumber.isEmpty())
                socketClient.on("message-" + getString(R.string.project_id) + "-" + "SERVER" + "-" + userNumber, this::onSocketMessage);
            // Any "reload-<project>-configs" event triggers a fresh config download, with the
            // network error toast enabled.
            socketClient.on("reload-" + getString(R.string.project_id) + "-" + "configs", this::onReloadConfig);
            socketClient.on("connect", this::onSocketConnect);
            socketClient.on("disconnect", LaunchActivity::onSocketDisconnect);
            socketClient.connect();
        } catch (Exception e) {
            e.printStackTrace();
            UiUtils.showToastOnMainThread(this, "Connection Error. " + e.getMessage());
        }
    }

    // Formats epoch milliseconds in the device time zone as an abbreviated month name, the day,
    // and 12-hour time with an AM/PM marker; a new SimpleDateFormat is created on each call
    // because that class is not thread-safe.
    public static String formatTime(long timestamp) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM d, h:mm a");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        return simpleDateFormat.format(calendar.getTime());
    }

    // Posts a local notification for remote config text, but only when the text differs from the
    // last one stored under "notification". The new text is stored before posting, so a failed
    // post is not repeated for the same text.
    private static void showNotification(Activity activity, String notificationText, SharedPreferences sharedPreferences) {
        if (sharedPreferences.getString("notification", "").equals(notificationText))
            return;
        // New Notification
        sharedPreferences.edit().putString("notification", notificationText).apply();
        // Notification manager
        final Context context = activity.getApplicationContext();
        // Anonymous subclass of the compat builder: the instance initializer fetches the
        // NotificationManager, and show() configures and posts in one expression.
        new NotificationCompat.Builder(context, "notification_id") {
            final NotificationManager notificationManager;

            {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }

            public void show() {
                // Android 8.0 and later drops notifications posted to a channel that does not
                // exist, so the channel is created first; creating it again with the same id is
                // harmless.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel("notification_id", "not_so_fcm_notification", NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                setContentText(notificationText);
                setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText));
                setSmallIcon(R.drawable.ic_chat_black);
                setPriority(NotificationCompat.PRIORITY_DEFAULT);
                // The fixed id 420 means each new notification replaces the previous one instead
                // of stacking.
                notificationManager.notify(420, build());
            }
        }.show();
    }

    // Looks up the views the rest of the activity uses and wires every click handler. It must run
    // after setContentView and before setupMenu, which writes into these fields.
    @SuppressLint("CutPasteId")
    private void bindViews() {
        // Views Binding
        bannerView = findViewById(R.id.slidingBannerLinear);
        // The three bottom navigation buttons are looked up inside the included bottom navigation
        // view, because the ids are resolved from that view.
        findViewById(R.id.bottomNavView).findViewById(R.id.inboxNavButton).setOnClickListener(this::openInbox);
        findViewById(R.id.bottomNavView).findViewById(R.id.settingsNavButton).setOnClickListener(this::openSettings);
        findViewById(R.id.bottomNavView).findViewById(R.id.historyNavButton).setOnClickListener(this::openHistory);
        profileImage = findViewById(R.id.profilePicture);
        userLevelText = findViewById(R.id.userLevel);
        userNameText = findViewById(R.id.userName);
        balanceButton = findViewById(R.id.balanceButton);
        noticeMarquee = findViewById(R.id.levelNoticeMarquee);
        buttonsGrid = findViewById(R.id.buttonsGrid);
        // The help, videos and about buttons reuse one layout that has "name" and "icon" children,
        // so each is labelled here.
        LinearLayout helpButton = findViewById(R.id.helpLineButton);
        ((TextView) helpButton.findViewById(R.id.name)).setText(R.string.help_line_label);
        ((ImageView) helpButton.findViewById(R.id.icon)).setImageResource(R.drawable.ic_customer_service);
        helpButton.setOnClickListener(this::openHelp);
        // Videos Button
        LinearLayout videosButton = findViewById(R.id.videosButton);
        ((TextView) videosButton.findViewById(R.id.name)).setText(R.string.videos);
        ((ImageView) videosButton.findViewById(R.id.icon)).setImageResource(R.drawable.ic_video);
        videosButton.setOnClickListener(this::openVideos);
        // Weblink Button
        LinearLayout aboutButton = findViewById(R.id.aboutUsButton);
        ((TextView) aboutButton.findViewById(R.id.name)).setText(R.string.about_us);
        ((ImageView) aboutButton.findViewById(R.id.icon)).setImageResource(R.drawable.ic_contact_us);
        aboutButton.setOnClickListener(this::openAbout);
        findViewById(R.id.addBalanceButton).setOnClickListener(this::openAddBalance);
        // Profile Picture Dialog
        ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this::onPictureResult);
        // The result launcher must be registered during creation, before the activity is started;
        // registering it later in a click handler throws, so it is made here and passed into the
        // dialog.
        profileImage.setOnClickListener(view -> showProfileDialog(resultLauncher, view));
        // Balance Button
        balanceButton.setOnClickListener(this::onBalanceClick);
        // ScrollDown Notice
        noticeMarquee.setSelected(true);
        noticeMarquee.setOnClickListener(this::toggleNoticeScroll);
        // GridView Menu
        buttonsGrid.setOnItemClickListener(this::onMenuItemClick);
    }

    // Builds the fixed menu, registers the SMS receiver when needed, fills the header from
    // preferences, and loads saved messages. The header text depends on the "send_using" mode.
    @SuppressLint("SetTextI18n")
    private void setupMenu() {
        // The activity is closed when no send mode is stored, or when SMS mode is chosen while
        // "hasOffline" is the string "false".
        if (prefs.getString("send_using", "").equals("") || (prefs.getString("hasOffline", "").equals("false") && prefs.getString("send_using", "").equals("sms"))) {
            UiUtils.showToastOnMainThread(getApplicationContext(), "How the fuck!!!");
            finishAffinity();
        }
        // Menu Items
        HashMap<String, Object> rechargeHashMap = new HashMap<>();
        rechargeHashMap.put("name", getString(R.string.recharge));
        rechargeHashMap.put("icon", R.drawable.ic_mobile_recharge);
        rechargeHashMap.put("class", MobileRechargeActivity.class.getName());
        menuItems.add(rechargeHashMap);
        HashMap<String, Object> banking = new HashMap<>();
        banking.put("name", getString(R.string.mbanking));
        banking.put("icon", R.drawable.ic_mobile_bank_transfer);
        banking.put("class", MobileBankingActivity.class.getName());
        menuItems.add(banking);
        HashMap<String, Object> bill = new HashMap<>();
        bill.put("name", getString(R.string.bill_pay));
        bill.put("icon", R.drawable.ic_electricity_bill_paid);
        bill.put("class", BillPayActivity.class.getName());
        menuItems.add(bill);
        HashMap<String, Object> offer = new HashMap<>();
        offer.put("name", getString(R.string.offers));
        offer.put("icon", R.drawable.ic_sale);
        offer.put("class", OfferDialogFragment.class.getName());
        // "isDialog" and "requireUser" are presence markers: the adapter checks containsKey, so
        // their Boolean value is never read.
        offer.put("isDialog", true);
        offer.put("requireUser", true);
        menuItems.add(offer);
        HashMap<String, Object> registration = new HashMap<>();
        registration.put("name", getString(R.string.register));
        registration.put("icon", R.drawable.ic_new_registration);
        registration.put("class", RegistrationDialogFragment.class.getName());
        registration.put("isDialog", true);
        registration.put("requireUser", true);
        menuItems.add(registration);
        HashMap<String, Object> transfer = new HashMap<>();
        transfer.put("name", getString(R.string.transfer));
        transfer.put("icon", R.drawable.ic_mobile_money_transfer);
        transfer.put("class", BalanceTransferDialog.class.getName());
        transfer.put("isDialog", true);
        transfer.put("requireUser", true);
        menuItems.add(transfer);
        HashMap<String, Object> statements = new HashMap<>();
        statements.put("name", getString(R.string.statements));
        statements.put("icon", R.drawable.ic_financial_statement);
        statements.put("class", TransactionsDialogFragment.class.getName());
        // Presence of "statement" makes onMenuItemClick pass the statement flag to
        // TransactionsDialogFragment.
        statements.put("statement", true);
        statements.put("isDialog", true);
        statements.put("requireUser", true);
        menuItems.add(statements);
        HashMap<String, Object> usersList = new HashMap<>();
        usersList.put("name", getString(R.string.users_list));
        usersList.put("icon", R.drawable.ic_downlink_hierarchy);
        usersList.put("class", UserListDialogFragment.class.getName());
        usersList.put("isDialog", true);
        usersList.put("requireUser", true);

        menuItems.add(usersList);
        // Set Menu Items
        buttonsGrid.setAdapter(new MenuAdapter(menuItems));
        // Receiver
        if (prefs.getString("send_using", "").equals("sms")) {
            // Balance replies arrive as SMS in this mode, so incoming messages are watched only
            // while this activity is alive.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
            registerReceiver(smsReceiver, intentFilter);
        }
        // Load profile
        if (prefs.getString("send_using", "").equals("demo")) {
            // Demo mode shows the app notice rendered from HTML, with newlines replaced by two
            // spaces so that the marquee stays on one line.
            userNameText.setText(getString(R.string.app_name));
            noticeMarquee.setText(Html.fromHtml(prefs.getString("app_notice", "")).toString().replace("\n", "  "));
        } else {
            userNameText.setText(prefs.getString("userName", getString(R.string.app_name)));
            noticeMarquee.setText(prefs.getString("user_notice", ""));
        }
        if (!prefs.getString("send_using", "").equals("demo")) {
            // Maps stored level codes "1" to "6" to display names; any other value shows "Demo"
            // when there is no user number, and otherwise hides the label.
            switch (prefs.getString("user_level", "")) {
                case "1":
                    userLevelText.setText("Parent");
                    break;
                case "2":
                    userLevelText.setText("Sub Admin");
                    break;
                case "3":
                    userLevelText.setText("House");
                    break;
                case "4":
                    userLevelText.setText("DGM");
                    break;
                case "5":
                    userLevelText.setText("Dealer");
                    break;
                case "6":
                    userLevelText.setText("Retailor");
                    break;
                default:
                    if (userNumber.isEmpty())
                        userLevelText.setText("Demo");
                    else userLevelText.setVisibility(View.GONE);
                    break;
            }
        } else userLevelText.setText("Demo");
        // Reading and parsing the message JSON is done off the main thread.
        new Thread(this::loadMessages).start();
    }

    // The caller must pass a LaunchActivity and call this on the UI thread; fetchConfig checks the
    // type before posting it.
    private static void updateNotice(Activity activity, SharedPreferences sharedPreferences) {
        ((LaunchActivity) activity).noticeMarquee.setText(sharedPreferences.getString("user_notice", ""));
    }

    // Downloads two JSON documents from the configured database URL and copies fields into three
    // preference files, then refreshes notice, banner and notification UI where the activity is a
    // LaunchActivity. Both requests must succeed. Any exception, including a failed status,
    // schedules another attempt with 1000 ms more delay (0, 1000, 2000, ...) without limit, and
    // only the first attempt can show the error toast.
    private static void fetchConfig(Activity activity, int delay, boolean showNetError) {
        SharedPreferences sharedPreferences;
        JSONObject jsonObject;
        try {
            sharedPreferences = activity.getSharedPreferences("pref", Context.MODE_PRIVATE);
            SharedPreferences mobileRechargeSharedPreferences = activity.getSharedPreferences("mobile_recharge_data", Context.MODE_PRIVATE);
            SharedPreferences agentSharedPreferences = activity.getSharedPreferences("agent_menu_data", Context.MODE_PRIVATE);
            // Blocking sleep; this method runs only on the worker thread started by
            // loadConfigAsync.
            Thread.sleep(delay);
            String urlPref = activity.getString(R.string.firebase_database_url) + "/config/config.json";
            String urlPref2 = activity.getString(R.string.firebase_database_url) + "/config/userapp.json";
            Request prefRequest = new Request.Builder().url(urlPref).get().build();
            Request prefRequest2 = new Request.Builder().url(urlPref2).get().build();
            // The two requests run one after the other; the second request starts only after the
            // first one finishes.
            Response prefResponse = new OkHttpClient().newCall(prefRequest).execute();
            Response prefResponse2 = new OkHttpClient().newCall(prefRequest2).execute();
            // A failure of either request is treated as a network error, so partial config is
            // never applied.
            if (prefResponse.isSuccessful() && prefResponse2.isSuccessful()) {
                String res = Objects.requireNonNull(prefResponse.body()).string();
                JSONObject config = new JSONObject(res);
                String res2 = Objects.requireNonNull(prefResponse2.body()).string();
                jsonObject = new JSONObject(res2);
                // Load Config
                if (config.length() != 0) {
                    // Load Data from config to sharedPreference
                    try {
                        // Each try block groups related keys, and getString throws on a missing
                        // key. A missing key therefore skips the rest of its group while earlier
                        // puts in that group are already saved; for example, a missing "blPower"
                        // keeps the new "gpPower" but leaves the others unchanged.
                        sharedPreferences.edit().putString("sms_number", config.getString("sms_number")).apply();
                        // The notice dialog is shown only when the text changed, comparing against
                        // the value saved before this overwrite.
                        boolean newNotice = !sharedPreferences.getString("app_notice", "").equals(config.getString("app_notice"));
                        sharedPreferences.edit().putString("app_notice", config.getString("app_notice")).apply();
                        if (activity instanceof LaunchActivity && newNotice)
                            activity.runOnUiThread(((LaunchActivity) activity)::showNoticeDialog);
                    } catch (Exception ignored) {
                    }
                    try {
                        // The inbox filter falls back to the SMS number, so replies from the SMS
                        // gateway pass the receiver's sender check by default.
                        sharedPreferences.edit().putString("inbox_filter", config.has("inbox_filter") ? config.getString("inbox_filter") : config.getString("sms_number")).apply();
                        sharedPreferences.edit().putString("helplineNumber", config.getString("helplineNumber")).apply();
                    } catch (Exception ignored) {
                    }
                    // Power Status
                    try {
                        mobileRechargeSharedPreferences.edit().putString("gpPower", config.getString("gpPower")).apply();
                        mobileRechargeSharedPreferences.edit().putString("blPower", config.getString("blPower")).apply();
                        mobileRechargeSharedPreferences.edit().putString("rbPower", config.getString("rbPower")).apply();
                        mobileRechargeSharedPreferences.edit().putString("atPower", config.getString("atPower")).apply();
                        mobileRechargeSharedPreferences.edit().putString("ttPower", config.getString("ttPower")).apply();
                    } catch (Exception ignored) {
                    }
                    // Problem Status
                    try {
                        mobileRechargeSharedPreferences.edit().putString("gpProblem", config.getString("gpProblem")).apply();
                        mobileRechargeSharedPreferences.edit().putString("blProblem", config.getString("blProblem")).apply();
                        mobileRechargeSharedPreferences.edit().putString("rbProblem", config.getString("rbProblem")).apply();
                        mobileRechargeSharedPreferences.edit().putString("atProblem", config.getString("atProblem")).apply();
                        mobileRechargeSharedPreferences.edit().putString("ttProblem", config.getString("ttProblem")).apply();
                    } catch (Exception ignored) {
                    }
                    // Notice
                    if (!sharedPreferences.getString("user_level", "").equals("")) {
                        try {
                            // The per-level notice key is "notice" plus the user level, e.g. level
                            // "5" reads "notice5"; users with no level get no notice.
                            sharedPreferences.edit().putString("user_notice", config.getString("notice" + sharedPreferences.getString("user_level", ""))).apply();
                            // Update the view, outside demo mode
                            if (!sharedPreferences.getString("send_using", "").equals("demo") && activity instanceof LaunchActivity) {
                                activity.runOnUiThread(() -> updateNotice(activity, sharedPreferences));
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    // Agent numbers
                    try {
                        agentSharedPreferences.edit().putString("bkash_agent", config.getString("bkash_agent")).apply();
                        agentSharedPreferences.edit().putString("rocket_agent", config.getString("rocket_agent")).apply();
                        agentSharedPreferences.edit().putString("nagad_agent", config.getString("nagad_agent")).apply();
                        agentSharedPreferences.edit().putString("upay_agent", config.getString("upay_agent")).apply();
                    } catch (Exception ignored) {
                    }
                    // Different values
                    try {
                        sharedPreferences.edit().putString("stockBal", config.getString("stockBal")).apply();
                        sharedPreferences.edit().putString("ftCharge", config.getString("ftCharge")).apply();
                        sharedPreferences.edit().putString("regCharge", config.getString("regCharge")).apply();
                    } catch (Exception ignored) {
                    }
                    // Banner
                    if (config.has("bannerData")) {
                        // Banner URLs and links are stored as comma-separated strings, which
                        // updateBanners splits by index.
                        sharedPreferences.edit().putString("bannerData", config.getString("bannerData")).apply();
                        if (config.has("bannerLinks"))
                            sharedPreferences.edit().putString("bannerLinks", config.getString("bannerLinks")).apply();
                        if (activity instanceof LaunchActivity) {
                            LaunchActivity launchActivity = (LaunchActivity) activity;
                            activity.runOnUiThread(launchActivity::updateBanners);
                        }
                    }
                }
                // Load Config
                if (jsonObject.length() == 0)
                    return;
            } else {
                // Closing both responses releases their connections before the retry path takes
                // over.
                prefResponse.close();
                prefResponse2.close();
                throw new IOException("Connection Error!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Only the first failure in a chain shows a toast, because the retry passes false for
            // showNetError.
            if (showNetError)
                UiUtils.showToastOnMainThread(activity, "Failed to load data. Aggressively retrying. Please check your internet.");
            loadConfigAsync(activity, false, delay + 1000);
            return;
        }
        try {
            // Service flags come from the second document; this block is reached only when that
            // document is non-empty.
            saveServiceFlag(jsonObject, "gpService", sharedPreferences);
            saveServiceFlag(jsonObject, "blService", sharedPreferences);
            saveServiceFlag(jsonObject, "rbService", sharedPreferences);
            saveServiceFlag(jsonObject, "atService", sharedPreferences);
            saveServiceFlag(jsonObject, "ttService", sharedPreferences);
            saveServiceFlag(jsonObject, "skService", sharedPreferences);
            saveServiceFlag(jsonObject, "bkService", sharedPreferences);
            saveServiceFlag(jsonObject, "ngService", sharedPreferences);
            saveServiceFlag(jsonObject, "rkService", sharedPreferences);
            // Notification
            if (jsonObject.has("notification")) {
                // The notification is only posted when the caller is the home activity, even
                // though the text comes from config.
                if (activity instanceof LaunchActivity) showNotification(activity, jsonObject.getString("notification"), sharedPreferences);
            }
            // These three keys share one try block, so a missing "whatsappNumber" also skips
            // "tgNumber" and "helpImgs".
            sharedPreferences.edit().putString("whatsappNumber", jsonObject.getString("whatsappNumber")).apply();
            sharedPreferences.edit().putString("tgNumber", jsonObject.getString("tgNumber")).apply();
            sharedPreferences.edit().putString("helpImgs", jsonObject.getString("helpImgs")).apply();
        } catch (Exception ignored) {
        }
    }

    private void openInbox(View view) {
        // Open Inbox Activity
        Intent intent = new Intent(this, InboxActivity.class);
        startActivity(intent);
    }

    private void openSettings(View view) {
        // Open Settings Activity
        Intent intent = new Intent(this, PreferencesActivity.class);
        startActivity(intent);
    }

    // The dialog's message view exists only after show, so this runs from an on-show listener; the
    // image is added to the message view's parent, below the message.
    private static void addImageToDialog(AlertDialog alertDialog, ImageView imageView, DialogInterface dialogInterface) {
        // add the image below the message
        ViewGroup dialogView = ((ViewGroup) alertDialog.findViewById(android.R.id.message).getParent());
        dialogView.addView(imageView);
    }

    // Title and message mirror the header's current name and level text, so they show whatever the
    // header displays at that moment, including "Demo".
    private void showProfileDialog(ActivityResultLauncher<Intent> resultLauncher, View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // set pop up dialog text
        builder.setTitle(userNameText.getText().toString());
        builder.setMessage(userLevelText.getText().toString());
        // set image
        ImageView imageView = new ImageView(this);
        loadProfilePicture(this, imageView);
        builder.setPositiveButton("Change Picture", (dialogInterface, i) -> onChangePicture(resultLauncher, dialogInterface, i));
        builder.setNegativeButton("Dismiss", null);
        builder.setNeutralButton("Reset", this::onResetPicture);
        AlertDialog alert = builder.create();
        // The image view cannot be inserted until the dialog's layout exists, hence the deferral
        // to the show listener.
        alert.setOnShowListener(dialogInterface -> addImageToDialog(alert, imageView, dialogInterface));
        // show alert dialog
        alert.show();
    }

    private void showNetworkError(Exception e) {
        UiUtils.showToastOnMainThread(this, "Internet connection error! " + e.getLocalizedMessage());
    }

    // Runs on a worker thread and reads the user's balance node as raw text, appending " BDT". A
    // blank userNumber would produce a path with an empty segment, which onBalanceClick rules out
    // before starting this.
    private void fetchBalance() {
        try {
            String urlPref = getString(R.string.firebase_database_url) + "/usersList/" + userNumber + "/balance.json";
            Request prefRequest = new Request.Builder().url(urlPref).get().build();
            Response prefResponse = new OkHttpClient().newCall(prefRequest).execute();
            if (prefResponse.isSuccessful()) {
                // The response body is used as-is, so a JSON string value keeps its quotes in the
                // displayed text.
                String res = Objects.requireNonNull(prefResponse.body()).string() + " BDT";
                // Views may only be touched on the UI thread
                runOnUiThread(() -> {
                    // The result is applied only if the button still says "requesting"; if the 15
                    // second timer has already reset it, a late reply is dropped.
                    if (balanceButton.getText().toString().equals(getString(R.string.requesting))) {
                        balanceButton.setText(res);
                        balanceButton.clearAnimation();
                    }
                });
            } else {
                prefResponse.close();
                throw new IOException("Connection Error!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(() -> showNetworkError(e));
        }
    }

    // The button acts as its own lock: any text other than the idle label means a request is in
    // flight or a result is showing, so taps are rejected.
    private void onBalanceClick(View view) {
        if (!balanceButton.getText().toString().equals(getString(R.string.tap_for_balance))) {
            UiUtils.showToastOnMainThread(getApplicationContext(), getString(R.string.too_fast_warning));
            return;
        }
        if (prefs.getString("send_using", "").equals("demo")) {
            UiUtils.showToastOnMainThread(getApplicationContext(), "Demo!!!");
            return;
        }
        // Demo mode is checked before the user number, so a demo user gets the demo toast rather
        // than the login prompt.
        if (userNumber.isEmpty()) {
            UiUtils.showToastOnMainThread(this, "Session timeout. Please login again!");
            return;
        }
        // Online mode reads the balance over HTTP; SMS mode sends the balance code, and
        // SmsReceiver later parses the reply.
        if (prefs.getString("send_using", "").equals("online")) {
            balanceButton.setText(R.string.requesting);
            startBlinkAnimation(balanceButton);
            new Thread(this::fetchBalance).start();
        } else if (prefs.getString("send_using", "").equals("sms")) {
            // Without SEND_SMS the permission prompt is shown and no timer is scheduled, so the
            // button stays idle.
            if (!UiUtils.hasPermission(this, Manifest.permission.SEND_SMS)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE}, 10);
                return;
            }
            balanceButton.setText(R.string.requesting);
            startBlinkAnimation(balanceButton);
            sendSms(this, SmsCodes.Balance_Code.getCode());
        }
        // After 15 seconds the button is reset to the idle label in every case, so a fetched
        // balance stays visible for the rest of that window at most; the toast appears only if no
        // reply arrived.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> {
                    if (balanceButton.getText().toString().equals(getString(R.string.requesting)))
                        UiUtils.showToastOnMainThread(getApplicationContext(), getString(R.string.balance_check_errr));
                    balanceButton.setText(getString(R.string.tap_for_balance));
                    balanceButton.clearAnimation();
                });
            }
        }, 15000);
    }

    // Uses the current line count as the toggle state: a one-line notice expands to full text with
    // no icon, and an expanded notice collapses to one line and shows the arrow icon.
    private void toggleNoticeScroll(View view) {
        Drawable icon = null;
        if (noticeMarquee.getLineCount() != 1)
            icon = ContextCompat.getDrawable(this, R.drawable.ic_round_navigate_next_24);
        noticeMarquee.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
        noticeMarquee.setSingleLine(noticeMarquee.getLineCount() != 1);
    }

    // Resolves the tapped entry's class by name, enforces the login rule for marked entries, then
    // starts an activity or shows the matching dialog fragment with its arguments.
    private void onMenuItemClick(AdapterView parent, View view, int position, long id) {
        String SHOW_STATEMENT = "statement";
        MenuAdapter adapter = (MenuAdapter) (buttonsGrid.getAdapter());
        HashMap<String, Object> data = adapter.getItem(position);
        try {
            // A class name that does not resolve ends in the ClassNotFoundException toast below
            // instead of a crash.
            Class<?> clazz = Class.forName(Objects.requireNonNull(data.get("class")).toString());
            // The login rule needs all three of the flag, a number and a non-empty userInfo; any
            // one missing blocks the item.
            if (adapter.requiresUser(position)) {
                if (!loggedIn || userNumber.isEmpty() || userInfo.isEmpty()) {
                    UiUtils.showToastOnMainThread(this, "User Login Required to access!");
                    return;
                }
            }
            if (!adapter.isDialogItem(position)) {
                // SINGLE_TOP reuses an activity already on top of the stack rather than stacking a
                // second copy.
                Intent intent = new Intent(this, clazz).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            } else {
                DialogFragment dialogFragment;
                Bundle bundle = new Bundle();
                // Dialog entries are matched by class; a dialog class not listed here makes the
                // tap do nothing.
                if (TransactionsDialogFragment.class.equals(clazz)) {
                    dialogFragment = new TransactionsDialogFragment();
                    bundle.putString("number", userNumber);
                    if (data.containsKey(SHOW_STATEMENT))
                        bundle.putBoolean(SHOW_STATEMENT, true);
                } else if (OfferDialogFragment.class.equals(clazz)) {
                    dialogFragment = new OfferDialogFragment();
                    bundle.putBoolean("home", true);
                } else if (RegistrationDialogFragment.class.equals(clazz))
                {
                    dialogFragment = new RegistrationDialogFragment();
                    bundle.putString("parent", userNumber);
                }
                else if (BalanceTransferDialog.class.equals(clazz))
                {
                    dialogFragment = new BalanceTransferDialog();
                    bundle.putString("parent", userNumber);
                }
                else if (UserListDialogFragment.class.equals(clazz))
                {
                    dialogFragment = new UserListDialogFragment();
                    bundle.putString("parent", userNumber);
                }
                else return;
                // The tag is empty, so repeated taps can stack several instances of the same
                // dialog.
                dialogFragment.setArguments(bundle);
                dialogFragment.show(getSupportFragmentManager(), "");
            }
        } catch (ClassNotFoundException e) {
            UiUtils.showToastOnMainThread(this, e.getMessage());
        }
    }

    // The bottom bar history button opens the full transaction list for the current number; demo
    // mode ignores the tap.
    private void openHistory(View view) {
        // Open Transactions
        if (prefs.getString("send_using", "").equals("demo")) return;
        TransactionsDialogFragment transactionsFragment = new TransactionsDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("number", userNumber);
        transactionsFragment.setArguments(bundle);
        transactionsFragment.show(getSupportFragmentManager(), "");
    }

    private void openHelp(View view) {
        // Open Help Activity
        startActivity(new Intent(this, HelpActivity.class));
    }

    // The list comes from a background download, so a tap before it completes only shows a toast.
    private void openVideos(View view) {
        if (youtubeList.isEmpty()) {
            UiUtils.showToastOnMainThread(getApplicationContext(), "Loading Data!! Please Try Again After Sometimes.");
            return;
        }
        DialogFragment dialogFragment = new VideoListDialog();
        dialogFragment.show(getSupportFragmentManager(), "");
    }

    private void openAbout(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://provider.example")));
    }

    // Shown with an empty tag, like the other dialogs here.
    private void openAddBalance(View view) {
        DialogFragment dialogFragment = new AddBalanceFragment();
        dialogFragment.show(getSupportFragmentManager(), "");
    }

    // Only RESULT_OK with data is handled; the chosen content URI is resolved to a file path and
    // stored, and then loadProfilePicture checks that the file exists.
    private void onPictureResult(ActivityResult activityResult) {
        String picturePath;
        if (activityResult.getResultCode() == Activity.RESULT_OK) {
            if (activityResult.getData() == null) return;
            Intent data = activityResult.getData();
            try {
                // Any failure while resolving or loading the path is reported as one generic
                // toast.
                picturePath = FileHelper.getPath(getApplicationContext(), data.getData());
                prefs.edit().putString("profilePicture", picturePath).apply();
                loadProfilePicture(this, profileImage);
            } catch (Exception e) {
                UiUtils.showToastOnMainThread(getApplicationContext(), "Something Went Wrong! Please Try Again");
            }
        }
    }

    // The permission request does not wait for the user's answer; the picker is launched at once
    // either way.
    private void onChangePicture(ActivityResultLauncher<Intent> resultLauncher, DialogInterface dialogInterface, int i) {
        if (!UiUtils.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE))
            UiUtils.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
        resultLauncher.launch(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra(Intent.EXTRA_LOCAL_ONLY, true));
    }

    // An empty stored path makes loadProfilePicture fall back to the default icon.
    private void onResetPicture(DialogInterface dialogInterface, int i) {
        prefs.edit().putString("profilePicture", "").apply();
        loadProfilePicture(this, profileImage);
    }

    // Loads the saved message history into the static list on a worker thread; demo mode and an
    // empty store leave the list unchanged.
    private void loadMessages() {
        if (prefs.getString("send_using", "").equals("demo")) return;
        if (onlineMessagePrefs.getString("messages", "").isEmpty()) return;
        messages = new Gson().fromJson(onlineMessagePrefs.getString("messages", ""), new TypeToken<ArrayList<HashMap<String, Object>>>() {
        }.getType());
    }

    // Replaces youtubeList with the parsed download; on failure the previous list is kept and only
    // a stack trace is printed.
    private static void fetchYoutubeList() {
        OkHttpClient httpClient = new OkHttpClient();
        Request httpRequest = new Request.Builder().url("https://provider.example/raw/youtube_list_data.json").build();
        try {
            Response httpResponse = httpClient.newCall(httpRequest).execute();
            Gson gson = new Gson();
            youtubeList = gson.fromJson(Objects.requireNonNull(httpResponse.body()).string(), new TypeToken<ArrayList<HashMap<String, Object>>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Downloads the dynamic button definition, stores it statically, and asks the activity to
    // render it only when both "label" and "content" are present. A null activity just fills the
    // cache.
    private static void fetchDynamicButton(LaunchActivity activity) {
        OkHttpClient httpClient = new OkHttpClient();
        Request httpRequest = new Request.Builder().url("https://provider.example/raw/dt_dynamic_button/data.json").build();
        try {
            Response httpResponse = httpClient.newCall(httpRequest).execute();
            Gson gson = new Gson();
            dynamicButtonData = gson.fromJson(Objects.requireNonNull(httpResponse.body()).string(), new TypeToken<HashMap<String, Object>>() {
            }.getType());
            // The data is already cached at this point, so a later onCreate can use it without
            // downloading again.
            if (activity == null) return;
            if (!dynamicButtonData.containsKey("label") || !dynamicButtonData.containsKey("content")) return;
            activity.showDynamicButton();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showChatToast(String message) {
        UiUtils.showIconToast(
                getApplicationContext(),
                message,
                Color.BLACK,
                14,
                Color.WHITE,
                22,
                UiUtils.SUCCESS_TYPE,
                R.drawable.ic_chat_black);
    }

    // Appends one message record to the persisted list and republishes it as the static list.
    // Called from worker threads started by showServerMessage.
    private void saveMessage(long timestamp, String body, String address) {
        // Save SMS to Shared Preferences
        HashMap<String, Object> messageMap = new HashMap<>();
        // Add date
        messageMap.put("message_date", formatTime(timestamp));
        // Add body and address
        messageMap.put("message_body", body);
        messageMap.put("message_address", address);
        // Save in the shared preferences, one message at a time
        synchronized (LaunchActivity.class) {
            // Read-modify-write of one JSON string; the class lock keeps two concurrent saves from
            // reading the same old list, which would lose one message.
            ArrayList<HashMap<String, Object>> saved = !onlineMessagePrefs.getString("messages", "").isEmpty() ? new Gson().fromJson(onlineMessagePrefs.getString("messages", ""), new TypeToken<ArrayList<HashMap<String, Object>>>() {
            }.getType()) : new ArrayList<>();
            saved.add(messageMap);
            // commit writes synchronously, which is acceptable on this worker thread and makes the
            // write finish before the lock is released.
            onlineMessagePrefs.edit().putString("messages", new Gson().toJson(saved)).commit();
            messages = saved;
        }
    }

    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    // Opens the slide's stored link with any app that can view it; the Open Link button is only
    // added when the bundle has a link.
    private void openDialogLink(Slide slide, DialogInterface dialogInterface, int whichButton) {
        Intent browserIntent = new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(slide.getBundle().getString("link")));
        startActivity(browserIntent);
    }

    private static void addBannerDialogImage(AlertDialog alertDialog, ImageView imageView, DialogInterface dialogInterface) {
        // add the image below the message
        ViewGroup dialogView = ((ViewGroup) alertDialog.findViewById(android.R.id.message).getParent());
        dialogView.addView(imageView);
    }

    // Shows the tapped banner image full size in a dialog, and adds an Open Link button only if
    // that slide has a link.
    private void showBannerDialog(Slide slide) {
        ImageView imageView = new ImageView(this);
        // Banner link
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("");
        // Concatenating "" turns a missing url into the text "null" instead of passing null to
        // Uri.parse.
        Glide.with(this).load(Uri.parse(slide.getBundle().getString("url") + "")).into(imageView);
        // Buttons
        builder.setPositiveButton("Dismiss", LaunchActivity::dismissDialog);
        if (slide.getBundle().containsKey("link")) builder.setNeutralButton("Open Link", (dialogInterface, which) -> openDialogLink(slide, dialogInterface, which));
        AlertDialog dialog = builder.create();
        // As in the profile dialog, the image is inserted once the dialog's views exist.
        dialog.setOnShowListener(dialogInterface -> addBannerDialogImage(dialog, imageView, dialogInterface));
        dialog.show();
    }

    private void openDynamicButtonLink(View view) {
        DialogFragment dialogFragment = new WebViewDialogFragment();
        dialogFragment.show(getSupportFragmentManager(), "");
    }

    // Renders the remote button on the UI thread: the label key depends on the locale resource,
    // and the icon and the themed background image are loaded with listeners that show or hide
    // their views. Any exception hides the whole button.
    private void updateDynamicButton() {
        LinearLayout layout = findViewById(R.id.dynamicButton);
        try {
            // A missing or empty label hides the button; the English locale reads "label" and any
            // other locale reads "label-bn".
            if (dynamicButtonData.get("label") == null || String.valueOf(dynamicButtonData.get("label")).isEmpty())
                layout.setVisibility(View.GONE);
            else
                ((TextView) layout.findViewById(R.id.name)).setText(Objects.requireNonNull(dynamicButtonData.get(getString(R.string.locale).equals("en") ? "label" : "label-bn")).toString());
            layout.setOnClickListener(this::openDynamicButtonLink);
            // The button becomes visible only after its icon loads, and a failed icon load hides
            // it again.
            if (dynamicButtonData.get("icon") == null || String.valueOf(dynamicButtonData.get("icon")).isEmpty())
                layout.setVisibility(View.GONE);
            else
                Glide.with(this).load(Uri.parse(Objects.requireNonNull(dynamicButtonData.get("icon")).toString())).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        layout.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        layout.setVisibility(View.VISIBLE);
                        return false;
                    }
                }).into(((ImageView) layout.findViewById(R.id.icon)));
            ImageView backgroundImageView = findViewById(R.id.dynamicBackgroundImage);
            // Because && binds tighter than ||, this reads as: light mode with a non-empty
            // "home-background", or any other mode with a non-empty "home-background-dark".
            if (getString(R.string.mode).equals("light") && dynamicButtonData.containsKey("home-background") && !String.valueOf(dynamicButtonData.get("home-background")).isEmpty() || !getString(R.string.mode).equals("light") && dynamicButtonData.containsKey("home-background-dark") && !String.valueOf(dynamicButtonData.get("home-background-dark")).isEmpty())
                Glide.with(this).load(Uri.parse(Objects.requireNonNull(dynamicButtonData.get(getString(R.string.mode).equals("light") ? "home-background" : "home-background-dark")).toString())).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        backgroundImageView.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        backgroundImageView.setVisibility(View.VISIBLE);
                        return false;
                    }
                }).into(backgroundImageView);
        } catch (Exception e) {
            // Hides only the button; the background image keeps whatever visibility it had.
            layout.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    private static void dismissNotice(AlertDialog dialog, View v) {
        dialog.dismiss();
    }

    // Handles one socket payload on the UI thread. Payloads without "_id" or with a type other
    // than "SERVER" are ignored; valid ones are shown, saved and acknowledged.
    private void handleServerMessage(Object[] args) {
        try {
            JSONObject object = new JSONObject(args[0].toString());
            if (!object.has("_id")) return;
            if (!object.getString("type").equals("SERVER")) return;
            // Handle Created Time
            long createdTime = System.currentTimeMillis();
            // org.json may give the timestamp as a Long or a Double; a value of any other type
            // leaves the receive time in place.
            if (Objects.requireNonNull(object.get("timestamp")) instanceof Double)
                createdTime = (long) ((double) Objects.requireNonNull(object.get("timestamp")));
            else if (Objects.requireNonNull(object.get("timestamp")) instanceof Long)
                createdTime = (long) Objects.requireNonNull(object.get("timestamp"));
            showServerMessage("Server Online Message", object.getString("body"), createdTime);
            // The acknowledgement deletes the message on the server, so it is not returned again
            // by fetchServerMessages.
            acknowledgeMessage(object.getString("_id"));
        } catch (JSONException e) {
            e.printStackTrace();
            UiUtils.showToastOnMainThread(this, "Error receiving message. " + e.getLocalizedMessage());
        }
    }

    // Socket.IO invokes listeners on its own thread, so the payload is handed to the UI thread.
    private void onSocketMessage(Object[] args) {
        runOnUiThread(() -> handleServerMessage(args));
    }

    private void onReloadConfig(Object[] args) {
        loadConfigAsync(this, true, 0);
    }

    // Each connect or reconnect refreshes pending messages, config and remote data, so anything
    // missed while offline is fetched again.
    private void onSocketConnect(Object[] args) {
        socketConnected = true;
        fetchServerMessages();
        loadConfigAsync(this, true, 0);
        loadRemoteData(this);
    }

    private static void onSocketDisconnect(Object[] args) {
        socketConnected = false;
    }

    // Shows the stored picture when the path is set and the file exists, otherwise the default
    // icon. Requires prefs to be initialised.
    public static void loadProfilePicture(Context context, ImageView profileImage) {
        if (!prefs.getString("profilePicture", "").isEmpty() && new File(prefs.getString("profilePicture", "")).exists()) {
            profileImage.setImageURI(Uri.fromFile(new File(prefs.getString("profilePicture", ""))));
            // Glide then reloads the same file with a placeholder, replacing the direct URI set
            // above.
            Glide.with(context).load(new File(prefs.getString("profilePicture", ""))).placeholder(ContextCompat.getDrawable(context, R.drawable.ic_user_profile)).into(profileImage);
            profileImage.invalidate();
        } else profileImage.setImageResource(R.drawable.ic_user_profile);
    }

    // Starts the video list and dynamic button downloads on two separate threads, so they can
    // finish in either order.
    public static void loadRemoteData(LaunchActivity activity) {
        new Thread(LaunchActivity::fetchYoutubeList).start();
        new Thread(() -> fetchDynamicButton(activity)).start();
    }

    // Pulls messages that were queued while the socket was disconnected: GET <portal>/<project
    // id>/messageManager/SERVER with target set to the user number. The call runs asynchronously
    // and its callback runs off the UI thread.
    private void fetchServerMessages() {
        if (userNumber.isEmpty()) return;
        HttpUrl baseUrl = HttpUrl.parse(SamApplication.getPortalUrl());
        HttpUrl.Builder query = Objects.requireNonNull(baseUrl).newBuilder();
        query.addPathSegment(getString(R.string.project_id));
        query.addPathSegment("messageManager");
        query.addPathSegment("SERVER");
        query.addQueryParameter("target", userNumber);
        Request.Builder requestBuilder = new Request.Builder().url(query.build()).get();
        OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(requestBuilder.build());
        // This local list is separate from the static messages field; each record passes through
        // showServerMessage, which saves it.
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (!response.isSuccessful()) {
                    UiUtils.showToastOnMainThread(LaunchActivity.this, "Failure loading messages. Error: " + response.message());
                }
                try {
                    String json = Objects.requireNonNull(response.body()).string();
                    ArrayList<HashMap<String, Object>> messages = new Gson().fromJson(json, new TypeToken<ArrayList<HashMap<String, Object>>>() {
                    }.getType());
                    for (HashMap<String, Object> message : messages) {
                        String id = Objects.requireNonNull(message.get("_id")).toString();
                        // Handle Created Time
                        long createdTime = System.currentTimeMillis();
                        if (Objects.requireNonNull(message.get("timestamp")) instanceof Double)
                            createdTime = (long) ((double) Objects.requireNonNull(message.get("timestamp")));
                        else if (Objects.requireNonNull(message.get("timestamp")) instanceof Long)
                            createdTime = (long) Objects.requireNonNull(message.get("timestamp"));
                        // Records are shown and acknowledged only if they are SERVER messages
                        // addressed to this user. Others are left on the server, and their
                        // timestamps are parsed anyway.
                        if ("SERVER".equals(message.get("type")) && userNumber.equals(message.get("target"))) {
                            showServerMessage("Server Online Message", Objects.requireNonNull(message.get("body")).toString(), createdTime);
                            // Deleting after showing means a message is lost from the server even
                            // if the local save later fails.
                            acknowledgeMessage(id);
                        }
                    }
                } catch (Exception e) {
                    UiUtils.showToastOnMainThread(LaunchActivity.this, "Failure loading messages. Error: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                UiUtils.showToastOnMainThread(LaunchActivity.this, "Failure loading messages. Error: " + e.getLocalizedMessage());
            }
        });
    }

    // Normalises a service flag to "true" or "false": a missing key counts as enabled, and
    // Boolean.valueOf accepts only a case-insensitive "true", so "TRUE" becomes "true" while "yes"
    // or "1" become "false".
    private static void saveServiceFlag(JSONObject jsonObject, String service, SharedPreferences configPreferences) {
        try {
            if (jsonObject.has(service))
                configPreferences.edit().putString(service, String.valueOf(Boolean.valueOf(jsonObject.getString(service))).toLowerCase()).apply();
            else configPreferences.edit().putString(service, "true").apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Connects again if either the client or the flag says it is disconnected; before initSocket
    // has run there is no client, and the call does nothing.
    private static void reconnectSocket() {
        if (socketClient == null) return;
        if (!socketClient.connected() || !socketConnected) socketClient.connect();
    }

    // Posts a USER message to the portal and returns whether the server answered with a success
    // status. It returns false when not logged in, when the socket is down (after a toast and a
    // reconnect attempt), or on an I/O error. execute is synchronous, so callers must not be on
    // the main thread.
    public static boolean sendUserMessage(String messageBody, HashMap<String, Object> extra) {
        if (loggedIn && !userNumber.equals("")) {
            if (!socketConnected) {
                UiUtils.showToastOnMainThread(SamApplication.getAppContext(), "No internet connection! Please try again.");
                reconnectSocket();
                return false;
            }
            // A UUID string has 32 hex digits once the hyphens are removed; dropping the first 8
            // leaves a 24-character id.
            String id = UUID.randomUUID().toString().replace("-", "").substring(8);
            HashMap<String, Object> message = new HashMap<>();
            message.put("_id", id);
            message.put("target", userNumber);
            message.put("body", messageBody.trim());
            message.put("timestamp", System.currentTimeMillis());
            message.put("type", "USER");
            // Extra entries are added last, so they replace default fields with the same key,
            // including "_id" or "type".
            if (extra != null) message.putAll(extra);
            // Send message
            OkHttpClient newClient = new OkHttpClient.Builder()
                    .connectTimeout(1, TimeUnit.SECONDS)
                    .readTimeout(1, TimeUnit.SECONDS)
                    .build();
            // The 1 second connect and read timeouts make a slow server count as a failure rather
            // than blocking the caller.
            Request.Builder request = new Request.Builder()
                    .url(SamApplication.getPortalUrl() + SamApplication.getAppContext().getString(R.string.project_id) + "/messageManager")
                    .post(RequestBody.create(new Gson().toJson(message), MediaType.parse("application/json")));
            try {
                // Execute the request
                Call call = newClient.newCall(request.build());
                // The status is read after close; the code is stored on the Response object, so
                // close does not change it.
                Response response = call.execute();
                response.close();
                // Return true on success
                return response.isSuccessful();
            } catch (IOException e) {
                e.printStackTrace();
                // Return false on failure
                return false;
            }
        }
        return false;
    }

    // Deletes one message from the portal at <portal>/<project id>/messageManager/<id> without
    // blocking; failures from I/O errors are retried by the shared retryPolicy, and the result is
    // not observed.
    private static void acknowledgeMessage(String messageId) {
        FailsafeExecutor<Response> executor = Failsafe.with(retryPolicy);
        HttpUrl baseUrl = HttpUrl.parse(SamApplication.getPortalUrl());
        HttpUrl.Builder query = Objects.requireNonNull(baseUrl).newBuilder();
        query.addPathSegment(SamApplication.getAppContext().getString(R.string.project_id));
        query.addPathSegment("messageManager");
        query.addPathSegment(messageId);
        Request httpRequest = new Request.Builder()
                .url(query.build())
                .delete()
                .build();
        FailsafeCall.with(executor)
                .compose(httpClient.newCall(httpRequest))
                .executeAsync();
    }

    // Returns false and asks for permission when SEND_SMS is missing; otherwise sends one SMS to
    // the configured "sms_number". The caller's own "requesting" state is not reset on a false
    // return.
    public static boolean sendSms(Activity activity, String message) {
        if (!UiUtils.hasPermission(activity, Manifest.permission.SEND_SMS)) {
            UiUtils.requestPermissions(activity, new String[]{Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS}, 0);
            return false;
        }
        // The length limit is checked before trimming, so surrounding spaces count toward the 100
        // characters; empty text and a missing target number are rejected silently.
        if (message.length() > 100 || message.isEmpty()) return false;
        if (prefs.getString("sms_number", "").isEmpty()) return false;
        SmsManager smsManager = SmsManager.getDefault();
        // No sent or delivery intents are supplied, so success here means only that the message
        // was handed to the SMS service.
        smsManager.sendTextMessage(prefs.getString("sms_number", ""), null, message.trim(), null, null);
        return true;
    }

    // Safe to call from the background download thread because the rendering is posted to the UI
    // thread.
    private void showDynamicButton() {
        this.runOnUiThread(this::updateDynamicButton);
    }

    // Fades the view from invisible to opaque over 300 ms and back, forever, so one full blink
    // takes 600 ms; callers stop it with clearAnimation.
    public static void startBlinkAnimation(TextView view) {
        // Endless fade in / fade out
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(300);
        animation.setStartOffset(20);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        view.startAnimation(animation);
    }

    // Inner class so it can reach the balance button and preferences; it parses balance replies
    // while a check is pending and shows other SMS from allowed senders as toasts.
    public class SmsReceiver extends BroadcastReceiver {
        private void showSmsToast(String message) {
            UiUtils.showIconToast(
                    getApplicationContext(),
                    message,
                    Color.BLACK,
                    14,
                    Color.WHITE,
                    22,
                    UiUtils.SUCCESS_TYPE,
                    R.drawable.ic_chat_black);
        }

        /**
         * Receivers registered with registerReceiver run on the main thread by default, so the
         * button can be updated here directly.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the SMS message.
            Bundle bundle = intent.getExtras();
            SmsMessage[] msgs;
            StringBuilder strMessage = new StringBuilder();
            if (bundle == null) return;
            // A long SMS arrives as several PDUs; their bodies are joined in order into one text.
            Object[] pdus = (Object[]) bundle.get("pdus");

            byte[][] pduObjs;
            if (pdus != null) {
                pduObjs = new byte[pdus.length][];
                for (int i = 0; i < pdus.length; i++) {
                    pduObjs[i] = (byte[]) pdus[i];
                }
                msgs = new SmsMessage[pduObjs.length];

                for (int i = 0; i < msgs.length; i++) {
                    msgs[i] = SmsMessage.createFromPdu(pduObjs[i]);
                    strMessage.append(msgs[i].getDisplayMessageBody());
                }
            } else return;
            // Retrieve the originating address.
            String senderNum;
            SmsMessage currentMessage;
            // The sender is taken from the first PDU; all parts of one message share it.
            currentMessage = SmsMessage.createFromPdu(pduObjs[0]);
            senderNum = currentMessage.getOriginatingAddress();
            // Exact match against the comma-split filter, so "a,b" allows "a" and "b", but "a, b"
            // only allows "a" and " b".
            if (!Arrays.asList(prefs.getString("inbox_filter", "").split(",")).contains(senderNum)) return;
            String response = strMessage.toString();
            // A reply is treated as a balance only while a check is pending; the first text
            // between the start and end codes becomes the button label, e.g. "...Balance 250.00
            // Tk..." with those codes around "250.00" shows "250.00 BDT".
            if (balanceButton.getText().toString().equals(getString(R.string.requesting))) {
                Pattern pattern = Pattern.compile(SmsCodes.Balance_Message_Start.getCode() + "(.*?)" + SmsCodes.Balance_Message_End.getCode());
                Matcher matcher = pattern.matcher(response);
                if (matcher.find()) {
                    balanceButton.setText(Objects.requireNonNull(matcher.group(1)).concat(" BDT"));
                    balanceButton.clearAnimation();
                    return;
                }
            }
            // Non-balance messages from allowed senders, and balance replies that do not match,
            // are shown as a chat-style toast.
            runOnUiThread(() -> showSmsToast(response));
        }
    }

    // Adapter over the menu item maps; the marker helpers index the same list as getItem, so
    // positions must come from this adapter.
    public class MenuAdapter extends BaseAdapter {
        ArrayList<HashMap<String, Object>> menuItems;

        public MenuAdapter(ArrayList<HashMap<String, Object>> menuItems) {
            this.menuItems = menuItems;
        }

        @Override
        public int getCount() {
            return menuItems.size();
        }

        @Override
        public HashMap<String, Object> getItem(int pos) {
            return menuItems.get(pos);
        }

        /**
         * Only the key's presence matters, as set up in setupMenu.
         */
        public boolean isDialogItem(int pos) {
            return menuItems.get(pos).containsKey("isDialog");
        }

        public boolean requiresUser(int pos) {
            return menuItems.get(pos).containsKey("requireUser");
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        @SuppressLint("InflateParams")
        public View getView(int position, View view, ViewGroup viewGroup) {
            LayoutInflater inflater = getLayoutInflater();
            // Recycled cells are reused, and both the label and the icon are reset on each bind so
            // a reused cell never keeps old content.
            if (view == null) {
                view = inflater.inflate(R.layout.launch_menu_view_v4, viewGroup, false);
            }
            ImageView icon = view.findViewById(R.id.icon);
            TextView name = view.findViewById(R.id.name);
            name.setText(Objects.requireNonNull(menuItems.get(position).get("name")).toString());
            // "icon" holds a drawable resource id, which Glide loads from the app's resources.
            Glide.with(getApplicationContext()).load(menuItems.get(position).get("icon")).into(icon);
            return view;
        }
    }

    // Shows the HTML app notice in a non-cancelable, transparent dialog, so only the dismiss
    // button closes it. Called at startup and when fetchConfig sees a changed notice.
    public void showNoticeDialog() {
        if (prefs.getString("app_notice", "").isEmpty()) return;
        try {
            AlertDialog noticeDialog = new AlertDialog.Builder(this).create();
            // setting custom layout to dialog
            noticeDialog.setCancelable(false);
            // Transparency is applied before the custom view is attached.
            UiUtils.makeDialogTransparent(noticeDialog);
            View dialogView = getLayoutInflater().inflate(R.layout.notice, null);
            dialogView.findViewById(R.id.dismissButton).setOnClickListener(view -> dismissNotice(noticeDialog, view));
            TextView content = dialogView.findViewById(R.id.content);
            content.setText(Html.fromHtml(prefs.getString("app_notice", "")));
            // LinkMovementMethod makes links in the rendered HTML clickable.
            content.setMovementMethod(LinkMovementMethod.getInstance());
            noticeDialog.setView(dialogView);
            noticeDialog.show();
        } catch (Exception e) {
            UiUtils.showToastOnMainThread(getApplicationContext(), e.toString());
        }
    }

    // Theme, colour and language are applied before super.onCreate and setContentView so that the
    // inflated layout uses them. The steps then run in dependency order: prefs and userNumber
    // first, then views, menu and header, then cached or downloaded remote data, and the socket
    // last.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set Theme
        ActivityStyler.setAppColor(this, ActivityStyler.getAppColor(this));
        ActivityStyler.setThemeMode(this, ActivityStyler.getThemeMode(this));
        ActivityStyler.setLanguage(this, ActivityStyler.getLanguage(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launch_v4);
        // Declare global shared preference
        prefs = getSharedPreferences("pref", Context.MODE_PRIVATE);
        onlineMessagePrefs = getSharedPreferences("online_messages", Context.MODE_PRIVATE);
        // userNumber must be set before setupMenu and initSocket, which use it for the level label
        // and the socket event name.
        userNumber = prefs.getString("login_number", "");
        if (prefs.getString("send_using", "").equals("demo")) userNumber = "";
        // Bind Views
        bindViews();
        setupMenu();
        showNoticeDialog();
        updateBanners();
        loadProfilePicture(this, profileImage);
        // Reuses dynamic button data cached from an earlier launch of this activity; otherwise
        // downloads it together with the video list.
        if (dynamicButtonData.containsKey("label") && dynamicButtonData.containsKey("content"))
            showDynamicButton();
        else loadRemoteData(this);
        initSocket();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The socket may be null if initSocket failed, which the catch absorbs.
            socketClient.disconnect();
            socketClient.close();
        } catch (Exception ignored) {
        }
        try {
            // Throws when the receiver was never registered outside SMS mode; the exception is
            // ignored.
            unregisterReceiver(smsReceiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reconnects the socket each time the screen becomes visible again.
        reconnectSocket();
    }

    // Shows the message as a toast on the UI thread and saves it on a new thread; empty bodies are
    // dropped. Can be called from any thread.
    @SuppressLint("ApplySharedPref")
    public void showServerMessage(String address, String serverMessage, long date) {
        // Show Toast and ChatNotification
        if (serverMessage.isEmpty()) return;
        runOnUiThread(() -> showChatToast(serverMessage));
        // The sender label passed in is stored as the message address.
        new Thread(() -> saveMessage(date, serverMessage, address)).start();
    }

    // Rebuilds the banner slider from the comma-separated URLs and links saved by fetchConfig; it
    // must run on the UI thread and does nothing when no banner data is stored.
    public void updateBanners() {
        if (prefs.getString("bannerData", "").isEmpty()) return;
        try {
            ArrayList<String> bannerImageUrls = new ArrayList<>(Arrays.asList(prefs.getString("bannerData", "").split(",")));
            // Links are matched to images by index, and String.split drops trailing empty entries:
            // URLs "a,b,c" with links "x,,null" give ["x"], so only the first slide gets a link.
            ArrayList<String> bannerLinks = new ArrayList<>(Arrays.asList(prefs.getString("bannerLinks", "").split(",")));
            bannerView.setVisibility(View.VISIBLE);
            SliderView bannerViewLayout = new SliderView(this);
            bannerViewLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Old slides are removed so that a config reload replaces the banner instead of adding
            // a second slider.
            bannerView.removeAllViews();
            bannerView.addView(bannerViewLayout);
            RequestOptions options = new RequestOptions().centerCrop();
            for (int i = 0; i < bannerImageUrls.size(); i++) {
                Slide slide = new ImageSlide(getApplicationContext());
                slide.image(bannerImageUrls.get(i))
                        .setOptions(options)
                        .setEnabled(true)
                        .setOnSlideClickListener(this::showBannerDialog);
                slide.setBundle(new Bundle());
                slide.getBundle().putString("url", bannerImageUrls.get(i));
                // A missing, empty, or literal "null" entry leaves that slide without a link,
                // which hides the Open Link button in its dialog.
                if (bannerLinks.size() > i && bannerLinks.get(i) != null && !bannerLinks.get(i).isEmpty() && !bannerLinks.get(i).equals("null"))
                    slide.getBundle().putString("link", bannerLinks.get(i));
                bannerViewLayout.addSlide(slide);
            }
        } catch (Exception e) {
            e.printStackTrace();
            UiUtils.showToastOnMainThread(getApplicationContext(), "Banner Data Loading Failed \n" + e);
        }
    }
}
