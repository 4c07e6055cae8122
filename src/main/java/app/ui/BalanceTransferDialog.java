package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.fragment.app.d_2;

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

import r5.b0_2;
import r5.c0_2;
import r5.d0_2;
import r5.y_2;
import r5.z_2;

import sam.technology.dtuserapp.LaunchActivity;
import sam.technology.dtuserapp.SamApplication;

import t0.a_2;

public class BalanceTransferDialog extends d_2 {
    private EditText number,amount;
    private MaterialButton closeBtn,actionBtn;
    private ProgressBar progressBar;

    private String parent="";
    public BalanceTransferDialog() {
        // Required empty public constructor
    }

    /**
     * Returns true only when the cached user balance covers the amount plus the level-based
     * reserve and charge. Any missing key, bad number or out-of-range level is caught and reported
     * as insufficient rather than thrown.
     */
    private static boolean checkeck(double amount){
        boolean sufficientBalance=false;
        try {
            // Both preference lists are comma-separated and indexed by user level minus one, so
            // level 1 reads index 0. An empty or short list makes get() throw, which ends in a
            // false result.
            ArrayList<String> stockbal = new ArrayList<>(Arrays.asList(LaunchActivity.prefs.getString("stockBal", "").split(",")));
            ArrayList<String> ftcharge = new ArrayList<>(Arrays.asList(LaunchActivity.prefs.getString("ftCharge", "").split(",")));
            String stock,charge;
            // A non-empty per-user "stockBal" overrides the level table. An absent or empty one
            // falls back to the table entry for the user's level.
            if (LaunchActivity.userInfo.containsKey("stockBal")){
                if (!Objects.requireNonNull(LaunchActivity.userInfo.get("stockBal")).toString().equals("")){
                    stock=Objects.requireNonNull(LaunchActivity.userInfo.get("stockBal")).toString();
                }else {
                    stock=stockbal.get((int) (Double.parseDouble(Objects.requireNonNull(LaunchActivity.userInfo.get("level")).toString())-1));
                }
            }else {
                stock=stockbal.get((int) (Double.parseDouble(Objects.requireNonNull(LaunchActivity.userInfo.get("level")).toString())-1));
            }
            // The charge always comes from the level table. There is no per-user override for it.
            charge=ftcharge.get((int) (Double.parseDouble(Objects.requireNonNull(LaunchActivity.userInfo.get("level")).toString())-1));
            
            // Check if user has sufficient balance for transfer
            double totalCharge = Double.parseDouble(stock) + (Double.parseDouble(charge) * amount);
            double userBalance = Double.parseDouble(Objects.requireNonNull(LaunchActivity.userInfo.get("balance")).toString());
            
            // Passes only when the balance is strictly greater than amount plus totalCharge, so an
            // exact match is refused. The stock term is counted on top of the amount and the
            // per-unit charge: stock 50, charge 0.02, amount 100 gives totalCharge 52, so the
            // balance must exceed 152.
            if (userBalance > amount + totalCharge) {
                sufficientBalance = true;
            }
        }catch (Exception e){
        }
        return sufficientBalance;
    }

    private void init(View v) {
        boolean isEnabled;
        // A disabled account closes the dialog at once. In that case the views are never bound, so
        // the fields stay null.
        isEnabled = Objects.requireNonNull(LaunchActivity.userInfo.get("status")).toString().equalsIgnoreCase("enabled");
        if (!isEnabled){
            UiUtils.showToastOnMainThread(m1(),Q(sam.technology.easy.R.string.account_disabled_error));
            I1();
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
    private void prefillHost(){
        // The caller must supply "parent" in the arguments. When "number" is also given, the
        // recipient field is filled in and locked.
        parent=l1().getString("parent").replace("+88","");
        if (l1().containsKey("number")) {
            number.setEnabled(false);
            number.setText(l1().getString("number"));
        }
    }
    private void onCloseClick(View v) {
        I1();
    }
    private void transfer(View view) {
        String getAmount = amount.getText().toString().replace("-","");
        String getnumber = number.getText().toString().replace("+88","");
        Context context;
        // The raw amount text is checked here, so a leading minus fails the "<= 0" test before the
        // stripped getAmount is used. Text that does not parse throws out of this handler instead
        // of showing a toast.
        if(number.getText().toString().isEmpty()||amount.getText().toString().isEmpty()||Double.parseDouble(amount.getText().toString())<=0) {
            context = m1().getApplicationContext();
            UiUtils.showToastOnMainThread(context,"Input Where?");
        }else {
            // A transfer to the number given as "parent" is refused. Both sides have "+88" removed
            // first, so the local and prefixed forms compare equal.
            if (getnumber.equals(parent)) {
                context = m1().getApplicationContext();
                UiUtils.showToastOnMainThread(context,"Transfer Failed!! No Transferable User Found For This Number.");
            }else {
                if (checkeck(Double.parseDouble(getAmount))) {
                    JSONObject jsonBody = new JSONObject();
                    try {
                        jsonBody.put("number", getnumber);
                        jsonBody.put("amount", getAmount);
                    } catch (JSONException e) {
                        UiUtils.showToastOnMainThread(m1(), e.getMessage());
                        return;
                    }

                    // The buttons are hidden while the request is in flight, which blocks a second
                    // submit and any close. Every failure path below restores them.
                    progressBar.setVisibility(View.VISIBLE);
                    actionBtn.setVisibility(View.GONE);
                    closeBtn.setVisibility(View.GONE);

                    r5.f_2 callback = new r5.f_2() {
                        @Override
                        public void a(r5.e_2 call, d0_2 response) {
                            // The response may arrive after the dialog has detached. Returning
                            // early here avoids touching a missing activity.
                            if (i()==null) return;
                            // Broadcast to update user list
                            a_2.b(k1()).d(new Intent("refresh-userList"));
                            
                            k1().runOnUiThread(() -> {
                                try {
                                    // Only HTTP 200 closes the dialog. Any other status shows the
                                    // body text and lets the user retry.
                                    if (response.H()==200) {
                                        Context appContext = m1().getApplicationContext();
                                        UiUtils.showToastOnMainThread(appContext, Objects.requireNonNull(response.m()).H());
                                        I1();
                                    } else {
                                        Context appContext = m1().getApplicationContext();
                                        UiUtils.showToastOnMainThread(appContext,"Transfer Failed!! "+Objects.requireNonNull(response.m()).H());
                                        progressBar.setVisibility(View.GONE);
                                        actionBtn.setVisibility(View.VISIBLE);
                                        closeBtn.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception e) {
                                    UiUtils.showToastOnMainThread(m1(),e.getMessage());
                                    I1();
                                }
                            });
                        }
                        @Override
                        public void b(r5.e_2 call, IOException e) {
                            if (i()==null) return;
                            k1().runOnUiThread(() -> {
                                Context appContext = m1().getApplicationContext();
                                UiUtils.showToastOnMainThread(appContext,"Transfer Failed!! "+ e.getMessage());
                                progressBar.setVisibility(View.GONE);
                                actionBtn.setVisibility(View.VISIBLE);
                                closeBtn.setVisibility(View.VISIBLE);
                                a_2.b(k1()).d(new Intent("refresh-userList"));
                            });
                        }

                    };

                    b0_2 request = new b0_2.a_2()
                            .m(SamApplication.getPortalUrl()+Q(sam.technology.easy.R.string.project_id)+"/balanceTransfer")
                            .g("project",Q(sam.technology.easy.R.string.firebase_database_url).replace("https://",""))
                            .g("userid",l1().getString("parent"))
                            .g("time",new SimpleDateFormat("d MMM yyyy h-mm-s a", Locale.ENGLISH).format(Calendar.getInstance().getTime()))
                            .g("timestamp", String.valueOf(System.currentTimeMillis()))
                            .k(c0_2.c(jsonBody.toString(), y_2.f("application/json; charset=utf-8")))
                            .b();

                    // The connect, read and write timeouts are all 30 seconds. The call is
                    // enqueued asynchronously, and its result comes back through the callback
                    // above.
                    z_2.a_2 builder = new z_2.a_2();
                    builder.b(30, TimeUnit.SECONDS)
                            .J(30, TimeUnit.SECONDS)
                            .I(30, TimeUnit.SECONDS)
                            .a()
                            .b(request)
                            .m(callback);
                }else {
                    context = m1().getApplicationContext();
                    UiUtils.showToastOnMainThread(context,"Transfer Failed!! You Have Insufficient Balance.");
                }
            }
        }
    }
    @Override
    public void I0() {
        super.I0();
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height fitted to the content.
        K1().getWindow().setLayout(-1, -2);
    }
    @Override
    public View p0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(sam.technology.easy.R.layout.balance_transfer_dialog_fragment, container, false);
        UiUtils.makeDialogTransparent(K1());
        // Cancelling by tapping outside or pressing back is turned off, so the close button is the
        // only way to leave.
        R1(false);
        init(v);
        prefillHost();
        return v;
    }
}
