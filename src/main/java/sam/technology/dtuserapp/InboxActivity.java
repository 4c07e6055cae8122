/*
 * Lists messages either from the in-memory list LaunchActivity.messages (in "online" or "demo"
 * mode) or from the device SMS inbox filtered by sender, with search, pull-to-refresh, a
 * permission prompt and a banner ad. onCreate builds the views and loading dialog, then initialize
 * calls loadMessages, which fills allMessages directly or starts a worker thread running
 * readSmsInbox that posts showMessages or showEmptyState back to the UI thread. The adapter is
 * only ever set by the search TextWatcher, so loading code re-sets the search text to refresh the
 * list. Rows whose body contains one of the bill patterns get an icon that opens a receipt sheet.
 */
package sam.technology.dtuserapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;

import app.ui.ReceiptFragment;
import app.ui.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Objects;

import sam.technology.easy.R;

public class InboxActivity extends AppCompatActivity {

    private EditText searchEditText;
    private ImageView searchIcon;
    private AlertDialog loadingDialog;
    private RecyclerView messageList;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout noMessagesLayout, noPermissionLayout;
    /**
     * Reused for every search; cleared and refilled on each keystroke and handed to a new adapter.
     */
    private final ArrayList<HashMap<String, Object>> filteredMessages = new ArrayList<>();
    /**
     * Replaced, not edited, on each load, so an adapter built earlier keeps showing the old list
     * until the watcher sets a new one.
     */
    private ArrayList<HashMap<String, Object>> allMessages = new ArrayList<>();
    private ArrayList<String> billPatterns = new ArrayList<>();

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolBar);
        toolbar.setNavigationOnClickListener(this::onNavigationClicked);
        // Shows the sending mode in the toolbar, e.g. "online" becomes "ONLINE".
        toolbar.setSubtitle(LaunchActivity.prefs.getString("send_using", "").toUpperCase());
        searchIcon = findViewById(R.id.toolbarSearchIcon);
        searchEditText = findViewById(R.id.search_edittext);
        refreshLayout = findViewById(R.id.swipeRefreshMessages);
        messageList = findViewById(R.id.message_listview);
        noPermissionLayout = findViewById(R.id.no_permission);
        noMessagesLayout = findViewById(R.id.no_messages);
        MaterialButton askPermissionButton = findViewById(R.id.ask_permission_button);
        searchIcon.setOnClickListener(this::toggleSearch);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty query restores the full list; search results keep its order.
                if (searchEditText.getText().toString().equals("")) {
                    messageList.setAdapter(new MessageAdapter(allMessages));
                } else {
                    // A null list only produces a toast and leaves the current adapter in place.
                    if (allMessages == null) {
                        UiUtils.showToastOnMainThread(getApplicationContext(), "Inbox Is Empty Or Not Found");
                        return;
                    }
                    // With nothing loaded the query is ignored and the adapter stays as it was.
                    if (allMessages.isEmpty()) {
                        return;
                    }
                    filteredMessages.clear();
                    for (int i = 0; i < allMessages.size(); i++) {
                        try {
                            Object data = allMessages.get(i).get("message_body");
                            // A row with no body throws here and the catch skips it, so it never
                            // matches a search.
                            Objects.requireNonNull(data);
                            // Matching is a case-insensitive substring test, e.g. query "Paid"
                            // matches the body "bill paid ok".
                            if (data.toString().toLowerCase().contains(searchEditText.getText().toString().toLowerCase())) {
                                filteredMessages.add(allMessages.get(i));
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    messageList.setAdapter(new MessageAdapter(filteredMessages));
                    if (!filteredMessages.isEmpty()) {
                        return;
                    }
                    // The new adapter is set even when no row matches, so the list shows empty
                    // alongside this toast.
                    UiUtils.showToastOnMainThread(getApplicationContext(), "Nothing Related Found!");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Pull-to-refresh reruns the full load, and each path of loadMessages stops the spinner.
        refreshLayout.setOnRefreshListener(this::loadMessages);
        askPermissionButton.setOnClickListener(this::requestSmsPermission);
    }

    /**
     * Creates an IronSource banner, inserts it first in the banner container and shows it once it
     * has loaded; load failures are only logged.
     */
    private void loadBannerAd(Activity activity) {
        IronSourceBannerLayout banner = IronSource.createBanner(activity, ISBannerSize.BANNER);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        ((FrameLayout) findViewById(R.id.bannerContainer)).addView(banner, 0, params);
        banner.setBannerListener(new BannerListener() {
            @Override
            public void onBannerAdClicked() {
            }

            @Override
            public void onBannerAdLeftApplication() {
            }

            @Override
            public void onBannerAdLoadFailed(IronSourceError ironSourceError) {
                Log.d("MobileRechargeActivity | BannerError " + ironSourceError.getErrorCode(), ironSourceError.getErrorMessage());
            }

            @Override
            public void onBannerAdLoaded() {
                banner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onBannerAdScreenDismissed() {
            }

            @Override
            public void onBannerAdScreenPresented() {
            }
        });
        // IronSource.init in onCreate runs before this call.
        IronSource.loadBanner(banner);
    }

    private void initialize() {
        // The search field starts hidden; toggleSearch reveals it.
        messageList.setLayoutManager(new LinearLayoutManager(InboxActivity.this));
        searchEditText.setVisibility(View.GONE);
        // The loading dialog is created in onCreate, so onCreate must build it before this runs.
        loadingDialog.show();
        // The bill pattern code is a comma-separated list, so "a,b" gives two patterns for
        // matchesBillPattern.
        billPatterns = new ArrayList<>(Arrays.asList(BillType.Bill_Messages_Pattern.getCode().split(",")));
        loadMessages();
    }

    /**
     * Runs on the UI thread after the worker has read the inbox and ends the load that
     * loadMessages started.
     */
    private void showMessages() {
        if (!allMessages.isEmpty()) {
            // Setting the same text fires the TextWatcher, which binds a new adapter over
            // allMessages, or over search results if a query is typed; without this the newly read
            // messages would not show.
            searchEditText.setText(searchEditText.getText().toString());
            refreshLayout.setVisibility(View.VISIBLE);
            noMessagesLayout.setVisibility(View.GONE);
        } else {
            refreshLayout.setVisibility(View.GONE);
            noMessagesLayout.setVisibility(View.VISIBLE);
        }
        noPermissionLayout.setVisibility(View.GONE);
        loadingDialog.dismiss();
        refreshLayout.setRefreshing(false);
    }

    /**
     * Used when the SMS query returns no cursor, showing the empty state and ending the load.
     */
    private void showEmptyState() {
        refreshLayout.setVisibility(View.GONE);
        noMessagesLayout.setVisibility(View.VISIBLE);
        noPermissionLayout.setVisibility(View.GONE);
        loadingDialog.dismiss();
        refreshLayout.setRefreshing(false);
    }

    private void readSmsInbox() {
        Uri uriSms = Telephony.Sms.Inbox.CONTENT_URI;
        String[] projection = new String[]{"_id", "address", "date", "body"};
        // Reads every inbox row with no selection and the provider's default sort order.
        Cursor cursor = getContentResolver().query(uriSms, projection, null, null, null);
        Runnable runnable;
        ArrayList<HashMap<String, Object>> messages = new ArrayList<>();
        if (cursor != null) {
            // Moving before the first row lets the moveToNext loop visit each row, starting with
            // the first.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                // Column indexes follow the projection: 1 address, 2 date, 3 body.
                String address = cursor.getString(1);
                String date = cursor.getString(2);
                String messageBody = cursor.getString(3);
                // Keep only messages from senders listed in the inbox filter
                if (Arrays.asList(LaunchActivity.prefs.getString("inbox_filter", "").split(",")).contains(address)) {
                    HashMap<String, Object> singleMessage = new HashMap<>();
                    // The SMS date column holds epoch milliseconds as text, which is parsed and
                    // turned into display text by LaunchActivity.formatTime.
                    singleMessage.put("message_date", LaunchActivity.formatTime(Long.parseLong(date)));
                    singleMessage.put("message_body", messageBody);
                    singleMessage.put("message_address", address);
                    messages.add(singleMessage);
                }
            }
            cursor.close();
            runnable = () -> {
                allMessages = messages;
                showMessages();
            };
        } else {
            runnable = this::showEmptyState;
        }
        // The read runs on a worker thread into its own list, so the list and views are updated
        // on the UI thread.
        runOnUiThread(runnable);
    }

    /**
     * Binds rows from the list it is given without copying it; each row shows body, date and
     * sender, plus a receipt icon for bill messages.
     */
    public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageHolder> {
        ArrayList<HashMap<String, Object>> messages;

        public MessageAdapter(ArrayList<HashMap<String, Object>> messages) {
            this.messages = messages;
        }

        /**
         * Passes the message body as the "data" argument to a ReceiptFragment bottom sheet.
         */
        private void showReceiptDialog(int pos, View v) {
            ReceiptFragment bottomSheet = new ReceiptFragment();
            Bundle args = new Bundle();
            Object data = messages.get(pos).get("message_body");
            Objects.requireNonNull(data);
            args.putString("data", data.toString());
            bottomSheet.setArguments(args);
            bottomSheet.show(getSupportFragmentManager(), "");
        }

        @Override
        public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so the row's layout params are set explicitly on the next
            // line.
            View view = getLayoutInflater().inflate(R.layout.inbox_message_view, null);
            view.setLayoutParams(new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new MessageHolder(view);
        }

        @Override
        public void onBindViewHolder(MessageHolder holder, @SuppressLint("RecyclerView") int position) {
            View view = holder.itemView;
            TextView address = view.findViewById(R.id.address);
            TextView date = view.findViewById(R.id.date);
            TextView body = view.findViewById(R.id.body);
            ImageView billReceiptGenerateIcon = view.findViewById(R.id.billReceiptGenerateIcon);
            Object data = messages.get(position).get("message_body");
            Objects.requireNonNull(data);
            body.setText(data.toString());
            data = messages.get(position).get("message_date");
            Objects.requireNonNull(data);
            date.setText(data.toString());
            data = messages.get(position).get("message_address");
            Objects.requireNonNull(data);
            address.setText(data.toString());
            data = messages.get(position).get("message_body");
            Objects.requireNonNull(data);
            // Rows are recycled, so the icon is shown or hidden and its listener replaced on every
            // bind.
            if (matchesBillPattern(data.toString())) {
                billReceiptGenerateIcon.setVisibility(View.VISIBLE);
                billReceiptGenerateIcon.setOnClickListener(v -> showReceiptDialog(position, v));
            } else {
                billReceiptGenerateIcon.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        public class MessageHolder extends RecyclerView.ViewHolder {
            public MessageHolder(View itemView) {
                super(itemView);
            }
        }
    }

    private void onNavigationClicked(View view) {
        onBackPressed();
    }

    /**
     * Refuses to open search while nothing is loaded; closing clears the text, which makes the
     * watcher restore the full list.
     */
    private void toggleSearch(View view) {
        if (allMessages == null || allMessages.isEmpty()) {
            UiUtils.showToastOnMainThread(getApplicationContext(), "Inbox Has No Messages!");
            return;
        }
        if (searchEditText.getVisibility() == View.VISIBLE) {
            searchEditText.setText("");
            searchEditText.setVisibility(View.GONE);
            searchIcon.setImageResource(R.drawable.ic_search_white);
        } else {
            searchEditText.setVisibility(View.VISIBLE);
            searchIcon.setImageResource(R.drawable.ic_clear_white);
        }
    }

    private void requestSmsPermission(View view) {
        // Request code 10 is the value onRequestPermissionsResult checks.
        ActivityCompat.requestPermissions(InboxActivity.this, new String[]{
                Manifest.permission.READ_SMS,
                Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_PHONE_STATE
        }, 10);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, perms, grantResults);
        if (requestCode == 10) {
            // Only the first result, for READ_SMS, is checked; a grant restarts the load with the
            // loading dialog.
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                loadingDialog.show();
                loadMessages();
            } else {
                UiUtils.showToastOnMainThread(getApplicationContext(), "Permission Denied!");
                refreshLayout.setVisibility(View.GONE);
                noMessagesLayout.setVisibility(View.GONE);
                noPermissionLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns true at the first pattern found anywhere in the message, comparing both in lower
     * case; with no patterns it returns false.
     */
    public boolean matchesBillPattern(String message) {
        for (String pattern : billPatterns) {
            if (message.toLowerCase().contains(pattern.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityStyler.setAppColor(this, ActivityStyler.getAppColor(this));
        ActivityStyler.setThemeMode(this, ActivityStyler.getThemeMode(this));
        ActivityStyler.setLanguage(this, ActivityStyler.getLanguage(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inbox);
        // IronSource is initialised here, before loadBannerAd creates its banner.
        IronSource.setMetaData("Facebook_IS_CacheFlag", "ALL");
        IronSource.init(this, getString(R.string.ironSourceAppId));
        initViews();
        // Built before initialize, which shows it; it cannot be cancelled by the user and has a
        // transparent window so only the loading animation shows.
        loadingDialog = new AlertDialog.Builder(this).create();
        View loadingView = getLayoutInflater().inflate(R.layout.loading_anim_view, null);
        loadingDialog.setView(loadingView);
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        loadingDialog.setCancelable(false);
        initialize();
        loadBannerAd(InboxActivity.this);
    }

    /**
     * Entry point for the first load, pull-to-refresh and a granted permission; every path ends by
     * dismissing the dialog and stopping the refresh spinner, either here or in the worker's
     * callback.
     */
    public void loadMessages() {
        if (LaunchActivity.prefs.getString("send_using", "").equals("online") ||
                LaunchActivity.prefs.getString("send_using", "").equals("demo")) {
            // Copies the shared list so the reverse on the next lines changes only this activity's
            // copy.
            allMessages = new ArrayList<>(LaunchActivity.messages);
            if (!allMessages.isEmpty()) {
                Collections.reverse(allMessages);
                searchEditText.setText(searchEditText.getText().toString());
                refreshLayout.setVisibility(View.VISIBLE);
                noMessagesLayout.setVisibility(View.GONE);
            } else {
                refreshLayout.setVisibility(View.GONE);
                noMessagesLayout.setVisibility(View.VISIBLE);
            }
            noPermissionLayout.setVisibility(View.GONE);
        } else {
            // Without READ_SMS the permission layout is shown instead of reading the inbox.
            if (UiUtils.hasPermission(this, Manifest.permission.READ_SMS)) {
                // The worker reads into a new list; showMessages or showEmptyState ends the load.
                new Thread(this::readSmsInbox).start();
                // Returning skips the dismiss below, since showMessages or showEmptyState does it
                // once the worker finishes.
                return;
            } else {
                refreshLayout.setVisibility(View.GONE);
                noMessagesLayout.setVisibility(View.GONE);
                noPermissionLayout.setVisibility(View.VISIBLE);
            }
        }
        loadingDialog.dismiss();
        refreshLayout.setRefreshing(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // IronSource is told about pause and resume to match the activity's lifecycle.
        IronSource.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IronSource.onResume(this);
    }
}
