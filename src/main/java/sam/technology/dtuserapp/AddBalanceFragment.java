/*
 * Dialog that collects an agent number, amount and transaction ID, picks a payment channel from
 * four radio buttons, and sends one star-separated add-balance request. onCreateView inflates the
 * layout, bindViews wires the listeners and opens two preference stores, and showAgentNumbers then
 * fills the agent hints from the "agent_menu_data" store. On send, onSendClick validates the
 * input, shows a non-cancelable progress dialog and hands the message to sendRequest on a new
 * thread. sendRequest chooses online or SMS delivery from LaunchActivity's "send_using" setting
 * and reports the result on the UI thread.
 */
package sam.technology.dtuserapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.button.MaterialButton;

import app.ui.ProgressDialogFragment;
import app.ui.UiUtils;

import java.util.Objects;

import sam.technology.easy.R;

public class AddBalanceFragment extends DialogFragment {
    private EditText agentNumberInput, amountInput, transactionIdInput;
    /**
     * Holds the per-channel agent numbers that showAgentNumbers turns into hint lines.
     */
    private SharedPreferences agentPrefs;
    /**
     * Read only in onSendClick for the demo check; sendRequest reads LaunchActivity.prefs instead.
     */
    private SharedPreferences prefs;
    private TextView rocketWarning, bkAgentText, rkAgentText, ngAgentText, upAgentText;

    /**
     * Must run before showAgentNumbers, because it assigns the agent TextViews and agentPrefs that
     * method reads.
     */
    private void bindViews(View v) {
        rocketWarning = v.findViewById(R.id.rocket12digitWarning);
        agentNumberInput = v.findViewById(R.id.agentNumber);
        amountInput = v.findViewById(R.id.amount);
        transactionIdInput = v.findViewById(R.id.transactionID);

        RadioButton bKash = v.findViewById(R.id.bkash);
        RadioButton nagad = v.findViewById(R.id.nagad);
        RadioButton rocket = v.findViewById(R.id.rocket);
        RadioButton upay = v.findViewById(R.id.upay);

        bkAgentText = v.findViewById(R.id.bk_agent);
        rkAgentText = v.findViewById(R.id.rk_agent);
        ngAgentText = v.findViewById(R.id.ng_agent);
        upAgentText = v.findViewById(R.id.up_agent);

        MaterialButton cancelButton = v.findViewById(R.id.cancel);
        MaterialButton sendButton = v.findViewById(R.id.send);

        agentPrefs = requireContext().getSharedPreferences("agent_menu_data", Context.MODE_PRIVATE);
        prefs = requireContext().getSharedPreferences("pref",Context.MODE_PRIVATE);

        rocket.setOnCheckedChangeListener(this::onRocketCheckedChanged);
        cancelButton.setOnClickListener(this::onCancelClick);
        // The four radio buttons stay locals and reach onSendClick only through this lambda.
        sendButton.setOnClickListener((view) -> onSendClick(bKash,nagad,rocket,upay, view));
    }

    /**
     * For each of the four channels, a missing or empty stored number hides its line; otherwise
     * the line shows the localized label followed by the stored number.
     */
    private void showAgentNumbers(){
        if (agentPrefs.getString("bkash_agent", "").equals(""))
            bkAgentText.setVisibility(View.GONE);
        else{
            bkAgentText.setVisibility(View.VISIBLE);
            bkAgentText.setText(getString(R.string.bkash_agent).concat(agentPrefs.getString("bkash_agent", "")));
        }
        if (agentPrefs.getString("rocket_agent", "").equals(""))
            rkAgentText.setVisibility(View.GONE);
        else{
            rkAgentText.setVisibility(View.VISIBLE);
            rkAgentText.setText(getString(R.string.rocket_agent).concat(agentPrefs.getString("rocket_agent", "")));
        }
        if (agentPrefs.getString("nagad_agent", "").equals(""))
            ngAgentText.setVisibility(View.GONE);
        else{
            ngAgentText.setVisibility(View.VISIBLE);
            ngAgentText.setText(getString(R.string.nagad_agent).concat(agentPrefs.getString("nagad_agent", "")));
        }
        if (agentPrefs.getString("upay_agent", "").equals(""))
            upAgentText.setVisibility(View.GONE);
        else{
            upAgentText.setVisibility(View.VISIBLE);
            upAgentText.setText(getString(R.string.upay_agent).concat(agentPrefs.getString("upay_agent", "")));
        }
    }

    /**
     * The 12-digit warning is visible only while the Rocket button is checked.
     */
    private void onRocketCheckedChanged(CompoundButton compoundButton, boolean checked) {
        rocketWarning.setVisibility(checked?View.VISIBLE:View.GONE);
    }

    private void onCancelClick(View v) {
        this.dismiss();
    }

    // runs on a worker thread: the screen may be gone when the request is done
    private void sendRequest(String msg, ProgressDialogFragment progress, Activity activity) {
        // Succeeds only if the mode is "online" and sendUserMessage returns true, or the mode is
        // "sms" and sendSms returns true; any other mode, including an empty one, counts as
        // failure.
        if((LaunchActivity.prefs.getString("send_using","").equals("online") && LaunchActivity.sendUserMessage(msg,null))
                || (LaunchActivity.prefs.getString("send_using","").equals("sms") && LaunchActivity.sendSms(activity, msg))){
            // The dialog closes only on success, so after a failure the user can correct the
            // fields and retry.
            activity.runOnUiThread(() -> { if(isAdded()){ UiUtils.showRequestDone(activity, true); this.dismiss(); } });
        }else activity.runOnUiThread(() -> { if(isAdded())UiUtils.showRequestDone(activity, false); });
        // Posted after the result task, and runOnUiThread from a worker thread queues tasks in
        // order, so the progress dialog goes away after the result is shown, on success or
        // failure.
        activity.runOnUiThread(() -> { if(progress.isAdded())progress.dismiss(); });
    }

    private void onSendClick(RadioButton bKash, RadioButton nagad, RadioButton rocket, RadioButton upay, View v){
        // Only emptiness is tested, so whitespace-only fields pass.
        if(agentNumberInput.getText().toString().isEmpty()
                || amountInput.getText().toString().isEmpty()
                || transactionIdInput.getText().toString().isEmpty()){
            UiUtils.showToastOnMainThread(requireContext(), "Please Provide All Necessary Inputs.");
            return;
        }
        // Demo mode shows a toast and sends nothing.
        if(prefs.getString("send_using","").equals("demo")){
            UiUtils.showToastOnMainThread(requireContext().getApplicationContext(), "Demo!!!");
            return;
        }
        // The channel letter is taken from the first checked button in the order B, N, R, U, and
        // falls back to B when none is checked.
        String payWay = bKash.isChecked()?"B":nagad.isChecked()?"N":rocket.isChecked()?"R":upay.isChecked()?"U":"B";
        // Example: with Rocket checked, agent 123, amount 500 and ID X9, msg is "R*123*500*X9",
        // and requestMessage is the ADD_Balance_Code string, a star, then msg.
        String msg = payWay + "*" + agentNumberInput.getText().toString() + "*" + amountInput.getText().toString() + "*" + transactionIdInput.getText().toString();
        String requestMessage = RequestCode.ADD_Balance_Code.getCode().concat("*").concat(msg);
        ProgressDialogFragment progress = new ProgressDialogFragment();
        progress.setCancelable(false);
        // Captured here on the UI thread so the worker never calls requireActivity, which throws
        // once the fragment is detached.
        Activity activity = requireActivity();
        progress.show(requireActivity().getSupportFragmentManager(),null);
        new Thread(() -> this.sendRequest(requestMessage, progress, activity)).start();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Widens the dialog window to full width; requireNonNull throws rather than skipping the
        // call if the fragment has no dialog.
        Objects.requireNonNull(getDialog()).getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.add_balance_dialog_fragment, container, false);
        UiUtils.makeDialogTransparent(this.getDialog());
        bindViews(root);
        showAgentNumbers();
        return root;
    }
}
