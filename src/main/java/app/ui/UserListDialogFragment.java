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

import androidx.fragment.app.DialogFragment;

import com.google.android.material.button.MaterialButton;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import r5.b0_2;
import r5.d0_2;
import r5.e_2;
import r5.f_2;
import r5.w_2;

import sam.technology.dtuserapp.LaunchActivity;
import sam.technology.easy.R;

import t0.a_2;

import w.b_2;

/**
 * Full-screen dialog listing the users whose "reseller" field matches the "parent" argument, with
 * text filtering and a running total balance.
 */
public class UserListDialogFragment extends DialogFragment {
    private ListView userListView;
    private final ArrayList<HashMap<String, Object>> users = new ArrayList<>();
    private EditText filterEditText;
    private ProgressBar progressBar;
    f_2 loadCallback;
    private TextView totalBalanceLabel;
    private TextView totalBalanceText;
    ColorStateList textColors;
    BroadcastReceiver refreshReceiver;
    e_2 activeCall;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.userlist_dialog_fragment, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void I0() {
        super.I0();
        // Stretches the dialog window to the full screen; this needs the dialog to exist, so it
        // runs here and not in onCreateView.
        Objects.requireNonNull(K1()).getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    private void bindViews(View view) {
        R1(false);
        progressBar =  view.findViewById(R.id.progressBar);
        userListView = view.findViewById(R.id.usrlistview);
        MaterialButton  btn = view.findViewById(R.id.closeBtn);
         filterEditText = view.findViewById(R.id.filterEditText);
        totalBalanceLabel = view.findViewById(R.id.textview11);
        totalBalanceText = view.findViewById(R.id.total_bal_txt);

         // Keeps the default text colour so enabled users' names can be restored to it after
         // disabled users are greyed out.
         textColors = filterEditText.getTextColors();
        btn.setOnClickListener(this::onCloseClicked);
        filterEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty filter text shows the full list again.
                if(s.toString().isEmpty()){
                   if(userListView.getAdapter() == null){
                       userListView.setAdapter(new UserAdapter(users));
                   }
                   else ((UserAdapter) userListView.getAdapter()).setItems(users);
                }
                else{
                    final ArrayList<HashMap<String,Object>> filtered = new ArrayList<>();
                    for(final HashMap<String, Object> user : users){
                       // Matches case-insensitively on name or class, but case-sensitively on
                       // number; users without a "class" key match only on name or number.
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

        loadCallback = new f_2() {
            @Override
            public void a(e_2 call, d0_2 response)  {
                // A response that is not successful shows a connection error and leaves the
                // current list as it was.
                if(!response.r()){
                    if (i() != null) {
                        k1().runOnUiThread(this::reportConnectionError);
                    }
                    return;
                }
                try {
                    String parent =  l1().getString("parent");
                    String data  = Objects.requireNonNull(response.m()).H();
                    JSONObject jsonObject = new JSONObject(data);
                    JSONArray array = jsonObject.names();
                    Objects.requireNonNull(array);
                    // The list is cleared only after the body has parsed, so a read failure before
                    // this point keeps the old entries.
                    users.clear();

                    for(int index = 0; index < array.length(); index++){
                        HashMap<String, Object> user = new y3.e_2().i(jsonObject.getString(array.getString(index)), HashMap.class);
                        // Keeps only users whose reseller equals the parent argument; entries
                        // without a "reseller" key are dropped.
                        if(user.containsKey("reseller") && parent.equals(user.get("reseller"))){
                            users.add(user);
                        }
                    }
                    // Checks that the fragment is still attached before touching its activity; a
                    // detached fragment drops the result silently.
                    if (i() == null) {
                        return;
                    }
                     k1().runOnUiThread(this::refreshList);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (i() == null) {
                        return;
                    }
                    k1().runOnUiThread(() -> reportLoadFailure(e));
                }
            }

            @Override
            public void b(e_2 call, IOException error) {
                if (i() == null) {
                    return;
                }
                k1().runOnUiThread(() -> reportIoError(error));
            }

            private void refreshList() {
                // Setting the same text again fires the filter listener, which rebuilds the
                // adapter with the new data under the current filter.
                filterEditText.setText(filterEditText.getText().toString());
                progressBar.setVisibility(View.GONE);
            }

            private void reportIoError(IOException e) {
                UiUtils.showToastOnMainThread(k1(), "Internet Connection Error! Please try again. " + e.getMessage());
            }

            private void reportLoadFailure(Exception exception) {
                UiUtils.showToastOnMainThread(k1(), "Failed to load data " + exception);
            }

            private void reportConnectionError() {
                UiUtils.showToastOnMainThread(k1(), "Internet Connection Error! Please try again. ");
            }
        };

        final w_2 apiClient = w_2.l(Q(R.string.firebase_database_url));
        Objects.requireNonNull(apiClient);
        final w_2.a_2 query = apiClient.j();
        query.a("usersList.json");
        query.b("orderBy", "\"reseller\"");
        // The query is built before the "parent" check below; the request is sent only when that
        // key exists.
        query.b("equalTo", "\"" + l1().getString("parent") + "\"");

        if(l1().containsKey("parent")){
            Log.d("Query: ", query.c().toString());
            activeCall = LaunchActivity.httpClient.b(
                    new b0_2.a_2().m(query.c().toString()).b());
            activeCall.m(loadCallback);
        }

        // A "refresh-userList" broadcast repeats the same query and shows the progress bar until
        // the reply arrives.
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(o() == null)return;
                if(!l1().containsKey("parent"))return;
                progressBar.setVisibility(View.VISIBLE);
                Log.d("Query: ", query.c().toString());
                activeCall = LaunchActivity.httpClient.b(
                        new b0_2.a_2().m(query.c().toString()).b());
                activeCall.m(loadCallback);
            }
        };

        // Registered with a local broadcast manager and unregistered in q0, so the receiver does
        // not outlive the fragment.
        a_2.b(k1()).c(refreshReceiver, new IntentFilter("refresh-userList"));
    }

    private void onCloseClicked(View view) {
        I1();
    }

    @Override
    public void q0() {
        super.q0();
        if(refreshReceiver != null) {
            a_2.b(k1()).e(refreshReceiver);
        }
        // Cancels any request still running so its callback does not work on a fragment that is
        // gone.
        if(activeCall != null) {
            activeCall.cancel();
        }
    }

    @Override
    public void l0(Bundle savedInstanceState) {
        super.l0(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, sam.technology.easy.R.style.AlertDialog_AppCompat);
        R1(false);
        // Without an activity or a "parent" argument there is nothing to list, so the dialog
        // dismisses itself at once.
        if(o() == null || !l1().containsKey("parent")){
            I1();
        }
    }


    /**
     * Adapter over user maps; every new item list starts a background thread that recomputes the
     * total balance.
     */
    public class UserAdapter extends BaseAdapter {
        ArrayList<HashMap<String, Object>> items;

        public UserAdapter(final ArrayList<HashMap<String, Object>> items) {
            this.items = items;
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
            final LayoutInflater inflater = k1().getLayoutInflater();
            final View v = view == null ? inflater.inflate(R.layout.user_view, null) : view;
            final LinearLayout buttonholder = v.findViewById(R.id.buttonHolder);
            final TextView number = v.findViewById(R.id.number);
            final TextView name = v.findViewById(R.id.name);
            final TextView custclass = v.findViewById(R.id.custClass);
            final TextView level = v.findViewById(R.id.level);
            final TextView balance = v.findViewById(R.id.bal);
            final TextView stockBal = v.findViewById(R.id.stockBal);
            final ImageView manageBalance = v.findViewById(R.id.manage_balance);

            // Each field is set in its own try block, so one missing or null field does not stop
            // the others from showing.
            try {
                name.setText(items.get(i).get("name").toString());
                number.setText(items.get(i).get("number").toString());
                balance.setText(items.get(i).get("balance").toString());
            } catch (Exception ignored) {}

            try {
                if(items.get(i).get("status").toString().equals("enabled")) {
                    name.setTextColor(textColors);
                }
                else{
                    // Users whose status is not "enabled" get a fixed grey name.
                    name.setTextColor(0xFF616161);
                }
            } catch (Exception ignored) {}

            try{
                // A missing or empty "class" both show as "Class: None".
                final String stringClass = items.get(i).containsKey("class") ? (items.get(i).get("class").toString().equals("")? "Class: None" : "Class: " + items.get(i).get("class").toString()) : "Class: None";
                custclass.setText(stringClass);
            }catch (Exception ignored) {}

            try{
                level.setText("Level:  " + items.get(i).get("level").toString());
            }catch (Exception ignored) {}

            try {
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
            // Whether the balance button shows depends on the signed-in user's status, not on this
            // row's user.
            if(LaunchActivity.userInfo.get("status").toString().equals("enabled")){
                manageBalance.setVisibility(View.VISIBLE);
            }else {
                manageBalance.setVisibility(View.GONE);
            }
            manageBalance.setOnClickListener(v1 -> onManageClicked(i, v1));
            return v;
        }

        private void onManageClicked(int index, View view) {
            BalanceTransferDialog fragment = new BalanceTransferDialog();
            Bundle bundle = new Bundle();
            // Passes the number without its "+88" prefix.
            bundle.putString("number", items.get(index).get("number").toString().replace("+88", ""));
            bundle.putString("parent", l1().getString("parent"));
            fragment.u1(bundle);
            fragment.U1(k1().u(), "");
        }

        public void setItems(final ArrayList<HashMap<String, Object>> items) {
            this.items = items;
            notifyDataSetChanged();
            // The total is recomputed off the UI thread after the list has been swapped.
            new Thread(() -> runTotalsRefresh(items)).start();
        }

    }

    @SuppressLint({"SetTextI18n", "ResourceType"})
    public synchronized void calculateTotalBalance(ArrayList<HashMap<String, Object>> dataList) {
        ArrayList<HashMap<String, Object>> items = new ArrayList<>(dataList);
        if (items.size() == 0) return;
        try {
            k1().runOnUiThread(this::showCalculating);
        } catch (Exception ignore) {
        }

        Double total = (double) 0;
        // Sums from the last item to the first; one balance that cannot be parsed makes the whole
        // total show "Error".
        int size = items.size() - 1;
        try {
            for (int i = 0; i < items.size(); i++) {
                total += Double.parseDouble(items.get(size).get("balance").toString());
                size--;
            }
            double finalTotal = total;
            k1().runOnUiThread(() -> showTotalBalance(finalTotal, items));
        } catch (Exception e) {
            k1().runOnUiThread(() -> showError(items));
        }
    }

    private void showTotalBalance(double finalTotal, ArrayList items) {
        // Shows at most four decimal places, e.g. 12.345678 shows as "12.3457".
        totalBalanceText.setText(new DecimalFormat("#.####").format(finalTotal));
        totalBalanceLabel.setText(Html.fromHtml("<font color ='" + b_2.b(k1(), sam.technology.easy.R.color.colorAccent) + "'>" + (long) items.size() + "</font>" + " Users Total Balance :" ));
    }

    private void showCalculating() {
        totalBalanceText.setText("Calculating...");
    }

    private void showError(ArrayList items) {
        totalBalanceText.setText("Error");
        totalBalanceLabel.setText(Html.fromHtml("<font color ='" + b_2.b(k1(), sam.technology.easy.R.color.colorAccent) + "'>" + (long) items.size() + "</font>" + " Users Total Balance :" ));
    }
}
