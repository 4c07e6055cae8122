/*
 * Builds a payment receipt dialog from the text of one payment message. onCreateView binds every
 * view, then populateReceipt runs each extractor over the message and writes its result into the
 * matching field. The extractors use case-insensitive, multiline regular expressions and take the
 * leftmost match. extractBillerName also picks the biller logo as a side effect.
 * computeTotalAmount reads back the amount and fee texts already shown, so it must run after those
 * two fields are set.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import java.text.DecimalFormat;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sam.technology.easy.R;

/**
 * Receipt dialog that fills every field by pattern-matching the single text stored under "data" in
 * getArguments(). Each extractor falls back to "Unknown" or "BDT Unknown" when its pattern finds nothing.
 */
public class ReceiptFragment extends DialogFragment {
    private TextView billOrganization,
            billMonth,
            customerNo,
            billAmount,
            paymentDate,
            paymentFrom,
            transactionId,
            fee,
            totalAmount;
    private ImageView billerLogo,
            telecomLogo;
    /**
     * Root content container; applyTheme paints its background with the accent colour.
     */
    private LinearLayout contentLayout;

    /**
     * Must run before populateReceipt and applyTheme, which use these fields without null checks.
     */
    private void bindViews(View view) {
        contentLayout = view.findViewById(R.id.linear);
        billerLogo = view.findViewById(R.id.billerLogo);
        telecomLogo = view.findViewById(R.id.telecomLogo);
        billOrganization = view.findViewById(R.id.billOrganization);
        billMonth = view.findViewById(R.id.billMonth);
        customerNo = view.findViewById(R.id.customerNo);
        billAmount = view.findViewById(R.id.billAmount);
        paymentDate = view.findViewById(R.id.paymentDate);
        paymentFrom = view.findViewById(R.id.paymentFrom);
        transactionId = view.findViewById(R.id.transactionID);
        fee = view.findViewById(R.id.fee);
        totalAmount = view.findViewById(R.id.totalAmnt);
        view.findViewById(R.id.dismissButton)
                .setOnClickListener(clicked -> onDismissClicked(clicked));
    }

    private void populateReceipt() {
        // Back presses and outside taps do not close the receipt; it closes through the dismiss
        // button or the missing-data path below.
        setCancelable(false);
        applyTheme();
        // A missing data key shows a toast and closes the dialog before any extractor runs.
        if(getArguments() == null || !getArguments().containsKey("data")) {
            UiUtils.showToastOnMainThread(getActivity(), "Unable to generate receipt!");
            dismiss();
            return;
        }
        String message = getArguments().getString("data");

        billOrganization.setText(extractBillerName(message));
        billMonth.setText(extractBillMonth(message));
        customerNo.setText(extractCustomerNumber(message));
        billAmount.setText(extractAmount(message));
        paymentDate.setText(extractPaymentDate(message));
        paymentFrom.setText(extractPaymentFrom(message));
        transactionId.setText(extractTransactionId(message));
        fee.setText(extractFee(message));
        // Computed last because it parses the amount and fee texts written just above.
        totalAmount.setText(computeTotalAmount());
    }

    private void onDismissClicked(View view) {
        dismiss();
    }
    @Override
    @SuppressWarnings("ConstantConditions")
    public void onStart() {
        super.onStart();
        // Full width, height wraps the content. Objects.requireNonNull throws if requireDialog() returns
        // null.
        Objects.requireNonNull(requireDialog()).getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @SuppressLint("ResourceType")
    public void applyTheme() {//applying theme
        // The background is the accent colour, and the telecom logo is the app icon whatever the
        // message says.
        contentLayout.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.colorAccent));
        telecomLogo.setImageResource(R.drawable.app_icon);
    }
    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        // Order matters: views are bound, then filled, all before the view is returned to the
        // framework.
        final View view = inflater.inflate(R.layout.billreceipt_dialog_fragment, container, false);
        bindViews(view);
        populateReceipt();
        return view;
    }

    public String extractAmount(String message) {//extracting transaction amount
        // Group 4 holds the number that follows either "Amount:" with an optional Tk and space, or
        // a bare Tk. For example, "Amount: Tk 150.50" gives "BDT 150.50" and "Tk150" gives "BDT
        // 150". A bare Tk earlier in the text wins, because find takes the leftmost match.
        Pattern amountPattern = Pattern.compile("(Amount: (Tk)?( )?|Tk)(\\d+\\.?\\d*)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        Matcher amountMatcher = amountPattern.matcher(message);
        if (amountMatcher.find()) {
            return "BDT " + amountMatcher.group(4);
        }
        return "BDT Unknown";
    }

    public String extractBillerName(String message) {//extracting biller name and logo
        // "BPDB Token" is tested before plain "BPDB" because a prepaid message contains both. The
        // first matching branch sets the logo; with no match, the logo keeps its layout image.
        if (message.toLowerCase().contains("BPDB Token".toLowerCase())) {
            billerLogo.setImageResource(R.drawable.payment_bpdb);
            return "BPDB Prepaid";
        }
        else if (message.toLowerCase().contains("BPDB".toLowerCase())) {
            billerLogo.setImageResource(R.drawable.payment_bpdb);
            return "BPDB";
        }
        else if (message.toLowerCase().contains("Pallibidyut".toLowerCase()) || message.toLowerCase().contains("Palli Bidyut".toLowerCase()) ) {
            billerLogo.setImageResource(R.drawable.payment_palli);
            return "Palli Bidyut";
        }
        else if (message.toLowerCase().contains("Akash".toLowerCase())) {
            billerLogo.setImageResource(R.drawable.payment_akash);
            return "Akash DTH";
        }
        return "Unknown";
    }

    public String extractBillMonth(String message) {//extracting bill month and number
        // Returns either the rest of the line after "MMYYYY/Contact: " (group 2), or the text
        // after "Date:" up to the last " am" or " pm" on that line, with the suffix kept by
        // appending group 4. For example, "Date:X pm" gives group 3 "X" and group 4 " pm", so the
        // result is "X pm".
        Pattern pattern = Pattern.compile("(MMYYYY/Contact: (.*)|Date:(.*)( (pm|am)))", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(message);
        if (matcher.find()) {
            return matcher.group(2) != null ? matcher.group(2) : matcher.group(3) + matcher.group(4);
        }
        return "Unknown";
    }

    public String extractCustomerNumber(String message) {//extracting customer or meter number
        // Returns the digits after one of the three labels and a single space; for example, "Meter
        // No: 12345" gives "12345".
        Pattern cusNoPattern = Pattern.compile("(A/C:|Meter No:|Bill No) (\\d+)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        Matcher cusNoMatcher = cusNoPattern.matcher(message);
        if (cusNoMatcher.find())
            return cusNoMatcher.group(2);
        return "Unknown";
    }

    public String extractFee(String message) {//extracting transaction fee or vat
        // The second alternative covers a dot after Tk. For "Fee: Tk.5", the first alternative
        // fails at the dot, so the second one matches and the result is "BDT 5".
        Pattern feePattern = Pattern.compile("(Fee: (Tk)?( )?|Fee: Tk\\.)(\\d+\\.?\\d*)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        Matcher feeMatcher = feePattern.matcher(message);
        if (feeMatcher.find())
            return "BDT " + feeMatcher.group(4);
        return "BDT Unknown";
    }

    public String extractPaymentFrom(String message) {//extracting sender number or eid
        // The lazy group ends at the MULTILINE end of line, so the result is the rest of the
        // "From: " line.
        Pattern fromPattern = Pattern.compile("From: (.*?)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        Matcher fromMatcher = fromPattern.matcher(message);
        if (fromMatcher.find())
            return fromMatcher.group(1);
        return "Unknown";
    }

    public String extractPaymentDate(String message) {//extracting payment or transaction date and time
        // Same shape as extractBillMonth but with "at " tried first. It returns the rest of the
        // line after the leftmost "at " (group 2); otherwise it returns the Date: text with its am
        // or pm suffix.
        Pattern datePattern = Pattern.compile("(at (.*)|Date:(.*)( (pm|am)))", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        Matcher dateMatcher = datePattern.matcher(message);
        if (dateMatcher.find())
            return dateMatcher.group(2) != null ? dateMatcher.group(2) : dateMatcher.group(3) + dateMatcher.group(4);
        return "Unknown";
    }

    @SuppressLint("DefaultLocale")
    public String computeTotalAmount() {//summing up bill amount with vat or fee
        // Starts at -1 as a marker. Each part that fails to parse is skipped, and the 1 is added
        // back only when the total moved. For "BDT 500" and "BDT 5": -1 + 500 + 5 = 504, plus 1
        // gives "BDT 505". If both read "BDT Unknown", stripping leaves empty strings, both parses
        // throw, and the result is "BDT Unknown".
        double total = -1;
        try {
            total += Double.parseDouble(billAmount.getText().toString().replaceAll("[^0-9.]", ""));
        } catch (Exception ignored) {
        }
        try {
            total += Double.parseDouble(fee.getText().toString().replaceAll("[^0-9.]", ""));
        } catch (Exception ignored) {
        }
        if (total == -1)
            return "BDT Unknown";
        total += 1;
        // Prints up to two decimals with trailing zeros dropped, so 505.50 prints as "505.5".
        return "BDT " + new DecimalFormat("#.##").format(total);
    }

    public String extractTransactionId(String message) {//extracting bank transaction id
        // A "TrxID:" match puts letters and digits in group 2, and a "TxnId:" match puts digits in
        // group 3; whichever group is non-null is returned. For example, "TxnId:12345" leaves
        // group 2 null and gives "12345".
        Pattern trxPattern = Pattern.compile("(TrxID: ([A-z0-9]+)|TxnId:(\\d+))", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        Matcher trxMatcher = trxPattern.matcher(message);
        if (trxMatcher.find())
            return trxMatcher.group(trxMatcher.group(2) == null ? 3 : 2);
        return "Unknown";
    }
}
