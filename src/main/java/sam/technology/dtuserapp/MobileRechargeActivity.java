/*
 * Lets the user send a mobile top-up request: a number, an amount and an operator are gathered
 * from the form, joined into a star-separated message and sent online or by SMS through
 * LaunchActivity. Typing the number picks the operator from its prefix, and typing the amount
 * checks it against per-operator amount lists loaded from preferences. A hold-to-confirm button
 * fills on a timer before the send starts on a background thread. onCreate runs initViews before
 * setupOperators, because setupOperators and loadSavedData use the views and preference files that
 * initViews sets up. The number history is kept in historyList, grows after each successful send
 * and is written back to preferences in onStop.
 */
package sam.technology.dtuserapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dd.CircularProgressButton;
import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

import app.ui.ProgressDialogFragment;
import app.ui.UiUtils;
import app.ui.ContactPickerDialog;
import app.ui.OfferDialogFragment;
import app.ui.OperatorListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sam.technology.easy.R;

public class MobileRechargeActivity extends AppCompatActivity {
    /**
     * holdTimer repeats every 20 ms while the confirm button is held; releaseTimer is a one-shot
     * reset scheduled after the finger lifts. Both run on the shared timer below.
     */
    TimerTask holdTimer, releaseTimer;
    /**
     * One Timer thread serves every hold and release task; onDestroy cancels it, and after that it
     * cannot schedule anything.
     */
    private final Timer timer = new Timer();
    // Activity views
    public Spinner operatorSpinner;
    private AutoCompleteTextView mobileNumberInput;
    public EditText moneyAmount;
    private TextView mobileNumberWarning, powerLoadAlert, driveAlert;
    private RadioGroup numberTypeGroup;
    private RadioButton postpaidRadio;
    private LinearLayout checkOffersLayout, offerDetailsLayout;
    private MaterialButton allowSmsButton;
    /**
     * Appended right after the operator code when isPrepaid is false, so postpaid messages differ
     * from prepaid ones only in this part.
     */
    private final String postpaidSuffix = OperatorCode.PostPaid_Extention.getCode();
    private CircularProgressButton confirmButton;
    // Data grabber
    private final ArrayList<HashMap<String, Object>> operatorList = new ArrayList<>();
    /**
     * Set only in drive mode from the intent, and sent in the online data map only when the
     * message starts with "drv".
     */
    public String driveKey = "";
    // Hold button progress variable
    private double progress = 0;
    /**
     * These hold only validated form values: mobileNumber is set only for an 11-digit number
     * starting with 01, and rechargeAmount only for a positive amount. sendRecharge refuses to
     * send while any of the three is empty.
     */
    private String operatorCode = "", mobileNumber = "", rechargeAmount = "";
    /**
     * Follows the prepaid radio through onPrepaidChanged; true by default, so no suffix is added
     * until postpaid is chosen.
     */
    private boolean isPrepaid = true;
    private SharedPreferences rechargePrefs, historyPrefs;
    /**
     * Empty normally and "drv" in drive mode; it is prepended to every message built in
     * sendRecharge.
     */
    private String driveType = "";
    /**
     * Amount strings that raise the power-load alert for each prefix group; loadSavedData replaces
     * all five lists and then appends the parsed problem amounts.
     */
    private ArrayList<String> gpPowerList = new ArrayList<>();
    private ArrayList<String> blPowerList = new ArrayList<>();
    private ArrayList<String> rbPowerList = new ArrayList<>();
    private ArrayList<String> atPowerList = new ArrayList<>();
    private ArrayList<String> ttPowerList = new ArrayList<>();
    /**
     * Newest number first, capped at 100 entries by addToHistory, and used as the dropdown source
     * of the number input.
     */
    private ArrayList<String> historyList = new ArrayList<>();

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        // Activity toolbar & subtitle
        final Toolbar toolbar = findViewById(R.id.toolBar);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        // Shows the send mode in capitals, for example "Using ONLINE" when send_using is "online";
        // an unset value leaves just "Using ".
        toolbar.setSubtitle("Using " + LaunchActivity.prefs.getString("send_using", "").toUpperCase());
        // Toolbar inbox icon click
        final ImageView toolbarIcon = findViewById(R.id.toolbarInboxIcon);
        // Contacts icon in mobile number input
        final ImageView contactIcon = findViewById(R.id.selectNumberFromContactsIcon);
        // Number type radioGroup to check which form is selected
        numberTypeGroup = findViewById(R.id.number_type_radioGroup);
        // Mobile number input & it's label
        mobileNumberInput = findViewById(R.id.mobile_number);
        mobileNumberWarning = findViewById(R.id.mobile_number_warning);
        powerLoadAlert = findViewById(R.id.powerLoad_alert);
        // Operator list spinner form
        operatorSpinner = findViewById(R.id.operatorSpinner);
        // Recharge type prepaid radio
        final RadioButton prepaidRadio = findViewById(R.id.type_prepaid);
        // Recharge type postpaid radio
        postpaidRadio = findViewById(R.id.type_postpaid);
        // Offer checking help text
        checkOffersLayout = findViewById(R.id.check_offers_linear);
        // Drive offer details if selected
        offerDetailsLayout = findViewById(R.id.offer_details_linear);
        driveAlert = findViewById(R.id.drive_alert);
        // Money amount input
        moneyAmount = findViewById(R.id.money_amount);
        // Allow message permission if not allowed
        allowSmsButton = findViewById(R.id.allow_sms_permission);
        // HoldDown button
        confirmButton = findViewById(R.id.confirm_button);
        // Preferences reference from app data
        rechargePrefs = getSharedPreferences("mobile_recharge_data", Context.MODE_PRIVATE);
        // The history file keeps one JSON array of strings under the key "history", written by
        // saveHistory and read by loadSavedData.
        historyPrefs = getSharedPreferences("mobilenumber_history", Context.MODE_PRIVATE);
        // Inbox click listener
        toolbarIcon.setOnClickListener(this::openInbox);
        // Add focus change listener to number input
        mobileNumberInput.setOnFocusChangeListener(this::onMobileNumberFocus);
        // Add focus change listener to money amount input
        moneyAmount.setOnFocusChangeListener(this::onAmountFocus);
        // HoldDown button touch
        confirmButton.setOnTouchListener(this::onConfirmTouch);
        // Contacts icon click listener
        contactIcon.setOnClickListener(this::onPickContact);
        //Mobile number text changer
        mobileNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Hide warning for an 11 digit number starting with 01, else show it
                if (mobileNumberInput.getText().toString().length() == 11
                        && mobileNumberInput.getText().toString().startsWith("01")) {
                    // Example: "01712345678" is 11 characters and starts with 01, so the warning
                    // hides, the number is accepted and focus moves to the amount field.
                    mobileNumberWarning.setVisibility(View.INVISIBLE);
                    mobileNumber = mobileNumberInput.getText().toString();
                    moneyAmount.requestFocus();
                } else {
                    mobileNumberWarning.setVisibility(View.VISIBLE);
                    // Any other text clears the stored number, so a number that has been partly
                    // edited can never be sent.
                    mobileNumber = "";
                }
                // Set operator select logic for prefix number
                if (mobileNumberInput.getText().toString().length() < 3) {
                    // Fewer than three characters resets to position 0, the placeholder row with
                    // an empty code. A prefix with no rule, such as "012", leaves the current
                    // selection as it is.
                    operatorSpinner.setSelection(0);
                } else if (mobileNumberInput.getText().toString().startsWith("015")) {
                    operatorSpinner.setSelection(5);
                } else if (mobileNumberInput.getText().toString().startsWith("016")) {
                    operatorSpinner.setSelection(4);
                } else if (mobileNumberInput.getText().toString().startsWith("017")
                        || mobileNumberInput.getText().toString().startsWith("013")) {
                    operatorSpinner.setSelection(1);
                } else if (mobileNumberInput.getText().toString().startsWith("018")) {
                    operatorSpinner.setSelection(3);
                } else if (mobileNumberInput.getText().toString().startsWith("019")
                        || mobileNumberInput.getText().toString().startsWith("014")) {
                    operatorSpinner.setSelection(2);
                }
                // Load operator code
                operatorCode =
                        ((OperatorListAdapter) operatorSpinner.getAdapter()).getCode(operatorSpinner.getSelectedItemPosition());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Operator select listener
        operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Load operator code
                operatorCode =
                        ((OperatorListAdapter) operatorSpinner.getAdapter()).getCode(position);
                // Hide power load alert for all operators
                powerLoadAlert.setVisibility(View.GONE);
                // Stop if includes extra driven data
                if (getIntent().hasExtra("drive")) return;
                // Position 6 is the last row added in setupOperators. Checking the prepaid radio
                // here goes through onPrepaidChanged and keeps isPrepaid true, so no postpaid
                // suffix is added.
                if (position == 6) {// For skitto set prepaid selected/checked  && hide form & number type
                    numberTypeGroup.setVisibility(View.GONE);
                    prepaidRadio.setChecked(true);
                    postpaidRadio.setChecked(false);
                } else {
                    numberTypeGroup.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Number type form change listener
        prepaidRadio.setOnCheckedChangeListener(this::onPrepaidChanged);
        // Check ongoing offers
        checkOffersLayout.setOnClickListener(this::onCheckOffers);
        // Money amount text change listener
        moneyAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The length test runs first, so parseDouble never sees empty text. Example: "0"
                // or "0.00" counts as no amount and clears rechargeAmount.
                if (moneyAmount.getText().length() == 0 ||
                        Double.parseDouble(moneyAmount.getText().toString()) <= 0) {
                    // Empty or zero amount
                    moneyAmount.setCursorVisible(false);
                    rechargeAmount = "";
                    // Clearing the amount re-enables the operator spinner and the postpaid radio.
                    operatorSpinner.setEnabled(true);
                    postpaidRadio.setEnabled(true);
                    powerLoadAlert.setVisibility(View.GONE);
                } else {
                    moneyAmount.setCursorVisible(true);
                    // Kept exactly as typed, so "050" is sent as "050" and does not match an entry
                    // "50" in the power lists.
                    rechargeAmount = moneyAmount.getText().toString();
                    // Each check applies only when the number starts with the prefixes that select
                    // the matching operator row; a number with any other prefix leaves the alert
                    // as it was.
                    if (mobileNumberInput.getText().toString().startsWith("017")
                            || mobileNumberInput.getText().toString().startsWith("013")) {
                        // contains compares whole strings, so the alert shows only when the typed
                        // amount equals a list entry character for character, for example "149"
                        // against "149".
                        if (gpPowerList.contains(moneyAmount.getText().toString())) {
                            // Show power load alert for this amount
                            powerLoadAlert.setVisibility(View.VISIBLE);
                        } else {
                            powerLoadAlert.setVisibility(View.GONE);
                        }
                    }
                    if (mobileNumberInput.getText().toString().startsWith("019")
                            || mobileNumberInput.getText().toString().startsWith("014")) {
                        if (blPowerList.contains(moneyAmount.getText().toString())) {
                            // Show power load alert for this amount
                            powerLoadAlert.setVisibility(View.VISIBLE);
                        } else {
                            powerLoadAlert.setVisibility(View.GONE);
                        }
                    }
                    if (mobileNumberInput.getText().toString().startsWith("018")) {
                        if (rbPowerList.contains(moneyAmount.getText().toString())) {
                            // Show power load alert for this amount
                            powerLoadAlert.setVisibility(View.VISIBLE);
                        } else {
                            powerLoadAlert.setVisibility(View.GONE);
                        }
                    }
                    if (mobileNumberInput.getText().toString().startsWith("016")) {
                        if (atPowerList.contains(moneyAmount.getText().toString())) {
                            // Show power load alert for this amount
                            powerLoadAlert.setVisibility(View.VISIBLE);
                        } else {
                            powerLoadAlert.setVisibility(View.GONE);
                        }
                    }
                    if (mobileNumberInput.getText().toString().startsWith("015")) {
                        if (ttPowerList.contains(moneyAmount.getText().toString())) {
                            // Show power load alert for this amount
                            powerLoadAlert.setVisibility(View.VISIBLE);
                        } else {
                            powerLoadAlert.setVisibility(View.GONE);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Show SMS permission dialog
        allowSmsButton.setOnClickListener(this::requestSmsPermission);
    }

    private void onNavigationClick(View view) {
        onBackPressed();
    }

    private void openInbox(View view) {
        startActivity(new Intent(this, InboxActivity.class));
    }

    private void onMobileNumberFocus(View view, boolean hasFocus) {
        // Moving the cursor to the end on focus makes new typing append to the number instead of
        // landing where the tap fell.
        if (hasFocus) mobileNumberInput.setSelection(mobileNumberInput.getText().toString().length());
    }

    private void onAmountFocus(View view, boolean hasFocus) {
        if (hasFocus) moneyAmount.setSelection(moneyAmount.getText().toString().length());
    }

    /**
     * Returns true for every event, so this listener handles the whole gesture. A down event
     * starts the fill timer; an up or cancel event stops it and schedules a reset.
     */
    private boolean onConfirmTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP
                || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            //Hold Button auto back to zero
            holdTimer.cancel();
            releaseTimer = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(() -> {
                        confirmButton.setProgress(0);
                        progress = 0;
                    });
                }
            };
            timer.schedule(releaseTimer, 20);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            //Progress animation
            progress = 0;
            confirmButton.setProgress(0);
            holdTimer = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(() -> {
                        // Starting from zero and adding 1.2 per tick, progress first passes 96
                        // after about 81 ticks of 20 ms, roughly 1.6 seconds of holding.
                        if (progress > 96) {
                            // Demo mode shows completion and asks for an interstitial without
                            // calling sendRecharge.
                            if (LaunchActivity.prefs.getString("send_using", "").equals("demo")) {
                                confirmButton.setProgress(100);
                                IronSource.loadInterstitial();
                            } else {
                                // The dialog cannot be cancelled, so it covers the screen while
                                // sendRecharge runs on its own thread. Results come back through
                                // runOnUiThread, and the dialog is dismissed after either outcome.
                                ProgressDialogFragment progressDialogFragment = new ProgressDialogFragment();
                                progressDialogFragment.setCancelable(false);
                                progressDialogFragment.show(getSupportFragmentManager(), null);
                                new Thread(() -> {
                                    if (sendRecharge()) {
                                        runOnUiThread(() -> {
                                            confirmButton.setProgress(100);
                                            IronSource.loadInterstitial();
                                        });
                                    } else {
                                        // A progress of -1 puts this button into its error state.
                                        runOnUiThread(() -> confirmButton.setProgress(-1));
                                    }
                                    runOnUiThread(progressDialogFragment::dismiss);
                                }).start();
                            }
                            // Cancelling from inside the task stops further ticks, so one hold
                            // triggers one send; resetting progress means the release that follows
                            // starts clean.
                            holdTimer.cancel();
                            progress = 0;
                        } else {
                            progress += 1.2;
                            confirmButton.setProgress((int) progress);
                        }
                    });
                }
            };
            // The first tick runs at once and then every 20 ms on the timer thread; each tick
            // moves its work onto the UI thread.
            timer.scheduleAtFixedRate(holdTimer, 0, 20);
        }
        return true;
    }

    private void onPickContact(View view) {
        // The dialog is handed the number input itself; any text it places there passes through
        // the number watcher like typed text.
        new ContactPickerDialog(mobileNumberInput).show(getSupportFragmentManager(), "");
    }

    private void onPrepaidChanged(CompoundButton compoundButton, boolean isChecked) {
        // sendRecharge reads this flag to decide whether postpaidSuffix goes after the operator
        // code.
        isPrepaid = isChecked;
    }

    private void onCheckOffers(View view) {
        new OfferDialogFragment().show(getSupportFragmentManager(), "");
    }

    // Request SMS and phone state permissions
    private void requestSmsPermission(View view) {
        // Asks for both SMS permissions and phone state at once with request code 0; onStart
        // checks only SEND_SMS when deciding which button to show.
        UiUtils.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE}, 0);
    }

    /**
     * Adds group 1, the digits before the colon, of each entry that fully matches p to
     * blPowerList, so those amounts also raise the alert. Entries that do not match, such as the
     * empty string from an unset preference, are skipped.
     */
    private void parseBlPower(ArrayList problem, Pattern p) {
        for (Object object : problem) {
            Matcher m = p.matcher(object.toString());
            if (m.matches()) blPowerList.add(m.group(1));
        }
    }

    /**
     * Same matching as parseBlPower, with results appended to rbPowerList.
     */
    private void parseRbPower(ArrayList problem, Pattern p) {
        for (Object object : problem) {
            Matcher m = p.matcher(object.toString());
            if (m.matches()) rbPowerList.add(m.group(1));
        }
    }

    /**
     * Same matching as parseBlPower, with results appended to atPowerList.
     */
    private void parseAtPower(ArrayList problem, Pattern p) {
        for (Object object : problem) {
            Matcher m = p.matcher(object.toString());
            if (m.matches()) atPowerList.add(m.group(1));
        }
    }

    private void refreshHistoryAdapter() {
        // A new adapter is built so the dropdown suggestions reflect the current contents of
        // historyList.
        mobileNumberInput.setAdapter(new ArrayAdapter<>(getBaseContext(),
                android.R.layout.simple_spinner_dropdown_item, historyList));
    }

    // Load power load amounts, problem amounts and mobile number history
    private void loadSavedData() {
        // An unset key gives "", which splits into a one-element list holding "", and that never
        // equals a typed amount. Spaces around commas are dropped, so "10, 20 ,30" gives "10",
        // "20" and "30".
        gpPowerList = new ArrayList<>(Arrays.asList(rechargePrefs.getString("gpPower", "").split("\\s*,\\s*")));
        blPowerList = new ArrayList<>(Arrays.asList(rechargePrefs.getString("blPower", "").split("\\s*,\\s*")));
        rbPowerList = new ArrayList<>(Arrays.asList(rechargePrefs.getString("rbPower", "").split("\\s*,\\s*")));
        atPowerList = new ArrayList<>(Arrays.asList(rechargePrefs.getString("atPower", "").split("\\s*,\\s*")));
        ttPowerList = new ArrayList<>(Arrays.asList(rechargePrefs.getString("ttPower", "").split("\\s*,\\s*")));
        // Problem strings are split on bare commas; only entries of the shape matched by p below
        // contribute amounts.
        final ArrayList gpPowerProblem = new ArrayList<>(Arrays.asList(rechargePrefs.getString("gpProblem", "").split(",")));
        final ArrayList blPowerProblem = new ArrayList<>(Arrays.asList(rechargePrefs.getString("blProblem", "").split(",")));
        final ArrayList rbPowerProblem = new ArrayList<>(Arrays.asList(rechargePrefs.getString("rbProblem", "").split(",")));
        final ArrayList atPowerProblem = new ArrayList<>(Arrays.asList(rechargePrefs.getString("atProblem", "").split(",")));
        // The whole entry must match: digits, a colon, then one or more runs of digits, each
        // optionally followed by '>' and more digits. Example: "50:20>30" matches and adds "50";
        // "50" without a colon is skipped.
        Pattern p = Pattern.compile("(\\d+):(\\d+(>)?(\\d+)?)+");
        // Each parser appends to the list that was just rebuilt above.
        parseGpPower(gpPowerProblem, p);
        parseBlPower(blPowerProblem, p);
        parseRbPower(rbPowerProblem, p);
        parseAtPower(atPowerProblem, p);
        // Parses only when something is stored; otherwise historyList keeps its current contents,
        // which is the empty list on first use.
        if (!historyPrefs.getString("history", "").isEmpty()) {
            historyList = new Gson().fromJson(historyPrefs.getString("history", ""),
                    new TypeToken<ArrayList<String>>() {
                    }.getType());
        }
        // loadSavedData runs on the UI thread, where the lists are read and the history grows.
        runOnUiThread(this::refreshHistoryAdapter);
    }

    // Collect GP problem amounts
    private void parseGpPower(ArrayList problem, Pattern p) {
        // Same matching as parseBlPower, with results appended to gpPowerList.
        for (Object object : problem) {
            Matcher m = p.matcher(object.toString());
            if (m.matches()) gpPowerList.add(m.group(1));
        }
    }

    // Save number history
    private void saveHistory(ArrayList<String> history) {
        // commit writes synchronously, which is why saveHistory is called from a background thread
        // in onStop, with a copy of the history.
        historyPrefs.edit().putString("history", new Gson().toJson(history)).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These calls run before super.onCreate and setContentView, so whatever they set is in
        // place when the layout is inflated.
        ActivityStyler.setAppColor(this, ActivityStyler.getAppColor(this));
        ActivityStyler.setThemeMode(this, ActivityStyler.getThemeMode(this));
        ActivityStyler.setLanguage(this, ActivityStyler.getLanguage(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobile_recharge);
        IronSource.setMetaData("Facebook_IS_CacheFlag", "ALL");
        // IronSource is initialised before initAds creates the banner and loads ads.
        IronSource.init(this, getString(R.string.ironSourceAppId));
        // Views first, then the operator rows and saved data that depend on them, then ads.
        initViews();
        setupOperators();
        initAds(this);
    }


    /**
     * The banner goes in at index 0 of its container at full width and is shown once it loads. The
     * interstitial listener shows an ad as soon as one is ready, so every loadInterstitial call
     * here and after a confirmation ends in a display once loading succeeds.
     */
    private void initAds(Activity activity) {
        final IronSourceBannerLayout banner =
                IronSource.createBanner(activity, ISBannerSize.BANNER);
        final FrameLayout.LayoutParams bannerLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        final FrameLayout bannerContainer = findViewById(R.id.bannerContainer);
        bannerContainer.addView(banner, 0, bannerLayoutParams);
        banner.setBannerListener(new BannerListener() {
            @Override
            public void onBannerAdLoaded() {
                banner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onBannerAdLoadFailed(IronSourceError ironSourceError) {
                // A failed banner load is only logged; the screen works the same without it.
                Log.d("MobileRechargeActivity | BannerError " + ironSourceError.getErrorCode(),
                        ironSourceError.getErrorMessage());
            }

            @Override
            public void onBannerAdClicked() {
            }

            @Override
            public void onBannerAdScreenPresented() {
            }

            @Override
            public void onBannerAdScreenDismissed() {
            }

            @Override
            public void onBannerAdLeftApplication() {
            }
        });
        IronSource.loadBanner(banner);
        IronSource.setInterstitialListener(new InterstitialListener() {
            @Override
            public void onInterstitialAdReady() {
                IronSource.showInterstitial();
            }

            @Override
            public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
                // A failed interstitial load is only logged; nothing retries until the next
                // loadInterstitial call.
                Log.d("MobileRechargeActivity | IntestinalError " + ironSourceError.getErrorCode(),
                        ironSourceError.getErrorMessage());
            }

            @Override
            public void onInterstitialAdOpened() {
            }

            @Override
            public void onInterstitialAdClosed() {
            }

            @Override
            public void onInterstitialAdShowSucceeded() {
            }

            @Override
            public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
            }

            @Override
            public void onInterstitialAdClicked() {
            }
        });
        IronSource.loadInterstitial();
    }

    /**
     * Builds seven rows in a fixed order. Position 0 is a placeholder with an empty code, so
     * sendRecharge refuses while it is selected; positions 1 to 6 each carry a service flag key
     * and an operator code.
     */
    private void setupOperators() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("name", "Unknown");
        map.put("icon", R.drawable.no_operator_black);
        map.put("code", "");
        operatorList.add(map);
        map = new HashMap<>();
        map.put("name", "Grameenphone");
        map.put("icon", R.drawable.operator_gp);
        map.put("service", "gpService");
        map.put("code", OperatorCode.GP_Code.getCode());
        operatorList.add(map);
        map = new HashMap<>();
        map.put("name", "Banglalink");
        map.put("icon", R.drawable.operator_bl);
        map.put("service", "blService");
        map.put("code", OperatorCode.BL_Code.getCode());
        operatorList.add(map);
        map = new HashMap<>();
        map.put("name", "Robi");
        map.put("icon", R.drawable.operator_robi);
        map.put("service", "rbService");
        map.put("code", OperatorCode.RB_Code.getCode());
        operatorList.add(map);
        map = new HashMap<>();
        map.put("name", "Airtel");
        map.put("icon", R.drawable.operator_airtel);
        map.put("service", "atService");
        map.put("code", OperatorCode.AT_Code.getCode());
        operatorList.add(map);
        map = new HashMap<>();
        map.put("name", "Teletalk");
        map.put("icon", R.drawable.operator_teletalk);
        map.put("service", "ttService");
        map.put("code", OperatorCode.TT_Code.getCode());
        operatorList.add(map);
        map = new HashMap<>();
        map.put("name", "Skitto");
        map.put("icon", R.drawable.operator_skitto);
        map.put("service", "skService");
        map.put("code", OperatorCode.SK_Code.getCode());
        operatorList.add(map);
        // Apply adapter for operator list
        operatorSpinner.setAdapter(new OperatorListAdapter(this, operatorList));
        // Prefill a fixed amount if given
        if (getIntent().hasExtra("amount")) {
            moneyAmount.setText(getIntent().getStringExtra("amount"));
            moneyAmount.setEnabled(false);
        }
        // Preselect operator if given
        if (getIntent().hasExtra("operator")) {
            // Preselects a row by index, 0 if the extra is absent; typing a number later can still
            // change it through the prefix rules.
            operatorSpinner.setSelection(getIntent().getIntExtra("operator", 0));
        }
        // Drive offer mode
        if (getIntent().hasExtra("drive")
                && getIntent().getStringExtra("drive").equals("true")) {
            // Prefix for drive messages
            driveType = "drv";
            // Load driven product id
            driveKey = getIntent().getStringExtra("driveKey");
            // Hide some views that are not required for drive
            numberTypeGroup.setVisibility(View.GONE);
            checkOffersLayout.setVisibility(View.GONE);
            // Load drive name & product details if available
            offerDetailsLayout.setVisibility(View.VISIBLE);
            // The details text comes straight from the intent and is shown as given.
            driveAlert.setText(getIntent().getStringExtra("drive_details"));
        }
        // Focus on mobile number input field
        mobileNumberInput.requestFocus();
        // Saved data is read after the adapter and intent extras are applied.
        loadSavedData();
    }

    /**
     * Runs on the UI thread, posted by sendRecharge. Clearing the number runs the number watcher,
     * which empties mobileNumber, so a repeat send needs the number entered again.
     */
    private void onRechargeSuccess() {
        addToHistory(mobileNumberInput.getText().toString());
        UiUtils.showRequestDone(this, true);
        // Clear layout input fields for next input
        mobileNumberInput.setText("");
        // In drive mode the amount is kept, so only a new number is needed for the next request.
        if (!getIntent().hasExtra("drive")
                || !getIntent().getStringExtra("drive").equals("true"))
            moneyAmount.setText("");
    }

    // Build the recharge message and send it online or by SMS; returns true on success
    public boolean sendRecharge() {
        // The watchers set these only for valid input, so an empty value means the form is
        // incomplete; for example a 10-digit number leaves mobileNumber empty and nothing is sent.
        if (mobileNumber.isEmpty() || rechargeAmount.isEmpty() || operatorCode.isEmpty()) {
            return false;
        }
        // Outside drive mode, each operator row has a service flag in LaunchActivity.prefs. Only
        // the exact string "false" blocks sending, so an unset flag allows it; position 0 is not
        // listed because its empty code was already rejected above.
        if (!getIntent().hasExtra("drive")
                || !getIntent().getStringExtra("drive").equals("true")) {
            switch (operatorSpinner.getSelectedItemPosition()) {
                case 1:// gpService
                    if (LaunchActivity.prefs.getString("gpService", "").equals("false")) return false;
                    break;
                case 2:// blService
                    if (LaunchActivity.prefs.getString("blService", "").equals("false")) return false;
                    break;
                case 3:// rbService
                    if (LaunchActivity.prefs.getString("rbService", "").equals("false")) return false;
                    break;
                case 4:// atService
                    if (LaunchActivity.prefs.getString("atService", "").equals("false")) return false;
                    break;
                case 5:// ttService
                    if (LaunchActivity.prefs.getString("ttService", "").equals("false")) return false;
                    break;
                case 6:// skService
                    if (LaunchActivity.prefs.getString("skService", "").equals("false")) return false;
                    break;
            }
        }
        // Example: prepaid, number "01712345678" and amount "50" give operatorCode +
        // "*01712345678*50"; postpaid puts postpaidSuffix right after the code, and drive mode
        // adds "drv" in front.
        String message = operatorCode + (isPrepaid ? "" : postpaidSuffix)
                + "*" + mobileNumber + "*" + rechargeAmount;
        message = driveType.concat(message);
        final HashMap<String, Object> data = new HashMap<>();
        // The drive key travels only with drive messages, which are recognised by their prefix.
        if (!driveKey.isEmpty() && message.startsWith("drv")) {
            data.put("driveKey", driveKey);
        }
        // && binds tighter than ||, so the online sender is tried only when send_using is "online"
        // and SMS only when it is "sms"; any other mode skips both and returns false.
        if (LaunchActivity.prefs.getString("send_using", "").equals("online") && LaunchActivity.sendUserMessage(message, data)
                || LaunchActivity.prefs.getString("send_using", "").equals("sms") && LaunchActivity.sendSms(this, message)) {
            runOnUiThread(this::onRechargeSuccess);
            return true;
        } else {
            // This call runs on whatever thread called sendRecharge, which from onConfirmTouch is
            // the background send thread.
            UiUtils.showRequestDone(this, false);
        }
        return false;
    }

    // Pause IronSource if in background
    @Override
    protected void onPause() {
        super.onPause();
        // IronSource is told about pause and resume so its ad state follows the activity.
        IronSource.onPause(this);
    }

    // Resume IronSource if foreground
    @Override
    protected void onResume() {
        super.onResume();
        IronSource.onResume(this);
    }

    @Override
    public void onStart() {
        // Each return to the screen clears the button's progress. The confirm button shows unless
        // the mode is "sms" and SEND_SMS is missing; this check repeats on every onStart, so
        // granting the permission and coming back swaps the buttons.
        super.onStart();
        //Hold Button Hide if need permission & show allow permission button
        confirmButton.setProgress(0);
        if ((LaunchActivity.prefs.getString("send_using", "").equals("sms") && UiUtils.hasPermission(this, Manifest.permission.SEND_SMS))
                || !LaunchActivity.prefs.getString("send_using", "").equals("sms")) {
            confirmButton.setVisibility(View.VISIBLE);
            allowSmsButton.setVisibility(View.GONE);
        } else {
            confirmButton.setVisibility(View.GONE);
            allowSmsButton.setVisibility(View.VISIBLE);
        }
    }

    // Save history when stopped
    @Override
    public void onStop() {
        super.onStop();
        // The copy is serialized on the background thread while the UI thread may keep changing
        // historyList.
        ArrayList<String> history = new ArrayList<>(historyList);
        new Thread(() -> saveHistory(history)).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer drops any pending hold or release task, so no tick touches the
        // views after the activity is destroyed.
        timer.cancel();
    }

    /**
     * Newest numbers go first; a number already present is neither added twice nor moved. Example:
     * with 100 entries, a new number makes 101 and the last, oldest entry is removed.
     */
    public void addToHistory(String number) {
        if (!historyList.contains(number)) {
            historyList.add(0, number);
        }
        if (historyList.size() > 100)
            historyList.remove(historyList.size() - 1);
        mobileNumberInput.setAdapter(
                new ArrayAdapter<>(getBaseContext(),
                        android.R.layout.simple_list_item_1, historyList));
    }
}
