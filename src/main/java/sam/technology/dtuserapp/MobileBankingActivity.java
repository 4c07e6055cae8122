/*
 * Builds a mobile money transfer request for one of three services: the user enters a number,
 * picks a service and an amount, then holds the confirm button until its progress fills. The
 * request text "code*number*amount" is sent online through LaunchActivity.sendUserMessage or as
 * SMS through LaunchActivity.sendSms, following the send_using preference saved at login; demo
 * mode only animates the button. Text watchers and the spinner listener keep mobileNumber, amount
 * and selectedService in step with the fields, and sendTransfer reads those on a worker thread.
 * Numbers sent successfully go into an in-memory history of at most 100 entries, saved as JSON in
 * its own preferences file on stop and reloaded at start. IronSource banner and interstitial ads
 * load at start, and an interstitial is requested again after each request.
 */
package sam.technology.dtuserapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dd.CircularProgressButton;
import com.google.android.material.button.MaterialButton;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

import app.ui.ContactPickerDialog;
import app.ui.OperatorListAdapter;
import app.ui.ProgressDialogFragment;
import app.ui.UiUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import sam.technology.easy.R;

public class MobileBankingActivity extends AppCompatActivity {
    /**
     * One map per service with name, icon, service (the preference key of its enabled flag) and
     * code; list order fixes the spinner positions that sendTransfer switches on.
     */
    private final ArrayList<HashMap<String, Object>> serviceList = new ArrayList<>();
    private AutoCompleteTextView numberField;
    private TextView numberWarning;
    private Spinner operatorSpinner;
    private EditText amountInput;
    private MaterialButton permissionButton;
    private CircularProgressButton confirmButton;
    private SharedPreferences historyPrefs;

    /**
     * Rises by 1.2 every 20 ms while the button is held; it passes 96 after roughly 80 ticks,
     * about 1.6 seconds.
     */
    private double holdProgress = 0;
    /**
     * Each stays empty while its field is empty or invalid, which makes sendTransfer refuse to
     * send.
     */
    private String mobileNumber = "", amount = "", selectedService = "";
    /**
     * Both tasks run on the single timer below, which is cancelled in onDestroy.
     */
    TimerTask releaseTimer, holdTimer;
    private final Timer timer = new Timer();
    private ArrayList<String> numberHistory = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Styling is applied before super.onCreate, as on the login screen.
        ActivityStyler.setAppColor(this, ActivityStyler.getAppColor(this));
        ActivityStyler.setThemeMode(this, ActivityStyler.getThemeMode(this));
        ActivityStyler.setLanguage(this, ActivityStyler.getLanguage(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobile_banking);
        IronSource.setMetaData("Facebook_IS_CacheFlag", "ALL");
        // The SDK is initialised before loadAds creates the banner and interstitial.
        IronSource.init(this, getString(R.string.ironSourceAppId));
        bindViews();
        setupServices();
        loadAds(this);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindViews() {

        Toolbar toolbar = findViewById(R.id.toolBar);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        // Shows the mode chosen at login, e.g. "Using ONLINE", "Using SMS" or "Using DEMO".
        toolbar.setSubtitle("Using " + LaunchActivity.prefs.getString("send_using", "").toUpperCase());

        ImageView inboxBtn = findViewById(R.id.toolbarInboxIcon), pickContact = findViewById(R.id.selectNumberFromContactsIcon);
        numberField = findViewById(R.id.mobile_number);
        numberWarning = findViewById(R.id.mobile_number_warning);
        operatorSpinner = findViewById(R.id.operatorSpinner);
        amountInput = findViewById(R.id.money_amount);
        permissionButton = findViewById(R.id.allow_sms_permission);
        confirmButton = findViewById(R.id.confirm_button);
        // History is kept in its own preferences file, apart from the login preferences.
        historyPrefs =getSharedPreferences("mbanknumber_history", MODE_PRIVATE);
        inboxBtn.setOnClickListener(this::openInbox);
        numberField.setOnFocusChangeListener(this::onNumberFocusChanged);
        amountInput.setOnFocusChangeListener(this::onAmountFocusChanged);
        pickContact.setOnClickListener(this::pickContact);
        numberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A number counts as valid when it is longer than 10 characters and starts with
                // "01": an 11-digit "01…" passes, a 10-digit one shows the warning and clears
                // mobileNumber.
                if (numberField.getText().toString().length() > 10 && numberField.getText().toString().startsWith("01")) {
                    numberWarning.setVisibility(View.INVISIBLE);
                    mobileNumber = numberField.getText().toString();
                } else {
                    numberWarning.setVisibility(View.VISIBLE);
                    mobileNumber = "";
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The service code comes from the adapter at the selected position.
                selectedService = ((OperatorListAdapter) operatorSpinner.getAdapter()).getCode(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> p) {
            }
        });
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty amount hides the cursor and clears amount; otherwise amount mirrors the
                // text.
                if (amountInput.getText().toString().equals("")) {
                    amountInput.setCursorVisible(false);
                    amount = "";
                } else {
                    amountInput.setCursorVisible(true);
                    amount = amountInput.getText().toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        permissionButton.setOnClickListener(this::requestSmsPermissions);
        confirmButton.setOnTouchListener(this::onSendTouch);
    }

    private void loadAds(Activity activity) {
        // The banner goes in at index 0 of its container and is made visible once loaded.
        IronSourceBannerLayout banner = IronSource.createBanner(activity, ISBannerSize.BANNER);
        FrameLayout.LayoutParams bannerLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        ((FrameLayout) findViewById(R.id.bannerContainer)).addView(banner, 0, bannerLayoutParams);
        banner.setBannerListener(new BannerListener() {
            @Override
            public void onBannerAdLoaded() {
                banner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onBannerAdLoadFailed(IronSourceError error) {
                Log.d("MobileBankingActivity | BannerError " + error.getErrorCode(), error.getErrorMessage());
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
                // The interstitial is shown as soon as it loads, so every loadInterstitial call
                // leads to an ad once one is available.
                IronSource.showInterstitial();
            }

            @Override
            public void onInterstitialAdLoadFailed(IronSourceError error) {
                Log.d("MobileBankingActivity | IntestinalError " + error.getErrorCode(), error.getErrorMessage());
            }

            @Override
            public void onInterstitialAdOpened() {
            }

            @Override
            public void onInterstitialAdShowSucceeded() {
            }

            @Override
            public void onInterstitialAdShowFailed(IronSourceError error) {
            }

            @Override
            public void onInterstitialAdClosed() {
            }

            @Override
            public void onInterstitialAdClicked() {
            }
        });
        IronSource.loadInterstitial();
    }

    /**
     * setup dt services, number-history and operator list adapter
     */
    private void setupServices() {
        // Bkash, Nagad and Rocket are added in that order, giving them spinner positions 0, 1 and
        // 2.
        HashMap<String, Object> bkService = new HashMap<>();
        bkService.put("name", "Bkash");
        bkService.put("icon", R.drawable.service_bkash);
        bkService.put("service", "bkService");
        bkService.put("code", ServiceCodes.Bkash_Code.getCode());
        serviceList.add(bkService);
        HashMap<String, Object> ngService = new HashMap<>();
        ngService.put("name", "Nagad");
        ngService.put("icon", R.drawable.service_nagad);
        ngService.put("service", "ngService");
        ngService.put("code", ServiceCodes.Nagad_Code.getCode());
        serviceList.add(ngService);
        HashMap<String, Object> rkService = new HashMap<>();
        rkService.put("name", "Rocket");
        rkService.put("icon", R.drawable.service_rocket);
        rkService.put("service", "rkService");
        rkService.put("code", ServiceCodes.Rocket_Code.getCode());
        serviceList.add(rkService);
        operatorSpinner.setAdapter(new OperatorListAdapter(this, serviceList));
        // Stored history is parsed only when present; otherwise the empty list from the field
        // initialiser is kept.
        if (!historyPrefs.getString("history", "").equals("")) {
            numberHistory = new Gson().fromJson(historyPrefs.getString("history", ""), new TypeToken<ArrayList<String>>() {
            }.getType());
        }
        numberField.setAdapter(new ArrayAdapter<>(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, numberHistory));
    }

    /**
     * The number is recorded before the fields are cleared; clearing them fires the watchers,
     * which reset mobileNumber and amount to empty.
     */
    private void resetForm() {
        addToHistory(numberField.getText().toString());
        numberField.setText("");
        amountInput.setText("");
        UiUtils.showRequestDone(this, true);
    }

    private void onNavigationClick(View backBtn) {
        onBackPressed();
    }

    private void openInbox(View inboxBtn) {
        startActivity(new Intent(this, InboxActivity.class));
    }

    /**
     * Focus puts the cursor at the end of the existing text.
     */
    private void onNumberFocusChanged(View numberView, boolean focus) {
        if (focus) {
            numberField.setSelection(numberField.getText().toString().length());
        }
    }

    private void onAmountFocusChanged(View amountView, boolean focus) {
        if (focus) {
            amountInput.setSelection(amountInput.getText().toString().length());
        }
    }

    private void pickContact(View pickContactBtn) {
        new ContactPickerDialog(numberField).show(getSupportFragmentManager(), "");
    }

    private void requestSmsPermissions(View permissionBtn) {
        // SMS sending needs these permissions; onStart checks again on return and swaps the
        // buttons.
        UiUtils.requestPermissions(
                this,
                new String[]{
                        Manifest.permission.SEND_SMS,
                        Manifest.permission.RECEIVE_SMS,
                        Manifest.permission.READ_PHONE_STATE},
                0);
    }

    // holding the button fills its progress; the request is sent once it is nearly full, releasing resets it
    private boolean onSendTouch(View sendBtn, MotionEvent event) {
        // Release or cancel stops the hold timer and resets progress 20 ms later, which lets any
        // tick already posted to the UI thread run before the reset.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            holdTimer.cancel();
            releaseTimer = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(this::resetHold);
                }

                private void resetHold() {
                    confirmButton.setProgress(0);
                    holdProgress = 0;
                }

            };
            timer.schedule(releaseTimer, 20);
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Each press starts again from zero, with ticks every 20 ms beginning immediately.
            holdProgress = 0;
            confirmButton.setProgress(0);

            holdTimer = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(this::advanceHold);
                }

                private void advanceHold() {
                    // Demo mode sends nothing and only marks the button full; the other modes show
                    // a non-cancellable progress dialog while sendTransfer runs on a worker
                    // thread, then show 100 on success or -1 on failure.
                    if (holdProgress > 96) {
                        if (LaunchActivity.prefs.getString("send_using", "").equals("demo")) {
                            confirmButton.setProgress(100);
                            IronSource.loadInterstitial();
                        } else {
                            final ProgressDialogFragment loading = new ProgressDialogFragment();
                            loading.setCancelable(false);
                            loading.show(getSupportFragmentManager(), null);
                            (new Thread(() -> {
                                if (sendTransfer())
                                    runOnUiThread(this::completeHold);
                                else
                                    runOnUiThread(this::failHold);
                                runOnUiThread(loading::dismiss);
                            })).start();
                        }
                        // Cancelling here means one hold sends at most one request.
                        holdTimer.cancel();
                        holdProgress = 0;
                    } else {
                        holdProgress += 1.2;
                        confirmButton.setProgress((int) holdProgress);
                    }
                }

                private void completeHold() {
                    confirmButton.setProgress(100);
                    IronSource.loadInterstitial();
                }

                private void failHold() {
                    confirmButton.setProgress(-1);
                }

            };
            timer.scheduleAtFixedRate(holdTimer, 0, 20);
        }
        return true;
    }

    private void saveHistory(ArrayList<String> history) {
        // commit writes synchronously, which is why onStop calls this on a separate thread.
        historyPrefs.edit().putString("history", new Gson().toJson(history)).commit();
    }

    /**
     * Runs on a worker thread. It returns false when any field is empty or when the selected
     * service's flag is the string "false"; a missing flag counts as enabled. E.g. code C, number
     * N and amount 500 give the message "C*N*500".
     */
    public boolean sendTransfer() {
        if (!mobileNumber.isEmpty() && !amount.isEmpty() && !selectedService.isEmpty()) {
            switch (operatorSpinner.getSelectedItemPosition()) {
                case 0:
                    if (LaunchActivity.prefs.getString("bkService", "").equals("false"))
                        return false;
                    break;
                case 1:
                    if (LaunchActivity.prefs.getString("ngService", "").equals("false"))
                        return false;
                    break;
                case 2:
                    if (LaunchActivity.prefs.getString("rkService", "").equals("false"))
                        return false;
                    break;
            }
            final String message = selectedService + "*" + mobileNumber + "*" + amount;
            // Evaluation stops early, so sendSms is tried only in sms mode; any other mode falls
            // through to the failure report.
            if ((LaunchActivity.prefs.getString("send_using", "").equals("online") && LaunchActivity.sendUserMessage(message, null)) || (LaunchActivity.prefs.getString("send_using", "").equals("sms") && LaunchActivity.sendSms(MobileBankingActivity.this, message))) {
                runOnUiThread(this::resetForm);
                return true;
            } else
                UiUtils.showRequestDone(this, false);
        }
        return false;
    }

    /**
     * A new number goes to the front and a repeated one keeps its place; past 100 entries the
     * last, oldest one is dropped, and the adapter is rebuilt to show the change.
     */
    public void addToHistory(String number) {
        if (!numberHistory.contains(number))
            numberHistory.add(0, number);
        if (numberHistory.size() > 100)
            numberHistory.remove(numberHistory.size() - 1);
        numberField.setAdapter(new ArrayAdapter<>(getBaseContext(), android.R.layout.simple_list_item_1, numberHistory));
    }

    @Override
    protected void onPause() {
        super.onPause();
        IronSource.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IronSource.onResume(this);
    }

    /**
     * Re-checked on every start: in sms mode without SEND_SMS permission, the permission button
     * replaces the confirm button.
     */
    @Override
    public void onStart() {
        super.onStart();
        confirmButton.setProgress(0);
        if (LaunchActivity.prefs.getString("send_using", "").equals("sms") && !UiUtils.hasPermission(this, Manifest.permission.SEND_SMS)) {
            confirmButton.setVisibility(View.GONE);
            permissionButton.setVisibility(View.VISIBLE);
        } else {
            confirmButton.setVisibility(View.VISIBLE);
            permissionButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A copy is saved so the background write does not see later changes to numberHistory.
        ArrayList<String> history = new ArrayList<>(numberHistory);
        new Thread(() -> saveHistory(history)).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops any running hold or reset task and ends its thread.
        timer.cancel();
    }
}
