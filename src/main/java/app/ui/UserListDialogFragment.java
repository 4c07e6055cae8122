/*
 * Shows a full-screen, non-cancelable dialog listing the users whose "reseller" field equals the
 * "parent" argument, with a text filter and a running balance total. bindViews wires the views and
 * the filter, builds one shared HTTP callback, and sends a database REST query; a local
 * "refresh-userList" broadcast sends the same query again. The callback parses the records on the
 * network thread into a new list, then on the UI thread copies it into users and re-sets the
 * filter text, which makes the TextWatcher rebuild the adapter's items. Each new adapter or
 * setItems call starts a thread that sums the balances and posts the result to the UI thread.
 * onDestroy unregisters the receiver and cancels the latest call.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import sam.technology.dtuserapp.LaunchActivity;
import sam.technology.easy.R;

public class UserListDialogFragment extends DialogFragment {
    private ListView userListView;
    /**
     * Full, unfiltered list of loaded users. It is changed only on the UI thread in refreshList
     * and read by the filter.
     */
    private final ArrayList<HashMap<String, Object>> users = new ArrayList<>();
    private EditText filterEditText;
    private ProgressBar progressBar;
    /**
     * Shared by the first request and by every refresh request.
     */
    Callback loadCallback;
    private TextView totalBalanceLabel;
    private TextView totalBalanceText;
    /**
     * The filter field's default text colors, used to restore the name color of enabled users in
     * recycled rows.
     */
    ColorStateList textColors;
    BroadcastReceiver refreshReceiver;
    /**
     * Holds only the most recent request, because each refresh overwrites it; only that request is
     * canceled in onDestroy.
     */
    Call activeCall;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.userlist_dialog_fragment, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sized in onStart because super.onStart has shown the dialog by then, so its window
        // exists; MATCH_PARENT on both axes makes it full screen.
        Objects.requireNonNull(requireDialog()).getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    private void bindViews(View view) {
        // Back presses and outside touches do not dismiss the dialog; only the close button does.
        setCancelable(false);
        progressBar =  view.findViewById(R.id.progressBar);
        userListView = view.findViewById(R.id.usrlistview);
        MaterialButton  closeButton = view.findViewById(R.id.closeBtn);
         filterEditText = view.findViewById(R.id.filterEditText);
        totalBalanceLabel = view.findViewById(R.id.textview11);
        totalBalanceText = view.findViewById(R.id.total_bal_txt);

         // Captured before any row changes a name color, so enabled rows can be reset to the
         // default.
         textColors = filterEditText.getTextColors();
        closeButton.setOnClickListener(this::onCloseClicked);
        filterEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty filter shows the whole users list. The adapter is created on the first
                // text change, which refreshList triggers after each load.
                if(s.toString().isEmpty()){
                   if(userListView.getAdapter() == null){
                       userListView.setAdapter(new UserAdapter(users));
                   }
                   else ((UserAdapter) userListView.getAdapter()).setItems(users);
                }
                else{
                    final ArrayList<HashMap<String,Object>> filtered = new ArrayList<>();
                    for(final HashMap<String, Object> user : users){
                       // A user matches when the name contains the text ignoring case, the number
                       // contains it exactly, or an existing class contains it ignoring case; e.g.
                       // "017" matches number "01712345678".
                       if(
                               user.get("name").toString().toLowerCase().contains(s.toString().toLowerCase()) ||
                               (user.get("number").toString().contains(s.toString())) || (user.containsKey("class") && user.get("class").toString().toLowerCase().contains(s.toString().toLowerCase()))
                       ){
                           filtered.add(user);
                       }
                    }
                    if(userListView.getAdapter() == null){
                        userListView.setAdapter(new UserAdapter(filtered));
                    }
                    else ((UserAdapter) userListView.getAdapter()).setItems(filtered);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        loadCallback = new Callback() {
            @Override
            public void onResponse(Call call, Response response)  {
                // Closing the response releases its connection. The getActivity check skips the UI
                // work once the fragment has detached.
                if(!response.isSuccessful()){
                    response.close();
                    if (getActivity() != null) {
                        requireActivity().runOnUiThread(this::reportConnectionError);
                    }
                    return;
                }
                try {
                    String parent =  requireArguments().getString("parent");
                    String data  = Objects.requireNonNull(response.body()).string();
                    JSONObject jsonObject = new JSONObject(data);
                    // Each top-level key names one user record. An empty object makes names()
                    // return null, so requireNonNull throws and the catch reports a load failure.
                    JSONArray array = jsonObject.names();
                    Objects.requireNonNull(array);
                    // The users are read into a new list that replaces the shown one on the UI
                    // thread, so a read failure keeps the old entries.
                    ArrayList<HashMap<String, Object>> loaded = new ArrayList<>();

                    for(int index = 0; index < array.length(); index++){
                        // Gson parses each record's JSON text into a map, and JSON numbers become
                        // Double, so a balance of 100 reads back as "100.0".
                        HashMap<String, Object> user = new Gson().fromJson(jsonObject.getString(array.getString(index)), HashMap.class);
                        // Keeps only records whose reseller equals parent, repeating the
                        // server-side equalTo filter on the client; records without a reseller are
                        // skipped.
                        if(user.containsKey("reseller") && parent.equals(user.get("reseller"))){
                            loaded.add(user);
                        }
                    }
                    // If the fragment detached while parsing, the loaded list is dropped.
                    if (getActivity() == null) {
                        return;
                    }
                     // The list is handed to the UI thread, so users is only changed on the thread
                     // where the filter and adapter read it.
                     requireActivity().runOnUiThread(() -> refreshList(loaded));
                } catch (Exception e) {
                    e.printStackTrace();
                    if (getActivity() == null) {
                        return;
                    }
                    requireActivity().runOnUiThread(() -> reportLoadFailure(e));
                }
            }

            @Override
            public void onFailure(Call call, IOException error) {
                if (getActivity() == null) {
                    return;
                }
                requireActivity().runOnUiThread(() -> reportIoError(error));
            }

            private void refreshList(ArrayList<HashMap<String, Object>> loaded) {
                // The list is refilled in place because users is final and, with an empty filter,
                // is the adapter's own list.
                users.clear();
                users.addAll(loaded);
                // Setting the same text still fires onTextChanged, which reapplies the current
                // filter to the new data, refreshes the adapter and restarts the total.
                filterEditText.setText(filterEditText.getText().toString());
                progressBar.setVisibility(View.GONE);
            }

            private void reportIoError(IOException e) {
                progressBar.setVisibility(View.GONE);
                UiUtils.showToastOnMainThread(requireActivity(), "Internet Connection Error! Please try again. " + e.getMessage());
            }

            private void reportLoadFailure(Exception exception) {
                progressBar.setVisibility(View.GONE);
                UiUtils.showToastOnMainThread(requireActivity(), "Failed to load data " + exception);
            }

            private void reportConnectionError() {
                progressBar.setVisibility(View.GONE);
                UiUtils.showToastOnMainThread(requireActivity(), "Internet Connection Error! Please try again. ");
            }
        };

        // The URL is built once, and the refresh receiver reuses the same builder. The values are
        // JSON strings, hence the quotes, which OkHttp percent-encodes: parent "abc" becomes
        // orderBy=%22reseller%22&equalTo=%22abc%22.
        final HttpUrl baseUrl = HttpUrl.parse(getString(R.string.firebase_database_url));
        Objects.requireNonNull(baseUrl);
        final HttpUrl.Builder query = baseUrl.newBuilder();
        query.addPathSegment("usersList.json");
        query.addQueryParameter("orderBy", "\"reseller\"");
        query.addQueryParameter("equalTo", "\"" + requireArguments().getString("parent") + "\"");

        // onCreate already dismisses the dialog when parent is absent; this check keeps a request
        // from being sent in that case.
        if(requireArguments().containsKey("parent")){
            Log.d("Query: ", query.build().toString());
            activeCall = LaunchActivity.httpClient.newCall(
                    new Request.Builder().url(query.build().toString()).build());
            // enqueue runs the callback on an OkHttp thread, which is why every view update in it
            // goes through runOnUiThread.
            activeCall.enqueue(loadCallback);
        }

        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getArguments is checked first because requireArguments throws when no arguments
                // are set.
                if(getArguments() == null)return;
                if(!requireArguments().containsKey("parent"))return;
                // Shows the progress bar again; the callback hides it on success and on every
                // error path.
                progressBar.setVisibility(View.VISIBLE);
                Log.d("Query: ", query.build().toString());
                activeCall = LaunchActivity.httpClient.newCall(
                        new Request.Builder().url(query.build().toString()).build());
                activeCall.enqueue(loadCallback);
            }
        };

        // Registered with a local broadcast manager and unregistered in onDestroy, so the receiver does
        // not outlive the fragment.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(refreshReceiver, new IntentFilter("refresh-userList"));
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both fields are null-checked because bindViews only runs once a view has been created.
        if(refreshReceiver != null) {
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(refreshReceiver);
        }
        if(activeCall != null) {
            activeCall.cancel();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, sam.technology.easy.R.style.AlertDialog_AppCompat);
        setCancelable(false);
        // Without a parent there is nothing to query, so the dialog closes right away.
        if(getArguments() == null || !requireArguments().containsKey("parent")){
            dismiss();
        }
    }


    /**
     * Adapts the current, possibly filtered, list to rows. Creating the adapter or calling
     * setItems starts a background total over exactly that list.
     */
    public class UserAdapter extends BaseAdapter {
        ArrayList<HashMap<String, Object>> items;

        public UserAdapter(final ArrayList<HashMap<String, Object>> items) {
            this.items = items;
            // The sum runs off the UI thread; calculateTotalBalance posts its result back.
            new Thread(() -> runTotalsCalc(items)).start();
        }

        private void runTotalsCalc(ArrayList items) {
            calculateTotalBalance(items);
        }

        private void runTotalsRefresh(ArrayList items) {
                calculateTotalBalance(items);
        }

        @Override
        public HashMap<String, Object> getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getCount() {
           return items.size();
        }

        @SuppressLint({"SetTextI18n", "InflateParams"})
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final LayoutInflater inflater = requireActivity().getLayoutInflater();
            // Rows are recycled through the view argument, so each field is set or reset on every
            // bind; each try block isolates a missing or null field so the rest of the row still
            // fills.
            final View v = view == null ? inflater.inflate(R.layout.user_view, null) : view;
            final LinearLayout buttonholder = v.findViewById(R.id.buttonHolder);
            final TextView number = v.findViewById(R.id.number);
            final TextView name = v.findViewById(R.id.name);
            final TextView custclass = v.findViewById(R.id.custClass);
            final TextView level = v.findViewById(R.id.level);
            final TextView balance = v.findViewById(R.id.bal);
            final TextView stockBal = v.findViewById(R.id.stockBal);
            final ImageView manageBalance = v.findViewById(R.id.manage_balance);

            try {
                name.setText(items.get(i).get("name").toString());
                number.setText(items.get(i).get("number").toString());
                balance.setText(items.get(i).get("balance").toString());
            } catch (Exception ignored) {}

            try {
                // Names of enabled users get the default colors, and names of any other status get
                // a fixed color.
                if(items.get(i).get("status").toString().equals("enabled")) {
                    name.setTextColor(textColors);
                }
                else{
                    name.setTextColor(0xFF616161);
                }
            } catch (Exception ignored) {}

            try{
                // An absent or empty class shows "Class: None"; otherwise the value is appended,
                // e.g. class "gold" shows "Class: gold".
                final String stringClass = items.get(i).containsKey("class") ? (items.get(i).get("class").toString().equals("")? "Class: None" : "Class: " + items.get(i).get("class").toString()) : "Class: None";
                custclass.setText(stringClass);
            }catch (Exception ignored) {}

            try{
                level.setText("Level:  " + items.get(i).get("level").toString());
            }catch (Exception ignored) {}

            try {
                // The stock line shows only when stockBal is non-empty; a missing key throws into
                // the catch, which hides the line.
                if(!items.get(i).get("stockBal").toString().equals("")){
                    stockBal.setText("Stock: " + items.get(i).get("stockBal").toString());
                    stockBal.setVisibility(View.VISIBLE);
                }else {
                    stockBal.setVisibility(View.GONE);
                }
            } catch (Exception ignored) {
                stockBal.setVisibility(View.GONE);
            }

            buttonholder.setVisibility(View.VISIBLE);
            // The manage-balance icon depends on the current user's status in
            // LaunchActivity.userInfo, not on the row's user.
            if(LaunchActivity.userInfo.get("status").toString().equals("enabled")){
                manageBalance.setVisibility(View.VISIBLE);
            }else {
                manageBalance.setVisibility(View.GONE);
            }
            // The lambda captures the position at bind time; a recycled row gets a new listener on
            // every bind.
            manageBalance.setOnClickListener(v1 -> onManageClicked(i, v1));
            return v;
        }

        private void onManageClicked(int index, View view) {
            BalanceTransferDialog fragment = new BalanceTransferDialog();
            Bundle bundle = new Bundle();
            // replace removes every "+88" in the number, e.g. "+8801712345678" becomes
            // "01712345678".
            bundle.putString("number", items.get(index).get("number").toString().replace("+88", ""));
            bundle.putString("parent", requireArguments().getString("parent"));
            fragment.setArguments(bundle);
            fragment.show(requireActivity().getSupportFragmentManager(), "");
        }

        /**
         * Swaps in the new list, redraws the rows and recomputes the total in the background.
         */
        public void setItems(final ArrayList<HashMap<String, Object>> items) {
            this.items = items;
            notifyDataSetChanged();
            new Thread(() -> runTotalsRefresh(items)).start();
        }

    }

    /**
     * Synchronized on the fragment, so total threads started by quick filter changes run one at a
     * time. Each works on a copy of its list.
     */
    @SuppressLint({"SetTextI18n", "ResourceType"})
    public synchronized void calculateTotalBalance(ArrayList<HashMap<String, Object>> dataList) {
        ArrayList<HashMap<String, Object>> items = new ArrayList<>(dataList);
        try {
            // Wrapped in try because requireActivity throws once the fragment has detached.
            requireActivity().runOnUiThread(this::showCalculating);
        } catch (Exception ignore) {
        }

        Double total = (double) 0;
        // Sums from the last item to the first, e.g. balances "10" and "2.5" give 12.5. A missing
        // or unparsable balance makes the whole total show "Error".
        int index = items.size() - 1;
        try {
            for (int i = 0; i < items.size(); i++) {
                total += Double.parseDouble(items.get(index).get("balance").toString());
                index--;
            }
            double finalTotal = total;
            requireActivity().runOnUiThread(() -> showTotalBalance(finalTotal, items));
        } catch (Exception e) {
            requireActivity().runOnUiThread(() -> showError(items));
        }
    }

    private void showTotalBalance(double total, ArrayList items) {
        // "#.####" shows at most four decimals and drops trailing zeros: 100.0 shows as "100" and
        // 12.5 as "12.5".
        totalBalanceText.setText(new DecimalFormat("#.####").format(total));
        // The user count is wrapped in a font tag that uses the accent color value, followed by
        // the label text.
        totalBalanceLabel.setText(Html.fromHtml("<font color ='" + ContextCompat.getColor(requireActivity(), sam.technology.easy.R.color.colorAccent) + "'>" + items.size() + "</font>" + " Users Total Balance :" ));
    }

    private void showCalculating() {
        // Placeholder that stays visible until showTotalBalance or showError replaces it.
        totalBalanceText.setText("Calculating...");
    }

    private void showError(ArrayList items) {
        totalBalanceText.setText("Error");
        totalBalanceLabel.setText(Html.fromHtml("<font color ='" + ContextCompat.getColor(requireActivity(), sam.technology.easy.R.color.colorAccent) + "'>" + items.size() + "</font>" + " Users Total Balance :" ));
    }
}
