/*
 * Lets the user pay a bill for one of four operators by holding a confirm button, then sends a
 * star-separated request online or by SMS, as chosen by the send_using preference. onCreate looks
 * up the views, fills the operator spinner and the bill-number history, and starts banner and
 * interstitial ads. A press starts a 20 ms task on a shared Timer. When progress passes 96, a
 * dialog that cannot be dismissed opens and sendBill runs on a new thread, unless the mode is
 * demo. The result sets the button to success or error. On success the form is cleared and the
 * bill number goes into a history list that onStop saves as JSON.
 */
package sam.technology.dtuserapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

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
import app.ui.OperatorListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import sam.technology.easy.R;

public class BillPayActivity extends AppCompatActivity {


    private RadioGroup numberTypeGroup;
    private Spinner operatorSpinner;
    private RadioButton prepaidRadio;
    private RadioButton postpaidRadio;
    private RadioButton palliLocalRadio;
    private AutoCompleteTextView billNumberInput;
    private EditText mobileInput;
    private EditText amountInput;
    private CircularProgressButton confirmButton;
    private MaterialButton allowSmsButton;
    /**
     * Hold progress runs from 0 to about 97. It is only changed on the UI thread, by touch events
     * and by tasks posted through runOnUiThread.
     */
    private double progress = 0;
    TimerTask pressTimer;
    TimerTask releaseTimer;
    /**
     * One Timer means one background thread runs both press and release tasks. onDestroy cancels
     * it, and after that it accepts no new tasks.
     */
    private final Timer timer = new Timer();

    private SharedPreferences historyPrefs;
    /**
     * Bill numbers, newest first and capped at 100. setupOperators loads them from historyPrefs as
     * JSON and onStop writes them back.
     */
    private ArrayList<String> history = new ArrayList<>();

    /**
     * This method sends the request. It runs on a worker thread (from onDone), so form changes are posted to the UI thread. It returns true only when
     * the message went out through the configured channel.
     */
    private boolean sendBill() {
        String msg = buildMessage();
        // An empty message means the bill number or amount is missing. This check and the two
        // service checks below return false without showing the failure notice, so onDone only
        // sets the error state.
        if (msg.isEmpty()) return false;
        if (operatorSpinner.getSelectedItemPosition() == 3 && LaunchActivity.prefs.getString("ngService", "").equals("false")) {
            return false;
        }
        // This flag is read for every operator, DESCO included, so DESCO needs neither ngService
        // nor bkService set to "false".
        if (LaunchActivity.prefs.getString("bkService", "").equals("false")) {
            return false;
        }
        // Only the channel named by send_using is tried. If the mode is online and that send
        // fails, the sms branch's mode test fails too, and the else branch reports failure. Any
        // other mode value also ends there.
        if (LaunchActivity.prefs.getString("send_using", "").equals("online") && LaunchActivity.sendUserMessage(buildMessage(), null)) {
            runOnUiThread(this::resetForm);
            return true;
        } else if (LaunchActivity.prefs.getString("send_using", "").equals("sms") && LaunchActivity.sendSms(BillPayActivity.this, buildMessage())) {
            runOnUiThread(this::resetForm);
            return true;
        } else {
            UiUtils.showRequestDone(this, false);
            return false;
        }

    }

    private void addToHistory(String number) {
        // A number already in the list keeps its old position instead of moving to the front.
        if (!history.contains(number)) {
            history.add(0, number);
        }
        // At most one entry is added per call, so dropping the last, oldest entry keeps the size
        // at 100.
        if (history.size() > 100) {
            history.remove(history.size() - 1);
        }
        // A new adapter is set so the dropdown shows the changed list.
        billNumberInput.setAdapter(new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_list_item_1, history));
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupViews(){
        Toolbar toolbar = findViewById(R.id.toolBar);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        // The subtitle names the send mode, for example "Using SMS" when send_using is sms.
        toolbar.setSubtitle("Using " + LaunchActivity.prefs.getString("send_using", "").toUpperCase());
        numberTypeGroup = findViewById(R.id.number_type_radioGroup);
        operatorSpinner = findViewById(R.id.operatorSpinner);
        prepaidRadio = findViewById(R.id.type_prepaid);
        postpaidRadio = findViewById(R.id.type_postpaid);
        palliLocalRadio = findViewById(R.id.palliPostLocal);
        billNumberInput = findViewById(R.id.bill_number);
        mobileInput = findViewById(R.id.mobile);
        amountInput = findViewById(R.id.money_amount);
        allowSmsButton = findViewById(R.id.allow_sms_permission);
        confirmButton = findViewById(R.id.confirm_button);
        ImageView inboxIcon = findViewById(R.id.toolbarInboxIcon);
        // setupOperators reads these preferences, so they must be opened here first.
        historyPrefs = getSharedPreferences("billnumber_history", MODE_PRIVATE);

        operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The mobile row is made visible for every choice, so leaving DESCO, which hides
                // it below, brings it back. Its parent must be a LinearLayout for this cast to
                // succeed.
                LinearLayout parentView = (LinearLayout) mobileInput.getParent();
                parentView.setVisibility(View.VISIBLE);
                switch (position) {
                    case 0:
                        // BPDB offers both prepaid and postpaid. The Palli local option is hidden
                        // and unchecked.
                        numberTypeGroup.setVisibility(View.VISIBLE);
                        prepaidRadio.setEnabled(true);
                        palliLocalRadio.setVisibility(View.GONE);
                        palliLocalRadio.setChecked(false);
                        break;
                    case 1:
                        numberTypeGroup.setVisibility(View.VISIBLE);
                        // For Palli Bidduth, prepaid is disabled and postpaid checked, so the
                        // choice is postpaid or local, which buildMessage's case 1 tells apart.
                        prepaidRadio.setChecked(false);
                        postpaidRadio.setChecked(true);
                        prepaidRadio.setEnabled(false);
                        palliLocalRadio.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        parentView.setVisibility(View.GONE);
                        // falls through: DESCO also uses the single-type layout
                    case 2:
                        // Akash DTH and DESCO offer no type choice. Prepaid is checked while the
                        // group is hidden.
                        numberTypeGroup.setVisibility(View.GONE);
                        palliLocalRadio.setVisibility(View.GONE);
                        palliLocalRadio.setChecked(false);
                        postpaidRadio.setChecked(false);
                        prepaidRadio.setChecked(true);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        allowSmsButton.setOnClickListener(this::requestSmsPermission);
        // A touch listener is used instead of a click listener so that press and release can be
        // timed for hold-to-confirm.
        confirmButton.setOnTouchListener(this::onConfirmTouch);
        inboxIcon.setOnClickListener(this::openInbox);

    }

    private void loadAds(Activity activity) {
        IronSourceBannerLayout banner = IronSource.createBanner(activity, ISBannerSize.BANNER);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        FrameLayout adContainer = findViewById(R.id.bannerContainer);
        adContainer.addView(banner, 0, layoutParams);

        // The banner is made visible only after an ad loads. Load failures are only logged.
        banner.setBannerListener(new BannerListener() {
            @Override
            public void onBannerAdLoaded() {
                banner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onBannerAdLoadFailed(IronSourceError error) {
                Log.d("MobileRechargeActivity | BannerError " + error.getErrorCode(), error.getErrorMessage());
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

        // An interstitial is shown as soon as one is ready. loadInterstitial runs at the end of
        // this method and again after each successful or demo confirmation, so each of these can
        // lead to a full-screen ad.
        IronSource.setInterstitialListener(new InterstitialListener() {
            @Override
            public void onInterstitialAdReady() {
               IronSource.showInterstitial();
            }

            @Override
            public void onInterstitialAdLoadFailed(IronSourceError error) {
                Log.d("MobileRechargeActivity | IntestinalError " + error.getErrorCode(), error.getErrorMessage());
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
            public void onInterstitialAdShowFailed(IronSourceError error) {

            }

            @Override
            public void onInterstitialAdClicked() {

            }
        });

        IronSource.loadInterstitial();

    }

    /**
     * List order defines the spinner positions that buildMessage, sendBill and onItemSelected
     * rely on. Reordering these entries changes which code is sent for each position.
     */
    private void setupOperators() {

        // Each entry holds a name, an icon, a request code and a service key. The service key's
        // value matches the name of a preference flag that sendBill checks.
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        HashMap<String, Object> item_bpdb = new HashMap<>();
        item_bpdb.put("name", "BPDB");
        item_bpdb.put("icon", R.drawable.payment_bpdb);
        item_bpdb.put("code", BillType.BPDB_Pos_Code.getCode());
        item_bpdb.put("service", "bkService");
        list.add(item_bpdb);

        HashMap<String, Object> item_palli = new HashMap<>();
        item_palli.put("name", "Palli Bidduth");
        item_palli.put("icon", R.drawable.payment_palli);
        item_palli.put("code", BillType.Palli_Post_Code.getCode());
        item_palli.put("service", "bkService");
        list.add(item_palli);

        HashMap<String, Object> item_akash = new HashMap<>();
        item_akash.put("name", "Akash DTH");
        item_akash.put("service", "bkService");
        item_akash.put("icon", R.drawable.payment_akash);
        item_akash.put("code", BillType.Akash_DTH_Code.getCode());
        list.add(item_akash);

        HashMap<String, Object> item_desco = new HashMap<>();
        item_desco.put("name", "DESCO");
        item_desco.put("service", "ngService");
        item_desco.put("icon", R.drawable.bill_desco);
        item_desco.put("code", BillType.DESCO.getCode());
        list.add(item_desco);

        operatorSpinner.setAdapter(new OperatorListAdapter(this, list));
        // With no saved history the field keeps its empty list. Otherwise the JSON written by
        // saveHistory replaces it.
        if (!historyPrefs.getString("history", "").equals(""))
            history = new Gson().fromJson(
                    historyPrefs.getString("history", ""), new TypeToken<ArrayList<String>>() {
                    }.getType());

        billNumberInput.setAdapter(new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, history));
    }

    private void resetForm() {
        // The bill number must be read into history before the field is cleared below.
        addToHistory(billNumberInput.getText().toString());
        billNumberInput.setText("");
        mobileInput.setText("");
        amountInput.setText("");
        UiUtils.showRequestDone(this, true);
    }

    private void onNavigationClick(View v) {
        onBackPressed();
    }

    private void requestSmsPermission(View v) {
        // Asks for the send, receive and phone-state permissions with request code 0. onStart uses
        // SEND_SMS to decide which button to show.
        UiUtils.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE}, 0);
    }

    // Hold-to-confirm: progress fills while pressed, request is sent once it is full
    private boolean onConfirmTouch(View v, MotionEvent e) {
        // Release or cancel stops the filling task. Twenty milliseconds later the button and
        // progress are reset on the UI thread, so letting go early starts the next hold from zero.
        if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
            pressTimer.cancel();
            releaseTimer = new TimerTask() {
                @Override
                @SuppressLint("ClickableViewAccessibility")
                public void run() {
                    runOnUiThread(() -> {
                        confirmButton.setProgress(0);
                        progress = 0;
                    });
                }
            };
            // Each press and release schedules its task on the screen's one Timer thread.
            timer.schedule(releaseTimer, 20);
        } else if (e.getAction() == MotionEvent.ACTION_DOWN) {
            progress = 0;
            confirmButton.setProgress(0);
            buildMessage();
            pressTimer = new TimerTask() {
                private void finishSuccess() {
                    confirmButton.setProgress(100);
                    IronSource.loadInterstitial();
                }

                private void finishFailure() {
                    confirmButton.setProgress(-1);
                }

                private void onDone(ProgressDialogFragment pf) {
                    // sendBill blocks while sending, which is why onDone runs on its own thread.
                    // The outcome picks either the success (100) or the error (-1) state of the
                    // button.
                    runOnUiThread(BillPayActivity.this.sendBill() ? this::finishSuccess : this::finishFailure);
                    // This is posted after the button update, so the UI thread applies the result
                    // first and then closes the dialog.
                    runOnUiThread(pf::dismiss);
                }

                private void tick() {
                    // Ticks come every 20 ms and each adds 1.2. Progress reaches about 96 after 80
                    // ticks, roughly 1.6 seconds of holding, and the next tick or two trigger the
                    // send.
                    if (progress > 96) {
                        // Demo mode only shows success. Nothing is sent and the form is kept.
                        if (LaunchActivity.prefs.getString("send_using", "").equals("demo")) {
                            confirmButton.setProgress(100);
                            IronSource.loadInterstitial();
                        } else {
                            ProgressDialogFragment pf = new ProgressDialogFragment();
                            // The user cannot dismiss the dialog. onDone dismisses it after
                            // sendBill returns.
                            pf.setCancelable(false);
                            pf.show(BillPayActivity.this.getSupportFragmentManager(), null);
                            // sendBill blocks, so it runs on a new thread rather than on the UI
                            // thread where tick runs.
                            new Thread(() -> onDone(pf)).start();
                        }
                        // Cancelling stops further ticks. Zeroing progress keeps a tick already
                        // queued on the UI thread from passing the threshold and sending again.
                        pressTimer.cancel();
                        progress = 0;
                    } else {
                        progress = progress + 1.2;
                        confirmButton.setProgress((int) progress);
                    }
                }

                @Override
                public void run() {
                    runOnUiThread(this::tick);
                }
            };
            // The first tick runs at once, then every 20 ms.
            timer.scheduleAtFixedRate(pressTimer, 0, 20);
        }
        // Returning true consumes every event, so the button's own click handling never runs.
        return true;
    }

    private void openInbox(View v) {
        // SINGLE_TOP reuses an InboxActivity already at the top of the stack instead of adding a
        // second one.
        startActivity(new Intent(this, InboxActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    private void saveHistory(ArrayList<String> saved) {
        // commit writes synchronously, which is why onStop calls this on its own thread.
        historyPrefs.edit().putString("history", new Gson().toJson(saved)).commit();
    }

    /**
     * This returns "" when the bill number or amount is empty. sendBill treats that as "nothing
     * to send". The fields are joined with "*", for example code*12345*01700000000*500.
     */
    private String buildMessage() {

        // Only these two fields are required. An empty mobile number gives, for example,
        // code*12345**500.
        if (!billNumberInput.getText().toString().isEmpty() && !amountInput.getText().toString().isEmpty()) {

            switch (operatorSpinner.getSelectedItemPosition()) {
                case 0:
                    String code = prepaidRadio.isChecked() ? BillType.BPDB_Pre_Code.getCode() : BillType.BPDB_Pos_Code.getCode();
                    return code + "*" + billNumberInput.getText().toString() + "*" +
                            mobileInput.getText().toString() +
                            "*" + amountInput.getText().toString();
                case 1:
                    code = postpaidRadio.isChecked() ? BillType.Palli_Post_Code.getCode() : BillType.Palli_Post_Code.getCode();
                    // A checked local option puts "*local" right before the bill number, for
                    // example code*local12345*01700000000*500.
                    return code + (postpaidRadio.isChecked() ? "*" : "*local") + billNumberInput.getText().toString() + "*" +
                            mobileInput.getText().toString() +
                            "*" + amountInput.getText().toString();
                case 2:
                    return BillType.Akash_DTH_Code.getCode() + "*" + billNumberInput.getText().toString() + "*" +
                            mobileInput.getText().toString() +
                            "*" + amountInput.getText().toString();
                // DESCO carries no mobile number, matching the row that onItemSelected hides:
                // code*12345*500.
                case 3:
                    return BillType.DESCO.getCode() + "*" + billNumberInput.getText().toString() + "*" +
                            amountInput.getText().toString();
            }
        }
        // This is also the result for any spinner position outside 0 to 3.
        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityStyler.setAppColor(this, ActivityStyler.getAppColor(this));
        ActivityStyler.setThemeMode(this, ActivityStyler.getThemeMode(this));
        ActivityStyler.setLanguage(this, ActivityStyler.getLanguage(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bill_pay);

        IronSource.setMetaData("Facebook_IS_CacheFlag","ALL");
        // The SDK is initialised before loadAds creates its banner and interstitial.
        IronSource.init(BillPayActivity.this, getString(R.string.ironSourceAppId));
        // setupViews must come before setupOperators, which uses the spinner, the bill-number
        // field and the history preferences that setupViews looks up.
        setupViews();
        setupOperators();
        loadAds(BillPayActivity.this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwards pause and resume to IronSource.
        IronSource.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IronSource.onResume(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears any success or error state left from the last confirmation.
        confirmButton.setProgress(0);
        // The confirm button is hidden only when sending by SMS without SEND_SMS permission, and
        // the permission button takes its place then. Every other mode shows the confirm button.
        if ((LaunchActivity.prefs.getString("send_using", "")
                .equals("sms") && UiUtils.hasPermission(this, Manifest.permission.SEND_SMS))
                || !LaunchActivity.prefs.getString("send_using", "").equals("sms")) {
            confirmButton.setVisibility(View.VISIBLE);
            allowSmsButton.setVisibility(View.GONE);
        } else {
            confirmButton.setVisibility(View.GONE);
            allowSmsButton.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A copy is saved, so the worker thread never reads the list while the UI thread changes
        // it.
        ArrayList<String> saved = new ArrayList<>(history);
        new Thread(() -> saveHistory(saved)).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the Timer thread and drops any pending press or release task.
        timer.cancel();
    }
}
