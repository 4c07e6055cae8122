package app.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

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
import sam.technology.dtuserapp.SamApplication;
import sam.technology.easy.R;

/**
 * Full-screen dialog listing the transactions of the "number" argument, or its statement rows
 * when the "statement" argument is true, newest first, with a text search and a status filter.
 */
public class TransactionsDialogFragment extends DialogFragment {
    private final ArrayList<Transaction> transactions = new ArrayList<>();
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private EditText searchEditText;
    private Spinner statusSpinner;
    Call transactionsCall;
    Callback transactionsCallback;

    private void applyFilter() {
        String search = searchEditText.getText().toString();
        // Position 0 is ANY_STATUS, which keeps every row.
        TransactionStatus status = TransactionStatus.values()[statusSpinner.getSelectedItemPosition()];
        ArrayList<Transaction> filtered = new ArrayList<>();
        for (Transaction transaction : transactions) {
            if ((search.isEmpty() || transaction.matches(search))
                    && (status == TransactionStatus.ANY_STATUS || status.getLabel().equals(transaction.getTxStatus()))) {
                filtered.add(transaction);
            }
        }
        ((TransactionAdapter) Objects.requireNonNull(recyclerView.getAdapter())).setTransactions(filtered);
    }

    private void bindViews(View view) {
        progressBar = view.findViewById(R.id.progressBar);
        recyclerView = view.findViewById(R.id.recyclerView);
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        searchEditText = view.findViewById(R.id.searchEditText);
        statusSpinner = view.findViewById(R.id.statusSpinner);
        MaterialButton closeBtn = view.findViewById(R.id.closeBtn);

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(new TransactionAdapter(new ArrayList<>()));

        ArrayList<String> labels = new ArrayList<>();
        for (TransactionStatus status : TransactionStatus.values()) {
            labels.add(status.getLabel());
        }
        ArrayAdapter<String> statusAdapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, labels);
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        statusSpinner.setAdapter(statusAdapter);
        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                applyFilter();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                applyFilter();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        transactionsCallback = new Callback() {
            private void showIoError(IOException e) {
                UiUtils.showToastOnMainThread(requireContext(), "Internet Connection Error! Please try again. " + e.getMessage());
                onLoadEnded();
            }
            private void showConnectionError() {
                UiUtils.showToastOnMainThread(requireContext(), "Internet Connection Error! Please try again. ");
                onLoadEnded();
            }
            private void showLoadError(Exception e) {
                UiUtils.showToastOnMainThread(requireContext(), "Failed to load data " + e);
                onLoadEnded();
            }
            private void onTransactionsLoaded(ArrayList<Transaction> loaded) {
                transactions.clear();
                transactions.addAll(loaded);
                onLoadEnded();
                applyFilter();
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (!response.isSuccessful()) {
                    runOnUiThread(this::showConnectionError);
                    return;
                }
                try {
                    ResponseBody responseBody = response.body();
                    Objects.requireNonNull(responseBody);
                    ArrayList<HashMap<String, Object>> maps = new Gson().fromJson(
                            responseBody.string(), new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType());
                    ArrayList<Transaction> loaded = new ArrayList<>();
                    for (HashMap<String, Object> map : maps) {
                        loaded.add(new Transaction().populateFrom(map));
                    }
                    // Newest first.
                    loaded.sort((a, b) -> Long.compare(b.getTimestamp(), a.getTimestamp()));
                    runOnUiThread(() -> onTransactionsLoaded(loaded));
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(() -> showLoadError(e));
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> showIoError(e));
            }
        };

        swipeRefresh.setOnRefreshListener(this::loadTransactions);
        closeBtn.setOnClickListener(this::onCloseClick);
    }

    /** Runs a reply's action on the UI thread while the dialog is attached. */
    private void runOnUiThread(Runnable action) {
        if (getActivity() == null) return;
        requireActivity().runOnUiThread(action);
    }

    private void onLoadEnded() {
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    private void loadTransactions() {
        HttpUrl.Builder query = Objects.requireNonNull(HttpUrl.parse(SamApplication.getPortalUrl())).newBuilder();
        query.addPathSegment(getString(R.string.project_id));
        query.addPathSegment("transactions");
        query.addQueryParameter("number", requireArguments().getString("number"));
        if (requireArguments().getBoolean("statement"))
            query.addQueryParameter("statement", "true");
        progressBar.setVisibility(View.VISIBLE);

        transactionsCall = LaunchActivity.httpClient.newCall(new Request.Builder()
                .url(query.build())
                .get()
                .build());
        transactionsCall.enqueue(transactionsCallback);
    }

    public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder> {
        ArrayList<Transaction> transactions;

        public TransactionAdapter(ArrayList<Transaction> transactions) {
            this.transactions = transactions;
        }

        @Override
        public TransactionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = requireActivity().getLayoutInflater().inflate(R.layout.transaction_view, parent, false);
            return new TransactionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TransactionViewHolder holder, int index) {
            View view = holder.itemView;
            Transaction transaction = transactions.get(index);

            ImageView operatorIcon = view.findViewById(R.id.operatorIcon);
            TextView summary = view.findViewById(R.id.summary);
            TextView description = view.findViewById(R.id.description);
            TextView time = view.findViewById(R.id.time);
            TextView amount = view.findViewById(R.id.amount);
            TextView status = view.findViewById(R.id.status);
            TextView lastEdited = view.findViewById(R.id.lastEdited);

            operatorIcon.setImageDrawable(TransactionFormatter.getOperatorIcon(requireContext(), transaction.getRequestType(), transaction.isServerTransaction()));
            summary.setText(transaction.getSummaryHtml());
            description.setText(transaction.getDescriptionHtml(requireContext()));
            time.setText(transaction.getTime());
            amount.setText(TransactionFormatter.formatNumber(transaction.getAmount()));
            status.setText(transaction.getTxStatus());
            showLine(view.findViewById(R.id.lastBalance), transaction.getLastBalanceHtml(requireContext()));
            showLine(view.findViewById(R.id.oldBalance), transaction.getOldBalanceHtml(requireContext()));
            showLine(view.findViewById(R.id.senderLastBalance), transaction.getSenderLastBalanceHtml(requireContext()));
            showLine(view.findViewById(R.id.senderOldBalance), transaction.getSenderOldBalanceHtml(requireContext()));
            showLine(lastEdited, transaction.getLastEdited() == null ? null : "Edited: " + transaction.getLastEdited());
        }

        private void showLine(TextView line, CharSequence text) {
            line.setVisibility(text == null ? View.GONE : View.VISIBLE);
            line.setText(text);
        }

        @Override
        public int getItemCount() {
            return transactions.size();
        }

        @SuppressLint("NotifyDataSetChanged")
        public void setTransactions(ArrayList<Transaction> transactions) {
            this.transactions = transactions;
            notifyDataSetChanged();
        }

        public class TransactionViewHolder extends RecyclerView.ViewHolder {

            public TransactionViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Forces the dialog window to fill the screen.
        Objects.requireNonNull(requireDialog().getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AlertDialog_AppCompat);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.transactions_dialog_fragment, container, false);
        // Only the close button dismisses the dialog.
        setCancelable(false);
        bindViews(view);
        loadTransactions();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a pending request so its reply is dropped.
        if (transactionsCall != null)
            transactionsCall.cancel();
    }
}
