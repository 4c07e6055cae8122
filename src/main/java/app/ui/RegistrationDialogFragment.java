/*
 * Shows a dialog in which an enabled user registers a new account at a lower level, then posts
 * that registration to a portal over HTTP. The view setup reads the caller's level and status from
 * the static LaunchActivity prefs and userInfo. It fills the level spinner and keeps selectedLevel
 * in step with the chosen item. The add button checks the form and compares the caller's balance
 * with stock balance plus the charge for the chosen level. Only then does it post a JSON body
 * asynchronously. The OkHttp callback reads the reply on its worker thread and hands UI changes to
 * the main thread, which either closes the dialog on HTTP 200 or restores the buttons.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.button.MaterialButton;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import sam.technology.dtuserapp.LaunchActivity;
import sam.technology.dtuserapp.SamApplication;
import sam.technology.easy.R;

/**
 * The dialog cannot be cancelled, and its arguments must hold a "parent" string, which is sent as
 * the userid header on submit.
 */
public class RegistrationDialogFragment extends DialogFragment {

    /**
     * Numeric level parsed from the spinner text, for example 4.0 for "Level 4 - DGM". It stays 0
     * until an item is selected.
     */
    private double selectedLevel = 0;
    private EditText numberField, nameField, portalPassField;
    private Spinner levelSpinner;
    private MaterialButton closeButton, addButton;
    /**
     * Spinner labels appended in setupViews. The list stays empty when the stored user level is
     * not one of "1" to "5".
     */
    private final ArrayList<String> options = new ArrayList<>();
    private ProgressBar progressBar;

    public RegistrationDialogFragment() {

    }

    /**
     * Level n maps to entry n-1 of the comma-separated "regCharge" preference: with "50,100,200",
     * level 2 gives "100". A level past the end of the list throws.
     */
    private String getRegCharge(int level) {
        ArrayList<String> regCharge = new ArrayList<>(Arrays.asList(LaunchActivity.prefs.getString("regCharge", "").split(",")));
        return regCharge.get(level - 1);
    }

    private void setupViews(View view) {
        //check account is enabled or not
        if (!Objects.requireNonNull(LaunchActivity.userInfo.get("status")).toString().equalsIgnoreCase("enabled")) {
            // A status other than enabled closes the dialog before any view or listener is wired,
            // so the add path cannot run.
            UiUtils.showToastOnMainThread(requireContext(), getString(R.string.account_disabled_error));
            dismiss();
            return;
        }
        numberField = view.findViewById(R.id.number);
        nameField = view.findViewById(R.id.name);
        levelSpinner = view.findViewById(R.id.levelSpinner);
        portalPassField = view.findViewById(R.id.portalPass);
        closeButton = view.findViewById(R.id.closeBtn);
        addButton = view.findViewById(R.id.add_new);
        progressBar = view.findViewById(R.id.progressBar);
        TextView levelChargeView = view.findViewById(R.id.levelCharge);
        closeButton.setOnClickListener(this::onCloseClicked);
        addButton.setOnClickListener(this::onAddClicked);
        // The cases have no break, so each case falls through to every lower level. A user at "3"
        // gets levels 4, 5 and 6, a user at "1" gets all five, and any other value adds nothing.
        switch (LaunchActivity.prefs.getString("user_level", "")) {
            case "1":
                options.add("Level 2 - Sub Admin");
            case "2":
                options.add("Level 3 - House");
            case "3":
                options.add("Level 4 - DGM");
            case "4":
                options.add("Level 5 - Dealer");
            case "5":
                options.add("Level 6 - Retailor");
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireActivity().getBaseContext(), android.R.layout.simple_spinner_dropdown_item, options);
        levelSpinner.setAdapter(adapter);
        levelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view,
                                       int i, long l) {
                // Strips every non-digit, so "Level 5 - Dealer" becomes "5" and selectedLevel
                // becomes 5.0.
                selectedLevel = Double.parseDouble(levelSpinner.getSelectedItem().toString().replaceAll("[^0-9]+", ""));//extract level from levelspinner
                switch (levelSpinner.getSelectedItem().toString()) {//registration charge of the selected level
                    case "Level 2 - Sub Admin":
                        // Each case fills the same fixed label with the charge for its own level.
                        // Offering level n therefore needs "regCharge" to hold at least n-1
                        // entries.
                        levelChargeView.setText("\u09b0\u09c7\u099c\u09bf\u09b8\u09cd\u099f\u09cd\u09b0\u09c7\u09b6\u09a8 \u0996\u09b0\u099a : %Charge BDT".replace("%Charge", getRegCharge(2)));
                        break;
                    case "Level 3 - House":
                        levelChargeView.setText("\u09b0\u09c7\u099c\u09bf\u09b8\u09cd\u099f\u09cd\u09b0\u09c7\u09b6\u09a8 \u0996\u09b0\u099a : %Charge BDT".replace("%Charge", getRegCharge(3)));
                        break;
                    case "Level 4 - DGM":
                        levelChargeView.setText("\u09b0\u09c7\u099c\u09bf\u09b8\u09cd\u099f\u09cd\u09b0\u09c7\u09b6\u09a8 \u0996\u09b0\u099a : %Charge BDT".replace("%Charge", getRegCharge(4)));
                        break;
                    case "Level 5 - Dealer":
                        levelChargeView.setText("\u09b0\u09c7\u099c\u09bf\u09b8\u09cd\u099f\u09cd\u09b0\u09c7\u09b6\u09a8 \u0996\u09b0\u099a : %Charge BDT".replace("%Charge", getRegCharge(5)));
                        break;
                    case "Level 6 - Retailor":
                        levelChargeView.setText("\u09b0\u09c7\u099c\u09bf\u09b8\u09cd\u099f\u09cd\u09b0\u09c7\u09b6\u09a8 \u0996\u09b0\u099a : %Charge BDT".replace("%Charge", getRegCharge(6)));
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    /**
     * Validates the number, checks the balance, builds the JSON body, hides the buttons and
     * enqueues the POST. The buttons return only through the callback.
     */
    private void onAddClicked(View view) {
        // Only the number is required. The name may be empty, and the portal password is sent only
        // when it is filled in.
        if (numberField.getText().toString().equals("")) {
            UiUtils.showToastOnMainThread(requireContext().getApplicationContext(), "Number Can't be Empty." + "\uD83D\uDE44");
        } else {
            //check this user has enough balance
            if (hasSufficientBalance(selectedLevel)) {
                JSONObject jsonObject = new JSONObject();
                try {
                    // Removes every "+88" in the text, so "+88017..." is sent as "017...".
                    jsonObject.put("number", numberField.getText().toString().replace("+88", ""));
                    jsonObject.put("name", nameField.getText().toString());
                    if (!portalPassField.getText().toString().equals("")) {
                        jsonObject.put("portalPass", portalPassField.getText().toString());
                    }
                    // The cast sends the level as a whole-number string: 4.0 becomes "4".
                    jsonObject.put("level", String.valueOf((long) selectedLevel));
                } catch (JSONException e) {
                    UiUtils.showToastOnMainThread(requireContext(), e.getMessage());
                    return;
                }
                // Hiding both buttons stops a second submit or a close while the request is in
                // flight.
                progressBar.setVisibility(View.VISIBLE);
                addButton.setVisibility(View.GONE);
                closeButton.setVisibility(View.GONE);

                Callback httpCallback = new Callback() {
                    // Runs on the main thread. It shows the I/O error and brings the buttons back
                    // so the user can retry.
                    private void onRegistrationFailed(IOException e) {
                        UiUtils.showToastOnMainThread(requireContext().getApplicationContext(), "Registration Failed!! " + e.getMessage());
                        progressBar.setVisibility(View.GONE);
                        addButton.setVisibility(View.VISIBLE);
                        closeButton.setVisibility(View.VISIBLE);
                    }

                    // Runs on the main thread. HTTP 200 shows the server body and closes the
                    // dialog. Any other code shows the body and restores the buttons. An exception
                    // shows its message and closes the dialog.
                    private void onRegistrationResponse(Response response, String body) {
                        try {
                            if (response.code() == 200) {
                                UiUtils.showToastOnMainThread(requireContext().getApplicationContext(), body);
                                dismiss();
                            } else {
                                UiUtils.showToastOnMainThread(requireContext().getApplicationContext(),
                                        "Registration Failed!! " + body);
                                progressBar.setVisibility(View.GONE);
                                addButton.setVisibility(View.VISIBLE);
                                closeButton.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            UiUtils.showToastOnMainThread(requireContext(), e.getMessage());
                            dismiss();
                        }
                    }

                    @Override
                    public void onResponse(Call httpCall,
                                  Response httpResponse) {
                        // OkHttp calls this on a worker thread. If the fragment is detached by
                        // then, the result is dropped so that requireActivity cannot throw.
                        if (getContext() == null) {
                            return;
                        }
                        // The body is read here, then the UI thread takes over the views.
                        String body;
                        try {
                            // Reading the body is I/O, so it happens here off the main thread. A
                            // read failure goes to onFailure and is shown like a network error.
                            body = Objects.requireNonNull(httpResponse.body()).string();
                        } catch (IOException e) {
                            onFailure(httpCall, e);
                            return;
                        }
                        requireActivity().runOnUiThread(() -> onRegistrationResponse(httpResponse, body));
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Drops the failure when the fragment is detached, as onResponse does.
                        if (getContext() == null) {
                            return;
                        }
                        requireActivity().runOnUiThread(() -> onRegistrationFailed(e));
                    }
                };
                Request httpRequest = new Request.Builder()
                        .url(SamApplication.getPortalUrl() + getString(R.string.project_id) + "/userRegistration")
                        .header("project", getString(R.string.firebase_database_url).replace("https://", ""))
                        .header("userid", requireArguments().getString("parent"))
                        .header("time", new SimpleDateFormat("d MMM yyyy h-mm-s a", Locale.ENGLISH).format(Calendar.getInstance().getTime()))
                        .header("timestamp", String.valueOf(System.currentTimeMillis()))
                        .post(RequestBody.create(jsonObject.toString(), MediaType.parse("application/json; charset=utf-8")))
                        .build();
                // Each submit builds its own client with 30-second connect, write and read
                // timeouts. The enqueue call returns at once and the callback runs later.
                OkHttpClient httpClient = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS).build();
                httpClient.newCall(httpRequest).enqueue(httpCallback);
            } else {
                UiUtils.showToastOnMainThread(requireContext().getApplicationContext(), "Registration Failed!! You Have Insufficient Balance");
            }
        }
    }

    /**
     * Checks whether userInfo "balance" is at least the stock balance plus the charge for
     * targetLevel. Example: balance 500, stock balance 100, charges "50,100,300" and target 3 give
     * 500 >= 400, which is true. Any parse, null or index failure returns false, including a
     * selectedLevel still at 0, which reads index -1.
     */
    private static boolean hasSufficientBalance(double targetLevel) {
        try {
            ArrayList<String> stockBal = new ArrayList<>(Arrays.asList(LaunchActivity.prefs.getString("stockBal", "").split(",")));
            ArrayList<String> regCharge = new ArrayList<>(Arrays.asList(LaunchActivity.prefs.getString("regCharge", "").split(",")));
            String[] stockBalance = new String[1];
            String[] regAmount = new String[1];
            if (LaunchActivity.userInfo.containsKey("stockBal")) {
                // A non-empty "stockBal" in userInfo takes precedence. Otherwise the preference
                // list is indexed by the caller's own level, so level "2" reads entry 1.
                if (!Objects.requireNonNull(LaunchActivity.userInfo.get("stockBal")).toString().equals("")) {
                    stockBalance[0] = Objects.requireNonNull(LaunchActivity.userInfo.get("stockBal")).toString();
                } else {
                    stockBalance[0] = stockBal.get((int) (Double.parseDouble(Objects.requireNonNull(LaunchActivity.userInfo.get("level")).toString()) - 1));
                }
            } else {
                stockBalance[0] = stockBal.get((int) (Double.parseDouble(Objects.requireNonNull(LaunchActivity.userInfo.get("level")).toString()) - 1));
            }
            // Target level 3 takes the third entry of "regCharge".
            regAmount[0] = regCharge.get((int) (targetLevel - 1));
            return Double.parseDouble(Objects.requireNonNull(LaunchActivity.userInfo.get("balance")).toString()) >= Double.parseDouble(stockBalance[0]) + Double.parseDouble(regAmount[0]);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Stretches the dialog window to full width with a height that fits its content. getDialog
        // must be non-null at this point.
        Objects.requireNonNull(getDialog()).getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Nullable

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_registration_dialog_fragment, container, false);
        UiUtils.makeDialogTransparent(getDialog());
        // With cancelling off, neither back nor an outside tap closes the dialog. That leaves the
        // close button, a successful or failed-with-exception reply, and the disabled-account
        // check as the ways out.
        setCancelable(false);
        // setupViews may already dismiss here for a disabled account, and the inflated view is
        // still returned.
        setupViews(view);
        setCancelable(false);
        return view;
    }
}
