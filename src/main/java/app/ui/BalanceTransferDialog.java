/*
 * Shows a non-cancelable dialog where the user enters a recipient number and an amount, then posts
 * a balance transfer to the portal. onCreateView inflates the layout, init checks the account
 * status and binds the views, and prefillHost reads the "parent" argument and may fix a preset
 * recipient. transfer validates the input, rejects sending to the parent number, checks funds with
 * hasSufficientBalance, and enqueues an OkHttp POST. The callback either dismisses on HTTP 200 or
 * restores the buttons, and broadcasts "refresh-userList" so a user list elsewhere can reload.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import sam.technology.dtuserapp.LaunchActivity;
import sam.technology.dtuserapp.SamApplication;

public class BalanceTransferDialog extends DialogFragment {
    private EditText number,amount;
    private MaterialButton closeBtn,actionBtn;
    private ProgressBar progressBar;

    /**
     * Parent number with "+88" removed, set by prefillHost; transfer refuses a recipient equal to
     * it. It stays empty until the arguments are read.
     */
    private String parent="";
    public BalanceTransferDialog() {
        // Required empty public constructor
    }

    /**
     * Returns true only when the user's balance is strictly greater than the amount plus a stock
     * charge plus a per-unit fee. The stock and fee tables are comma-separated strings in prefs,
     * indexed by the user's level minus one. For example, level "2" picks index 1; with stock 10
     * and fee 0.02, an amount of 100 gives totalCharge 10 + 2 = 12, so a balance of 112 fails and
     * 112.01 passes. Any exception, such as a missing key, an index out of range or unparsable
     * text, leaves the result false.
     */
    private static boolean hasSufficientBalance(double amount){
        boolean sufficientBalance=false;
        try {
            ArrayList<String> stockbal = new ArrayList<>(Arrays.asList(LaunchActivity.prefs.getString("stockBal", "").split(",")));
            ArrayList<String> ftcharge = new ArrayList<>(Arrays.asList(LaunchActivity.prefs.getString("ftCharge", "").split(",")));
            String stock,charge;
            // A non-empty stockBal in userInfo overrides the level table; an absent or empty value
            // falls back to the table entry.
            if (LaunchActivity.userInfo.containsKey("stockBal")){
                if (!Objects.requireNonNull(LaunchActivity.userInfo.get("stockBal")).toString().equals("")){
                    stock=Objects.requireNonNull(LaunchActivity.userInfo.get("stockBal")).toString();
                }else {
                    stock=stockbal.get((int) (Double.parseDouble(Objects.requireNonNull(LaunchActivity.userInfo.get("level")).toString())-1));
                }
            }else {
                stock=stockbal.get((int) (Double.parseDouble(Objects.requireNonNull(LaunchActivity.userInfo.get("level")).toString())-1));
            }
            // The fee always comes from the level table, with no per-user override.
            charge=ftcharge.get((int) (Double.parseDouble(Objects.requireNonNull(LaunchActivity.userInfo.get("level")).toString())-1));
            
            // Check if user has sufficient balance for transfer
            double totalCharge = Double.parseDouble(stock) + (Double.parseDouble(charge) * amount);
            double userBalance = Double.parseDouble(Objects.requireNonNull(LaunchActivity.userInfo.get("balance")).toString());
            
            if (userBalance > amount + totalCharge) {
                sufficientBalance = true;
            }
        }catch (Exception e){
        }
        return sufficientBalance;
    }

    /**
     * If the status is anything but "enabled" (case ignored), the dialog dismisses, leaves the
     * view fields null and sets no click handlers, which is why prefillHost checks number for
     * null.
     */
    private void init(View v) {
        boolean isEnabled;
        isEnabled = Objects.requireNonNull(LaunchActivity.userInfo.get("status")).toString().equalsIgnoreCase("enabled");
        if (!isEnabled){
            UiUtils.showToastOnMainThread(requireContext(),getString(sam.technology.easy.R.string.account_disabled_error));
            dismiss();
        }else {
            number = v.findViewById(sam.technology.easy.R.id.number);
            amount = v.findViewById(sam.technology.easy.R.id.amount);

            closeBtn = v.findViewById(sam.technology.easy.R.id.closeBtn);
            actionBtn = v.findViewById(sam.technology.easy.R.id.saveBtn);

            progressBar = v.findViewById(sam.technology.easy.R.id.progressBar);
            
            closeBtn.setOnClickListener(btn->onCloseClick(btn));
            actionBtn.setOnClickListener(btn->transfer(btn));
        }
    }
    /**
     * Must run after init so number is bound. A "number" argument fixes the recipient and disables
     * editing of it.
     */
    private void prefillHost(){
        parent=requireArguments().getString("parent").replace("+88","");
        if (number != null && requireArguments().containsKey("number")) {
            number.setEnabled(false);
            number.setText(requireArguments().getString("number"));
        }
    }
    private void onCloseClick(View v) {
        dismiss();
    }
    private void transfer(View view) {
        // Every minus sign is removed, so "1-0" becomes "10"; this stripped text is what gets
        // checked against the balance and sent.
        String transferAmount = amount.getText().toString().replace("-","");
        // Stripping "+88" lets the prefixed and unprefixed forms of a number compare equal with
        // parent.
        String recipientNumber = number.getText().toString().replace("+88","");
        // The raw amount text is checked here, so a leading minus fails the "<= 0" test before the
        // stripped transferAmount is used. Text that does not parse throws out of this handler instead
        // of showing a toast.
        if(number.getText().toString().isEmpty()||amount.getText().toString().isEmpty()||Double.parseDouble(amount.getText().toString())<=0) {
            UiUtils.showToastOnMainThread(requireContext().getApplicationContext(),"Input Where?");
        }else {
            // Sending to the parent's own number is rejected before any balance check or request.
            if (recipientNumber.equals(parent)) {
                UiUtils.showToastOnMainThread(requireContext().getApplicationContext(),"Transfer Failed!! No Transferable User Found For This Number.");
            }else {
                if (hasSufficientBalance(Double.parseDouble(transferAmount))) {
                    JSONObject jsonBody = new JSONObject();
                    try {
                        jsonBody.put("number", recipientNumber);
                        jsonBody.put("amount", transferAmount);
                    } catch (JSONException e) {
                        UiUtils.showToastOnMainThread(requireContext(), e.getMessage());
                        return;
                    }

                    // Hiding both buttons while the request is in flight blocks a second
                    // submission and, since the dialog is not cancelable, any way to close it
                    // until a callback restores them or dismisses.
                    progressBar.setVisibility(View.VISIBLE);
                    actionBtn.setVisibility(View.GONE);
                    closeBtn.setVisibility(View.GONE);

                    // OkHttp runs these callbacks on its own thread, so view changes go through
                    // runOnUiThread.
                    okhttp3.Callback callback = new okhttp3.Callback() {
                        @Override
                        public void onResponse(okhttp3.Call call, Response response) {
                            // A detached fragment returns early, since requireActivity would throw
                            // once the fragment has no activity.
                            if (getActivity()==null) return;
                            // Broadcast to update user list
                            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(new Intent("refresh-userList"));
                            // The body is read here, off the UI thread
                            String body;
                            try {
                                body = Objects.requireNonNull(response.body()).string();
                            } catch (IOException e) {
                                // A body read error is handed to onFailure so the buttons come
                                // back as they would for a network error.
                                onFailure(call, e);
                                return;
                            }
                            requireActivity().runOnUiThread(() -> {
                                try {
                                    // Only status 200 counts as success; its body text is shown
                                    // and the dialog closes. Any other code shows the body with a
                                    // failure prefix and re-enables the buttons.
                                    if (response.code()==200) {
                                        UiUtils.showToastOnMainThread(requireContext().getApplicationContext(), body);
                                        dismiss();
                                    } else {
                                        UiUtils.showToastOnMainThread(requireContext().getApplicationContext(),"Transfer Failed!! "+body);
                                        progressBar.setVisibility(View.GONE);
                                        actionBtn.setVisibility(View.VISIBLE);
                                        closeBtn.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception e) {
                                    // An exception while showing the result closes the dialog
                                    // rather than leaving the buttons hidden.
                                    UiUtils.showToastOnMainThread(requireContext(),e.getMessage());
                                    dismiss();
                                }
                            });
                        }
                        @Override
                        public void onFailure(okhttp3.Call call, IOException e) {
                            if (getActivity()==null) return;
                            requireActivity().runOnUiThread(() -> {
                                UiUtils.showToastOnMainThread(requireContext().getApplicationContext(),"Transfer Failed!! "+ e.getMessage());
                                progressBar.setVisibility(View.GONE);
                                actionBtn.setVisibility(View.VISIBLE);
                                closeBtn.setVisibility(View.VISIBLE);
                                // Failure also refreshes the user list, so both outcomes trigger a
                                // reload.
                                LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(new Intent("refresh-userList"));
                            });
                        }

                    };

                    // The userid header carries the raw "parent" argument, still with any "+88",
                    // unlike the stripped parent field. time is a readable English-locale local
                    // time and timestamp is epoch milliseconds, both taken when the request is
                    // built.
                    Request request = new Request.Builder()
                            .url(SamApplication.getPortalUrl()+getString(sam.technology.easy.R.string.project_id)+"/balanceTransfer")
                            .header("project",getString(sam.technology.easy.R.string.firebase_database_url).replace("https://",""))
                            .header("userid",requireArguments().getString("parent"))
                            .header("time",new SimpleDateFormat("d MMM yyyy h-mm-s a", Locale.ENGLISH).format(Calendar.getInstance().getTime()))
                            .header("timestamp", String.valueOf(System.currentTimeMillis()))
                            .post(RequestBody.create(jsonBody.toString(), MediaType.parse("application/json; charset=utf-8")))
                            .build();

                    // A new client is built for each transfer with 30-second connect, write and
                    // read timeouts; enqueue returns at once and the result arrives in the
                    // callback.
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    builder.connectTimeout(30, TimeUnit.SECONDS)
                            .writeTimeout(30, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .build()
                            .newCall(request)
                            .enqueue(callback);
                }else {
                    UiUtils.showToastOnMainThread(requireContext().getApplicationContext(),"Transfer Failed!! You Have Insufficient Balance.");
                }
            }
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        // Full width, height fitted to the content.
        requireDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(sam.technology.easy.R.layout.balance_transfer_dialog_fragment, container, false);
        // This requests FEATURE_NO_TITLE, which Android allows only before the dialog's content is
        // set, so it runs here before the view is returned.
        UiUtils.makeDialogTransparent(requireDialog());
        // Back presses and outside taps do not close it; the close button or a finished transfer
        // does.
        setCancelable(false);
        // init must precede prefillHost, which reads the number field that init binds.
        init(v);
        prefillHost();
        return v;
    }
}
