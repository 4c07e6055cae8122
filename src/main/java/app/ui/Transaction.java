/*
 * Holds one transaction record, filled from a key-value map by populateFrom and exposed for
 * listing, searching and display. The serverTrx flag decides which keys are read: server records
 * carry a requesters list, while local ones carry a dialed command, the received SMS text, a
 * status and a drive-recharge flag. Amounts and display text are derived on demand through
 * TransactionFormatter. Balance fields are stored as text and parsed only when shown.
 */
package app.ui;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Objects;

import sam.technology.easy.R;

import androidx.core.content.ContextCompat;

public class Transaction implements Serializable {
    private String dialedCode;
    private String requestType;
    private String requestFrom;
    private ArrayList<String> requesters;
    private String id;
    private String time;
    /**
     * Stays -1 unless populateFrom finds a Double or a Long timestamp; other numeric types leave
     * it at -1.
     */
    private long timestamp = -1;
    private String dialedCommand;
    private String receivedSms;
    private boolean serverTransaction;
    private boolean driveRecharge;
    private String lastBal;
    private String lastBalSender;
    private String lastBalApi;
    private String oldBal;
    private String oldBalApi;
    private String oldBalSender;
    /**
     * Starts as the UNKNOWN label. Only local records overwrite it, and a missing txStatus key
     * then becomes the text "null".
     */
    private String txStatus = TransactionStatus.UNKNOWN.getLabel();

    /**
     * -1 means no drive offer amount was given, in which case getAmount parses the amount from the
     * dialed code and command.
     */
    private double driveOfferAmount = -1;

    private long lastUpdated = -1;
    private String lastEdited;
    private String driveDetails;

    /**
     * Case-insensitive search over time, dialed code, dialed command and SMS text. requestFrom is
     * compared without lower-casing it, and requesters match only when one entry equals the
     * lower-cased query exactly. time must already be set, so call this only after populateFrom.
     */
    public boolean matches(String s) {
        s = s.toLowerCase();
        return time.toLowerCase().contains(s) ||
                (dialedCode != null && dialedCode.toLowerCase().contains(s)) ||
                (dialedCommand != null && dialedCommand.toLowerCase().contains(s)) ||
                (receivedSms != null && receivedSms.toLowerCase().contains(s)) ||
                (requestFrom != null && requestFrom.contains(s)) ||
                (requesters != null && requesters.contains(s));
    }

    Transaction populateFrom(HashMap<String, Object> map) {
        // A missing serverTrx key means a local record; a present key must hold a Boolean, or the
        // cast throws.
        this.serverTransaction = map.containsKey("serverTrx") && (boolean) Objects.requireNonNull(map.get("serverTrx"));
        // The keys _id, timestamp, time, dialedCode, requestType and requestFrom are required;
        // requireNonNull throws if any of them is missing or null.
        id = Objects.requireNonNull(map.get("_id")).toString();
        timestamp = Objects.requireNonNull(map.get("timestamp")) instanceof Double ? ((Double) map.get("timestamp")).longValue() : (map.get("timestamp") instanceof Long ? (long) map.get("timestamp") : timestamp);
        time = Objects.requireNonNull(map.get("time")).toString();
        dialedCode = Objects.requireNonNull(map.get("dialedCode")).toString();
        requestType = Objects.requireNonNull(map.get("requestType")).toString();
        requestFrom = Objects.requireNonNull(map.get("requestFrom")).toString();
        if (serverTransaction) {
            requesters = new ArrayList<>(2);
            // Server records copy requestersArray, which must be a collection of strings.
            // dialedCommand, receivedSms and txStatus stay unset for them.
            requesters.addAll((Collection<String>) Objects.requireNonNull(map.get("requestersArray")));
        } else {
            dialedCommand = Objects.requireNonNull(map.get("dialedCommand")).toString();
            // String.valueOf turns a missing value into the text "null", so receivedSms is never
            // null for a local record.
            receivedSms = String.valueOf(map.get("receivedSms"));
            txStatus = String.valueOf(map.get("txStatus"));
            // driveRecharge becomes true only for the text "true", in any case.
            if (map.containsKey("driveRecharge"))
                driveRecharge = Boolean.parseBoolean(String.valueOf(map.get("driveRecharge")));
        }

        // Optional balance and edit fields are kept as text. Absent keys leave them null, and the
        // balance getters then return null.
        if (map.containsKey("lastBal"))
            lastBal = String.valueOf(map.get("lastBal"));
        if (map.containsKey("lastBal_sender"))
            lastBalSender = String.valueOf(map.get("lastBal_sender"));
        if (map.containsKey("lastBal_api"))
            lastBalApi = String.valueOf(map.get("lastBal_api"));
        if (map.containsKey("oldBal"))
            oldBal = String.valueOf(map.get("oldBal"));
        if (map.containsKey("oldBal_sender"))
            oldBalSender = String.valueOf(map.get("oldBal_sender"));
        if (map.containsKey("oldBal_api"))
            oldBalApi = String.valueOf(map.get("oldBal_api"));
        if (map.containsKey("lastEdited"))
            lastEdited = String.valueOf(map.get("lastEdited"));

        // Parsed from the value's text form, so a number or a numeric string both work; any other
        // text throws NumberFormatException.
        if (map.containsKey("driveOfferAmount"))
            driveOfferAmount = Double.parseDouble(Objects.requireNonNull(map.get("driveOfferAmount")).toString());
        if (map.containsKey("driveDetails"))
            driveDetails = Objects.requireNonNull(map.get("driveDetails")).toString();

        // Returns this so a new instance can be filled and used in one expression.
        return this;
    }

    public double getAmount() {
        return driveOfferAmount != -1 ? driveOfferAmount : TransactionFormatter.parseAmount(dialedCode, dialedCommand, serverTransaction);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTime() {
        return time;
    }

    public boolean isServerTransaction() {
        return serverTransaction;
    }

    public boolean isRecharge() {
        // Only local records that are not drive offers and whose command starts with r or R count
        // as recharges.
        return !serverTransaction && !isDriveOffer() && dialedCommand.toLowerCase().startsWith("r");
    }

    public boolean isDriveOffer() {
        // A local record is a drive offer when it is flagged driveRecharge or when its SMS text
        // mentions "drive offer" in any case.
        return !serverTransaction && receivedSms != null && (driveRecharge || receivedSms.toLowerCase().contains("drive offer"));
    }

    public Spanned getDescriptionHtml(Context context) {
        return Html.fromHtml(TransactionFormatter.formatMessage(context, dialedCode, dialedCommand, serverTransaction));
    }

    public Spanned getSummaryHtml() {
        // Drive offers get a prefix that prints the amount as a double, for example "D (50.0TK) -
        // " before the operator text.
        return Html.fromHtml(isDriveOffer() ? "D (" + getAmount() + "TK) - " + TransactionFormatter.describeOperator(requestType) : TransactionFormatter.describeOperator(requestType));
    }

    public Spanned getLastBalanceHtml(Context context) {
        if(lastBal == null)
            return null;
        // The alpha byte is masked off and the colour is printed as six hex digits, so 0xFF12AB34
        // becomes "#12ab34". The stored balance text must parse as a double. The other three
        // balance getters follow the same steps.
        var color = String.format("#%06x", ContextCompat.getColor(context, R.color.colorAccent) & 0xffffff);
        return Html.fromHtml("Last: <font color='" + color + "'>" + TransactionFormatter.formatNumber(Double.parseDouble(lastBal)) + "</font>");
    }

    public Spanned getOldBalanceHtml(Context context) {
        if(oldBal == null)
            return null;
        var color = String.format("#%06x", ContextCompat.getColor(context, R.color.colorAccent) & 0xffffff);
        return Html.fromHtml("Old: <font color='" + color + "'>" + TransactionFormatter.formatNumber(Double.parseDouble(oldBal)) + "</font>");
    }

    public Spanned getSenderLastBalanceHtml(Context context) {
        if(lastBalSender == null)
            return null;
        var color = String.format("#%06x", ContextCompat.getColor(context, R.color.colorAccent) & 0xffffff);
        return Html.fromHtml("Sender Last: <font color='" + color + "'>" + TransactionFormatter.formatNumber(Double.parseDouble(lastBalSender)) + "</font>");
    }

    public Spanned getSenderOldBalanceHtml(Context context) {
        if(oldBalSender == null)
            return null;
        var color = String.format("#%06x", ContextCompat.getColor(context, R.color.colorAccent) & 0xffffff);
        return Html.fromHtml("S'Old: <font color='" + color + "'>" + TransactionFormatter.formatNumber(Double.parseDouble(oldBalSender)) + "</font>");
    }

    public String getRequestType() {
        return requestType;
    }

    public String getRequestFrom() {
        return requestFrom;
    }

    public String getTxStatus() {
        return txStatus;
    }

    public double getTotalAmount() {
        // Unlike getAmount, a record that is not a drive offer ignores driveOfferAmount here and
        // always parses the amount from the dialed code and command.
        return isDriveOffer() ? getAmount() : TransactionFormatter.parseAmount(dialedCode, dialedCommand, serverTransaction);
    }

    public String getLastEdited() {
        return lastEdited;
    }
}
