/*
 * Settings and profile screen that shows the cached user profile from LaunchActivity.userInfo and
 * lets the user change the language, theme, app color and password. onCreate applies the stored
 * styling, after which setupViews binds the views and listeners and loadUserInfo fills them. A
 * style change is saved through ActivityStyler, then the activity is recreated or restarted at the
 * login screen. A password change is validated on the UI thread and sent as a PATCH to the user's
 * record on a worker thread. On success the saved password is cleared and the user is sent to the
 * login screen in a new task.
 */
package sam.technology.dtuserapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.llollox.androidtoggleswitch.widgets.ToggleSwitch;

import app.ui.ProgressDialogFragment;
import app.ui.UiUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import sam.technology.easy.R;

public class PreferencesActivity extends AppCompatActivity{
    private TextView userName,userLevel,userNumber,userStatus,userBalance,userStockBalance;

    /**
     * Blocks on a network call, so it must run off the UI thread, and all UI work is posted with
     * runOnUiThread. It patches only the portalPass field of usersList/<userNumber>.json; any
     * exception or non-2xx response shows a toast, dismisses the progress dialog and returns
     * false.
     */
    private boolean sendPasswordChange(String newPassword){
        ProgressDialogFragment progress = new ProgressDialogFragment();
        progress.setCancelable(false);
        runOnUiThread(()-> this.showProgressDialog(progress));
        JSONObject jsonObject = new JSONObject();
        try{
            String url = this.getString(R.string.firebase_database_url)+"/usersList/"+LaunchActivity.userNumber+".json";
            jsonObject.put("portalPass",newPassword);
            Request.Builder requestBuilder = new Request.Builder().url(url)
                    .patch(RequestBody.create(jsonObject.toString(),MediaType.parse("application/json; charset=utf-8")));
            // Throwing here routes an unsuccessful HTTP status into the same catch path as a
            // network error.
            if(!LaunchActivity.httpClient.newCall(requestBuilder.build()).execute().isSuccessful())throw new IOException();
        }catch(Exception e){
            e.printStackTrace();
            UiUtils.showToastOnMainThread(this, "Something went wrong trying to change password");
            // This dismiss is posted after the show, so the dialog is always shown before it is
            // dismissed.
            runOnUiThread(progress::dismiss);
            return false;
        }
        runOnUiThread(progress::dismiss);
        return true;
    }

    private void setupViews() {
        this.<Toolbar>findViewById(R.id.toolBar).setNavigationOnClickListener(this::onNavigationClick);
        LaunchActivity.loadProfilePicture(this, this.findViewById(R.id.profilePicture));

        userName = this.findViewById(R.id.userName);
        userLevel = this.findViewById(R.id.userLevel);
        userNumber = this.findViewById(R.id.userNumber);
        userStatus = this.findViewById(R.id.userStatus);
        userBalance = this.findViewById(R.id.userBalance);
        userStockBalance = this.findViewById(R.id.userStockBalance);

        this.findViewById(R.id.changePasswordButton).setOnClickListener(this::showChangePasswordDialog);

        ToggleSwitch languageToggle = findViewById(R.id.languageToggle);
        // Position 0 means EN; any other language, FollowSystem included, shows position 1.
        languageToggle.setCheckedPosition(ActivityStyler.getLanguage(this).equals(Language.EN)? 0: 1);
        languageToggle.setOnChangeListener(this::changeLanguage);

        ToggleSwitch themeToggle = findViewById(R.id.themeToggle);
        // ThemeMode ordinals double as the toggle positions; changeTheme maps them back with
        // values()[pos].
        themeToggle.setCheckedPosition(ActivityStyler.getThemeMode(this).ordinal());
        themeToggle.setOnChangeListener(this::changeTheme);

        // The child index is the AppColor ordinal, so the group must hold its color buttons in
        // enum order.
        RadioGroup group = findViewById(R.id.appColorRadioGroup);
        ((RadioButton)group.getChildAt(ActivityStyler.getAppColor(this).ordinal()))
                .setChecked(true);
        group.setOnCheckedChangeListener((group1, checkedId) ->
                this.onAppColorChanged(group, group1, checkedId));
    }

    private void showProgressDialog(ProgressDialogFragment progress) {
        progress.show(this.getSupportFragmentManager(),null);
    }

    private void onNavigationClick(View v) {
        this.onBackPressed();
    }

    /**
     * Clears the login flag and the saved password so the next login needs the new password; the
     * cleared task stack drops this screen.
     */
    private void onPasswordChanged(AlertDialog dialog){
        if(dialog.isShowing())
            dialog.dismiss();
        UiUtils.showToastOnMainThread(getApplicationContext(), "Password Change Successful.");
        LaunchActivity.loggedIn = false;
        LaunchActivity.prefs.edit().putString("login_password","").apply();
        startActivity(new Intent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .setClass(getApplicationContext(),LoginActivity.class));
    }

    private void submitPasswordChange(EditText newPasswordField, AlertDialog dialog) {
        if(sendPasswordChange(newPasswordField.getText().toString())){
            this.runOnUiThread(()-> this.onPasswordChanged(dialog));
        }
    }

    private void validateAndChangePassword(EditText oldPasswordField, EditText newPasswordField, EditText confirmPasswordField, AlertDialog dialog, View v) {
        // Requires a non-empty old password, a non-empty new password and a matching confirmation;
        // otherwise execution falls through to the wrong-input toast.
        if(!oldPasswordField.getText().toString().equals("") && !newPasswordField.getText().toString().equals("") && newPasswordField.getText().toString().equals(confirmPasswordField.getText().toString())){
            // The old password is checked only against the locally saved login password, and an
            // empty saved password always fails.
            if(LaunchActivity.loggedIn && !LaunchActivity.prefs.getString("login_password", "").equals("") && LaunchActivity.prefs.getString("login_password", "").equals(oldPasswordField.getText().toString())){
                // The dialog stays open while the request runs and closes only through
                // onPasswordChanged on success.
                new Thread(() -> this.submitPasswordChange(newPasswordField, dialog)).start();
                return;
            }else{
                UiUtils.showToastOnMainThread(getApplicationContext(), "Password Change Failed! Please Try Again");
                return;
            }
        }
        UiUtils.showToastOnMainThread(getApplicationContext(), "Wrong Input Provided");
    }

    /**
     * The View parameter exists only to fit the click listener signature.
     */
    private static void dismissDialog(AlertDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Called from the show listener so the width is applied once the dialog window is showing.
     */
    private static void setDialogWidth(AlertDialog dialog, DialogInterface dialogInterface){
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void showChangePasswordDialog(View view) {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        // Not cancelable, so only the cancel or change buttons close it.
        dialog.setCancelable(false);
        View dialogView = getLayoutInflater().inflate(R.layout.change_password_view,null);
        EditText oldPasswordField = dialogView.findViewById(R.id.oldpass);
        EditText newPasswordField = dialogView.findViewById(R.id.newpass);
        EditText confirmPasswordField = dialogView.findViewById(R.id.newpassconfirm);
        MaterialButton changeButton = dialogView.findViewById(R.id.change);
        MaterialButton cancelButton = dialogView.findViewById(R.id.cancel);
        changeButton.setOnClickListener((v) -> this.validateAndChangePassword(oldPasswordField, newPasswordField, confirmPasswordField, dialog, v));
        cancelButton.setOnClickListener((v) -> dismissDialog(dialog, v));
        dialog.setView(dialogView);
        UiUtils.makeDialogTransparent(dialog);
        dialog.setOnShowListener((dialogInterface)-> setDialogWidth(dialog, dialogInterface));
        dialog.show();
    }

    /**
     * Positions other than 0 and 1 save nothing but still recreate the activity.
     */
    private void changeLanguage(int pos) {
        if(pos == 0)ActivityStyler.setLanguage(this, Language.EN);
        else if(pos == 1)ActivityStyler.setLanguage(this, Language.BN);
        UiUtils.recreateActivity(this);
    }

    private void changeTheme(int pos) {
        // values()[pos] throws if pos is not a valid ThemeMode ordinal.
        ActivityStyler.setThemeMode(this,ThemeMode.values()[pos]);
        UiUtils.recreateActivity(this);
    }

    /**
     * Maps the checked button's index to an AppColor by ordinal, then saves it and restarts to the
     * login screen only when the button at that index is checked.
     */
    private void onAppColorChanged(RadioGroup group, RadioGroup group1, int checkedId) {
        AppColor appColor = AppColor.fromOrdinal(group1.indexOfChild(group1.findViewById(checkedId)));
        int index = group1.indexOfChild(group1.findViewById(checkedId));
        if(((RadioButton)group.getChildAt(index)).isChecked()){
            ActivityStyler.setAppColor(this, appColor);
            UiUtils.restartToLogin(PreferencesActivity.this);
        }
    }

    @SuppressLint("SetTextI18n")
    public void loadUserInfo(){
        // Works on a copy of userInfo; an empty map switches every field to demo text.
        HashMap<String,Object> userData = new HashMap<>(LaunchActivity.userInfo);
        boolean isUserInfoNull = userData.isEmpty();
        try {
            //Phone number
            userNumber.setText(isUserInfoNull?"01XXXXXXXXX":userData.get("number").toString());
            //UserName
            userName.setText(isUserInfoNull?this.getString(R.string.app_name):userData.get("name").toString());
            //UserLevel
            if(isUserInfoNull)userLevel.setText("Level: Demo");
            else {
                // Only the first character picks the title, so a level of "5" or "53" both show
                // "Level: 5 (Dealer)"; an empty level makes substring throw into the outer catch.
                String level = userData.get("level").toString(),levelTitle;
                String levelNumber;
                levelNumber = level.substring(0,1);
                levelTitle = null;
                switch(levelNumber){
                    case "1":
                        levelTitle = " (Parent)";
                        break;
                    case "2":
                        levelTitle = " (Sub Admin)";
                        break;
                    case "3":
                        levelTitle = " (House)";
                        break;
                    case "4":
                        levelTitle = " (DGM)";
                        break;
                    case "5":
                        levelTitle = " (Dealer)";
                        break;
                    case "6":
                        levelTitle = " (Retailor)";
                        break;
                    default:
                }
                // Unknown levels leave the text unchanged
                if(levelTitle != null)userLevel.setText("Level: "+ levelNumber + levelTitle);
            }
            //UserBalance
            userBalance.setText("Balance: " + (isUserInfoNull?"Demo":userData.get("balance").toString()));
            //UserStatus
            if(isUserInfoNull)userStatus.setText(Html.fromHtml("Status: <font color='#388e3c'>Demo</font>"));
            else {
                // Any status other than exactly "enabled" shows Disabled.
                if (userData.get("status").toString().equals("enabled"))
                    userStatus.setText(Html.fromHtml("Status: <font color='#388e3c'>Enabled</font>"));
                else userStatus.setText(Html.fromHtml("Status: <font color='#d32f2f'>Disabled</font>"));
            }
            //UserInventory
            if (userData.containsKey("stockBal") && !userData.get("stockBal").toString().equals(""))userStockBalance.setText("Stock: "+ userData.get("stockBal").toString());
            else try {
                // Fallback reads a comma-separated list from prefs and picks the entry at level
                // minus one, e.g. level "3" picks the third entry; a non-numeric level or a short
                // list throws and hides the stock line.
                List<String> bals = new ArrayList<>(Arrays.asList(LaunchActivity.prefs.getString("stockBal","").split(",")));
                userStockBalance.setText("Stock: " + bals.get((int) (Double.parseDouble(userData.get("level").toString())-1)));
            }catch (Exception e){
                userStockBalance.setVisibility(View.INVISIBLE);
            }
        }
        catch (Exception e){
            // A missing key makes get return null and toString throw, which lands here and leaves
            // the fields after it unset.
            UiUtils.showToastOnMainThread(getApplicationContext(),"Failed to load some info");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate and setContentView, so the layout is inflated after the
        // stored color, theme and language are set.
        ActivityStyler.setAppColor(this, ActivityStyler.getAppColor(this));
        ActivityStyler.setThemeMode(this, ActivityStyler.getThemeMode(this));
        ActivityStyler.setLanguage(this, ActivityStyler.getLanguage(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences);
        // Must precede loadUserInfo, which writes into the TextView fields that setupViews
        // assigns.
        this.setupViews();
        loadUserInfo();
    }
}
