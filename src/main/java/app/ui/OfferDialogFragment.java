/*
 * Shows a full-screen dialog of recharge offers fetched from the portal, lets the user narrow them
 * by operator, and hands the chosen offer to the recharge screen. onCreateView reads the "home"
 * argument, then bindViews wires the views and the one shared HTTP callback, and only then
 * setupViews builds the tabs and operator list; setupViews relies on both, so the order matters.
 * loadOffers sends a request per offer type, the callback parses the JSON on OkHttp's thread and
 * passes the offers to the UI thread, and applyFilter feeds the adapter a filtered copy. A click
 * either starts MobileRechargeActivity with extras or writes straight into the hosting
 * MobileRechargeActivity.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import sam.technology.dtuserapp.LaunchActivity;
import sam.technology.dtuserapp.MobileRechargeActivity;
import sam.technology.dtuserapp.SamApplication;
import sam.technology.easy.R;

public class OfferDialogFragment extends DialogFragment {
    /**
     * Unfiltered offers for the current tab; it is changed only on the UI thread (cleared in
     * loadOffers, filled in onOffersLoaded), while the adapter is given separate filtered lists.
     */
    private final ArrayList<Offer> offers = new ArrayList<>();
    private TabLayout tabLayout;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private Spinner operatorSpinner;
    private boolean fromHome = false;
    /**
     * Tab position of the last load, reused by pull-to-refresh; 3 when there are no tabs.
     */
    private int selectedTab = 0;
    /**
     * Most recent request, compared by identity to discard stale responses and cancelled in
     * onDestroy.
     */
    Call offerCall;
    /**
     * One callback instance serves every load, so it tells requests apart only by the Call it
     * receives.
     */
    Callback offerCallback;

    /**
     * Builds a new list rather than filtering in place, so the adapter never holds a reference to
     * the offers field.
     */
    private synchronized void applyFilter() {
        ArrayList<Offer> filtered = new ArrayList<>();
        for (Offer offer : offers) {
            // Position 0 is the "All" row built in setupViews and lets every offer through; any
            // other position's code is turned back into an OperatorType by name, e.g. position 2
            // keeps only BL offers.
            if ((operatorSpinner.getSelectedItemPosition() == 0
                    || (OperatorType.valueOf(((OperatorListAdapter) operatorSpinner.getAdapter()).getCode(operatorSpinner.getSelectedItemPosition()))
                    == offer.getOperatorType()))) {
                filtered.add(offer);
            }
        }

        // Bail out once the fragment is detached; requireActivity() would throw without a host activity.
        if(getActivity() == null)
            return;
        requireActivity().runOnUiThread(() -> showOffers(filtered));
    }

    private void bindViews(View view) {
        tabLayout = view.findViewById(R.id.tabLayout);
        progressBar = view.findViewById(R.id.progressBar);
        recyclerView = view.findViewById(R.id.recyclerView);
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        TextView label = view.findViewById(R.id.selectedOperatorLabel);

        // The spinner is created in code and kept invisible; it is only a popup picker opened by
        // the filter button, and it must be attached to the root view or performClick has no
        // window to anchor its picker to.
        operatorSpinner = new Spinner(requireActivity(), Spinner.MODE_DIALOG);
        operatorSpinner.setSoundEffectsEnabled(false);
        operatorSpinner.setVisibility(View.INVISIBLE);
        ((ViewGroup) view.getRootView()).addView(operatorSpinner);

        ImageView closeButton = view.findViewById(R.id.close);
        FloatingActionButton filterFab = view.findViewById(R.id.filterOffersFab);

        filterFab.setOnClickListener(this::onFilterFabClick);

        // Every helper here calls requireActivity, so each is only reached through runOnUiThread
        // after a getActivity null check.
        offerCallback = new Callback() {
            private void showIoError(IOException e) {
                UiUtils.showToastOnMainThread(requireActivity(), "Internet Connection Error! Please try again. " + e.getMessage());
            }
            private void showConnectionError() {
                UiUtils.showToastOnMainThread(requireActivity(), "Internet Connection Error! Please try again. ");
            }
            private void onOffersLoaded(Call call, ArrayList<Offer> loaded) {
                // Only the latest request fills the list; an earlier tab's or refresh's answer is
                // dropped. The list is only changed here, on the UI thread.
                if (call != offerCall) return;
                offers.clear();
                offers.addAll(loaded);
                progressBar.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
                applyFilter();
            }
            private void showLoadError(Exception e) {
                UiUtils.showToastOnMainThread(requireActivity(), "Failed to load data " + e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // A non-2xx status is closed straight away and shown as a connection error, with
                // no attempt to parse it.
                if (!response.isSuccessful()) {
                    response.close();
                    if(getActivity() != null)
                        requireActivity().runOnUiThread(this::showConnectionError);
                    return;
                }

                try {
                    ResponseBody responseBody = response.body();
                    Objects.requireNonNull(responseBody);
                    // string() reads the whole body into memory and closes it, so the success path
                    // needs no explicit close.
                    String responseString = responseBody.string();
                    // Each JSON object becomes a HashMap, which Offer.fromMap turns into an Offer;
                    // any parse or null-body failure falls to the catch below.
                    ArrayList<HashMap<String, Object>> maps = new Gson().fromJson(
                            responseString, new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType());
                    ArrayList<Offer> loaded = new ArrayList<>();

                    // Disabled offers are removed here, before filtering, so they never reach the
                    // list or the count.
                    for(HashMap<String, Object> map : maps) {
                        Offer offer = new Offer().fromMap(map);
                        if(offer.isDisabled())
                            continue;
                        loaded.add(offer);
                    }

                    if(getActivity() == null)
                        return;
                    requireActivity().runOnUiThread(() -> onOffersLoaded(call, loaded));
                } catch (Exception e) {
                    if(getActivity() != null)
                        requireActivity().runOnUiThread(() -> showLoadError(e));
                }
            }

            @Override
            public void onFailure(Call call, IOException ioe) {
                // Also reached when onDestroy cancels the call.
                if(getActivity() != null)
                    requireActivity().runOnUiThread(() -> showIoError(ioe));
            }
        };

        operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Keeps the visible label in step with the hidden spinner, then filters the
                // current offers again without a new request.
                label.setText(((OperatorListAdapter) operatorSpinner.getAdapter()).getName(position));
                applyFilter();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only the select callback reloads; the chosen position maps to an offer
                // type in loadOffers.
                selectedTab = tab.getPosition();
                loadOffers(selectedTab);
            }
        });
        // Refresh reloads the current tab rather than all tabs.
        swipeRefresh.setOnRefreshListener(this::onRefresh);
        closeButton.setOnClickListener(this::onCloseClick);
    }

    private void setupViews() {
        recyclerView.setLayoutManager(new GridLayoutManager(requireActivity(), 2));
        if(fromHome) {
            // Adding the first tab selects it and fires the listener set in bindViews, which loads
            // the "Drive" offers; the four tab positions line up with the switch in loadOffers.
            tabLayout.addTab(tabLayout.newTab().setText("Drive"));
            tabLayout.addTab(tabLayout.newTab().setText("Special Drive"));
            tabLayout.addTab(tabLayout.newTab().setText("Auto Drive"));
            tabLayout.addTab(tabLayout.newTab().setText("Regular"));
        } else {
            tabLayout.setVisibility(View.GONE);
            // Without tabs the dialog shows only NORMAL offers, position 3 in loadOffers.
            selectedTab = 3;
            loadOffers(selectedTab);
        }

        // Row order fixes the spinner positions that applyFilter and the selection mapping below
        // depend on: 0 All, 1 GP, 2 BL, 3 RB, 4 AT, 5 TT; the "All" row has no code.
        ArrayList<HashMap<String, Object>> operators = new ArrayList<>();

        HashMap<String, Object> all = new HashMap<>();
        all.put("name", "All");
        all.put("icon", R.drawable.ic_sale);
        operators.add(all);
        HashMap<String, Object> gp = new HashMap<>();
        gp.put("name", OperatorType.GP.getLabel());
        gp.put("icon", R.drawable.operator_gp);
        gp.put("code", OperatorType.GP);
        operators.add(gp);
        HashMap<String, Object> bl = new HashMap<>();
        bl.put("name", OperatorType.BL.getLabel());
        bl.put("icon", R.drawable.operator_bl);
        bl.put("code", OperatorType.BL);
        operators.add(bl);
        HashMap<String, Object> robi = new HashMap<>();
        robi.put("name", OperatorType.RB.getLabel());
        robi.put("icon", R.drawable.operator_robi);
        robi.put("code", OperatorType.RB);
        operators.add(robi);
        HashMap<String, Object> atel = new HashMap<>();
        atel.put("name", OperatorType.AT.getLabel());
        atel.put("icon", R.drawable.operator_airtel);
        atel.put("code", OperatorType.AT);
        operators.add(atel);
        HashMap<String, Object> telTalk = new HashMap<>();
        telTalk.put("name", OperatorType.TT.getLabel());
        telTalk.put("icon", R.drawable.operator_teletalk);
        telTalk.put("code", OperatorType.TT);
        operators.add(telTalk);

        operatorSpinner.setAdapter(new OperatorListAdapter(requireActivity(), operators));

        if(!fromHome) {
            int selectedOp = ((MobileRechargeActivity) requireActivity()).operatorSpinner.getSelectedItemPosition();
            // Copies the host screen's operator choice: position 6 maps to 1 (GP), 7 or more maps
            // to 0 (All), and 0 to 5 carry over, e.g. 3 stays 3 (RB).
            operatorSpinner.setSelection(selectedOp == 6 ? 1 : selectedOp > 5 ? 0 : selectedOp);
        } else {
            // Opens the picker 100 ms later instead of here, where onCreateView has not yet
            // returned the view.
            new Handler().postDelayed(this::openOperatorPicker, 100);
        }

        recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), 2));
        // Starting with an empty adapter means showOffers normally takes the setOffers branch.
        recyclerView.setAdapter(new OfferAdapter(new ArrayList<>()));
    }

    private void showOffers(ArrayList offers) {
        // The parameter shadows the offers field; only the filtered list passed in is shown.
        if(recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new OfferAdapter(offers));
        else
            ((OfferAdapter) recyclerView.getAdapter()).setOffers(offers);
    }


    /* View click listeners */
    private void onFilterFabClick(View v) {
        // The spinner is invisible, so this click is the only way its picker opens.
        operatorSpinner.performClick();
    }
    private void onRefresh() {
        loadOffers(selectedTab);
    }
    private void onCloseClick(View view) {
        dismiss();
    }

    /* Helpers */
    private void openOperatorPicker() {
        operatorSpinner.performClick();
    }

    /**
     * Offers are shown in a two-column grid; each card's content depends on the offer type, and a
     * click ends the dialog.
     */
    @SuppressLint("NotifyDataSetChanged")
    public class OfferAdapter extends RecyclerView.Adapter<OfferAdapter.OfferViewHolder> {
        ArrayList<Offer> offers;

        public OfferAdapter(ArrayList<Offer> offers) {
            this.offers = offers;
        }

        @Override
        public OfferViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = requireActivity().getLayoutInflater().inflate(R.layout.offer_view, parent, false);
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new OfferViewHolder(view);
        }

        @Override
        public void onBindViewHolder(OfferViewHolder holder, int index) {
            View view = holder.itemView;

            LinearLayout viewBox = view.findViewById(R.id.viewBox);
            TextView details = view.findViewById(R.id.details);
            TextView amount = view.findViewById(R.id.amount);
            TextView commission = view.findViewById(R.id.commissionAmount);
            CircleImageView operatorLogo = view.findViewById(R.id.operatorIcon);

            details.setText(offers.get(index).getOfferDetails());
            operatorLogo.setImageDrawable(TransactionFormatter.getOperatorIcon(requireContext(), offers.get(index).getOperatorType().name(), false));

            // NORMAL shows only the amount; AUTO_DRIVE shows the offer amount as commission next
            // to the price; every other type shows the amount minus the offer amount as commission
            // next to both figures.
            if(offers.get(index).getOfferType() == OfferType.NORMAL) {
                commission.setVisibility(View.GONE);
                amount.setText(getString(R.string.drive_reguar_amount).concat(String.valueOf(offers.get(index).getAmount())));
            } else if (offers.get(index).getOfferType() == OfferType.AUTO_DRIVE) {
                commission.setVisibility(View.VISIBLE);
                commission.setText(getString(R.string.offer_commission).concat(String.valueOf(offers.get(index).getOfferAmount())));
                amount.setText(getString(R.string.offer_price).concat(String.valueOf(offers.get(index).getAmount())));
            } else {
                commission.setVisibility(View.VISIBLE);
                commission.setText(getString(R.string.offer_commission).concat(getCommission(offers.get(index))));
                amount.setText(getString(R.string.drive_reguar_amount).concat(String.valueOf(offers.get(index).getAmount()))
                        .concat(" | ").concat(getString(R.string.drive_sell_amount).concat(String.valueOf(offers.get(index).getOfferAmount()))));
            }
            amount.setSelected(true);
            // index is captured at bind time; setOffers always calls notifyDataSetChanged, which
            // rebinds every card, so it stays in step with the list.
            viewBox.setOnClickListener(v -> onOfferClicked(index, v));
        }

        @Override
        public int getItemCount() {
            return offers.size();
        }

        private void onOfferClicked(int index, View view) {
            // AUTO_DRIVE puts its amount in the summary and other types their offer amount, giving
            // "<operator> Drive: <value>TK | <details>".
            String details = offers.get(index).getOperatorType() + " Drive: "
                    + (offers.get(index).getOfferType() == OfferType.AUTO_DRIVE ? offers.get(index).getAmount() : offers.get(index).getOfferAmount() )
                    + "TK | " + offers.get(index).getOfferDetails();
            if(fromHome) {
                Intent intent = new Intent();
                intent.setClass(requireContext().getApplicationContext(), MobileRechargeActivity.class);

                // The amount is rounded to a whole number before being passed as a string, e.g.
                // 49.6 becomes "50".
                intent.putExtra("amount", String.valueOf(Math.round(offers.get(index).getAmount())));
                // The operator extra uses 1 to 5 for GP, BL, RB, AT and TT, the same positions the
                // other branch selects on the host's spinner.
                switch (offers.get(index).getOperatorType()) {
                    case GP:
                        intent.putExtra("operator", 1);
                        break;
                    case BL:
                        intent.putExtra("operator", 2);
                        break;
                    case RB:
                        intent.putExtra("operator", 3);
                        break;
                    case AT:
                        intent.putExtra("operator", 4);
                        break;
                    case TT:
                        intent.putExtra("operator", 5);
                        break;
                }

                // Any non-NORMAL offer is sent as a drive, carrying the summary text and the offer
                // id with it.
                if(!offers.get(index).getOfferType().equals(OfferType.NORMAL)) {
                    intent.putExtra("drive", "true");
                    intent.putExtra("drive_details", details);
                    intent.putExtra("driveKey", offers.get(index).getId());
                } else {
                    intent.putExtra("drive", "false");
                }

                startActivity(intent);
            } else {
                ((MobileRechargeActivity) requireActivity()).moneyAmount.setText(String.valueOf(Math.round(offers.get(index).getAmount())));
                // Here the host must be MobileRechargeActivity, as in setupViews; it is filled in
                // directly instead of starting a new one.
                switch (offers.get(index).getOperatorType()) {
                    case GP:
                        ((MobileRechargeActivity) requireActivity()).operatorSpinner.setSelection(1);
                        break;
                    case BL:
                        ((MobileRechargeActivity) requireActivity()).operatorSpinner.setSelection(2);
                        break;
                    case RB:
                        ((MobileRechargeActivity) requireActivity()).operatorSpinner.setSelection(3);
                        break;
                    case AT:
                        ((MobileRechargeActivity) requireActivity()).operatorSpinner.setSelection(4);
                        break;
                    case TT:
                        ((MobileRechargeActivity) requireActivity()).operatorSpinner.setSelection(5);
                        break;
                }
            }
            // Both branches close the dialog once the offer has been handed over.
            dismiss();
        }

        /**
         * Keeps the given list by reference and redraws every item.
         */
        public void setOffers(ArrayList offers) {
            this.offers = offers;
            notifyDataSetChanged();
        }

        private String getCommission(Offer offer) {
            double amount = offer.getAmount();
            double offerAmount = offer.getOfferAmount();

            // Worked example: amount 100 and offer amount 95 give 5.0, the commission shown for
            // drive offers.
            return String.valueOf(amount - offerAmount);
        }

        public class OfferViewHolder extends RecyclerView.ViewHolder {

            public OfferViewHolder(View itemView) {
                super(itemView);
            }
        }
    }


    /* Fragment lifecycle methods */
    @Override
    public void onPause() {
        // The dialog is closed whenever the fragment pauses, so it is not kept across leaving the
        // screen.
        super.onPause();
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog window exists by onStart, so the full-screen size is set here.
        Objects.requireNonNull(requireDialog()).getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set before the dialog is created, which is why this happens in
        // onCreate.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AlertDialog_AppCompat);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.offer_dialog_fragment, container, false);
        // Back and outside touches do not close the dialog; the close button, an offer click and
        // onPause do.
        setCancelable(false);
        // Only the presence of the "home" key matters; its value is never read.
        fromHome = getArguments() != null && requireArguments().containsKey("home");
        bindViews(view);
        setupViews();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the latest call is cancelled here.
        if(offerCall != null)
            offerCall.cancel();
    }


    private void loadOffers(int tabPosition) {
        // The URL becomes portal base, project id, "offers", plus an offerType query, e.g.
        // position 1 adds offerType=SPECIAL_DRIVE.
        HttpUrl baseUrl = HttpUrl.parse(SamApplication.getPortalUrl());
        HttpUrl.Builder query = Objects.requireNonNull(baseUrl).newBuilder();
        query.addPathSegment(getString(R.string.project_id));
        query.addPathSegment("offers");
        // Clearing the raw list does not touch the adapter, so old cards stay on screen until new
        // results arrive.
        offers.clear();
        progressBar.setVisibility(View.VISIBLE);

        // A position outside 0 to 3 sends no offerType parameter.
        switch (tabPosition) {
            case 0:
                query.addQueryParameter("offerType", OfferType.DRIVE.name());
                break;
            case 1:
                query.addQueryParameter("offerType", OfferType.SPECIAL_DRIVE.name());
                break;
            case 2:
                query.addQueryParameter("offerType", OfferType.AUTO_DRIVE.name());
                break;
            case 3:
                query.addQueryParameter("offerType", OfferType.NORMAL.name());
                break;
        }

        android.util.Log.d("Query: ", query.build().toString());

        // Each load replaces offerCall, so only the latest request is cancelled in onDestroy; an earlier
        // one may still finish, but its offers are dropped.
        offerCall = LaunchActivity.httpClient.newCall(new Request.Builder()
                .url(query.build().toString())
                .build());
        // enqueue runs the request off the UI thread and delivers its result to offerCallback on
        // OkHttp's thread.
        offerCall.enqueue(offerCallback);
    }
}
