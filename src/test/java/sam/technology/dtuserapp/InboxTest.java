/*
 * Robolectric tests of InboxActivity in SMS and online mode, and of ReceiptFragment, which turns a
 * bill payment message into receipt fields. SMS mode reads the phone inbox through SmsProvider,
 * registered under the "sms" authority, so its rows are fixed. Online mode reads messages saved in
 * the online_messages preferences. Helpers open the inbox from the home's inbox button, lay out
 * the RecyclerView so that its rows exist as child views, and join view texts into strings so a
 * whole list can be compared in one check.
 */
package sam.technology.dtuserapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.ReceiptFragment;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import sam.technology.easy.R;

/** Issue 9: the inbox in SMS and online mode, its search, and the bill receipt parsed from a message. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest extends AppTestBase {
    /**
     * A bill message in the shape the receipt parser reads. The SMS test expects its biller, bill
     * number, amounts, transaction id and payer on the receipt.
     */
    static final String PALLI = "Palli Bidyut bill successfully paid.\nBill No 203451298765\nMMYYYY/Contact: 032025/01711000002\n"
            + "Amount: Tk 1250.00\nFee: Tk 12.50\nTrxID: BC47K9QX2M at 12/03/2025 14:22\nFrom: 01711000002";

    /** Stands in for the phone's SMS provider (content://sms/inbox). */
    public static class SmsProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Ignores the selection and order arguments and returns the same three rows on every call.
         * Values are placed by position in the requested columns, so they line up only if the app
         * asks for id, address, date and body in that order.
         */
        public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[]{1, "DTUSER", "1741767000000", "Your balance is 50000 Tk"});
            // This sender is not in the inbox filter, so the list shows only the other two rows.
            cursor.addRow(new Object[]{2, "01811111111", "1741766000000", "BillPay to DESCO from a stranger"});
            cursor.addRow(new Object[]{3, "01799000000", "1741765000000", PALLI});
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static InboxActivity openInbox(AppCompatActivity home) {
        home.findViewById(R.id.inboxNavButton).performClick();
        // The inbox button only records an intent. Building the activity from that intent
        // reproduces what the button started.
        return Robolectric.buildActivity(InboxActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    private static RecyclerView list(InboxActivity inbox) {
        RecyclerView list = inbox.findViewById(R.id.message_listview);
        // Without a measure and a layout the RecyclerView creates no child rows. The tall bounds
        // let every row fit.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 10000);
        return list;
    }

    private static String rows(InboxActivity inbox, int id) {
        // Collects the given view's text from each laid-out row in display order, giving a string
        // such as "[DTUSER]".
        ArrayList<CharSequence> texts = new ArrayList<>();
        for (int i = 0; i < list(inbox).getChildCount(); i++)
            texts.add(((TextView) list(inbox).getChildAt(i).findViewById(id)).getText());
        return texts.toString();
    }

    /** Biller|month|customer|amount|date|payer|transaction id|fee|total. */
    private static String receipt(ReceiptFragment receipt) {
        StringBuilder fields = new StringBuilder();
        // The fields are joined with a pipe after each one, so a whole receipt needs one equality
        // check. "Unknown" marks a field the text lacks.
        for (int id : new int[]{R.id.billOrganization, R.id.billMonth, R.id.customerNo, R.id.billAmount, R.id.paymentDate,
                R.id.paymentFrom, R.id.transactionID, R.id.fee, R.id.totalAmnt})
            fields.append(((TextView) receipt.requireView().findViewById(id)).getText()).append('|');
        return fields.toString();
    }

    @Test
    public void smsInboxShowsFilteredSendersSearchesAndOpensTheReceipt() throws Exception {
        prefs().edit().putString("send_using", "sms").commit();
        // Registers SmsProvider for the sms authority so the inbox's query reaches it.
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
        AppCompatActivity home = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The inbox filter comes from the home's config load, so the inbox is opened only after
        // the filter is stored.
        waitFor(() -> !prefs().getString("inbox_filter", "").isEmpty(), 15000);
        InboxActivity inbox = openInbox(home);
        // Two of the three provider rows pass the filter.
        waitFor(() -> list(inbox).getChildCount() == 2, 5000);
        assertEquals("[DTUSER, 01799000000]", rows(inbox, R.id.address));
        // only the bill message offers a receipt, parsed from its text
        assertEquals(View.GONE, list(inbox).getChildAt(0).findViewById(R.id.billReceiptGenerateIcon).getVisibility());
        // Clicking the bill row's icon opens the receipt under an empty tag.
        list(inbox).getChildAt(1).findViewById(R.id.billReceiptGenerateIcon).performClick();
        settle(100);
        // The total is the amount plus the fee: 1250.00 + 12.50 is shown as 1262.5, without the
        // trailing zero.
        assertEquals("Palli Bidyut|032025/01711000002|203451298765|BDT 1250.00|12/03/2025 14:22|01711000002|BC47K9QX2M|BDT 12.50|BDT 1262.5|",
                receipt((ReceiptFragment) inbox.getSupportFragmentManager().findFragmentByTag("")));

        inbox.findViewById(R.id.toolbarSearchIcon).performClick();
        EditText search = inbox.findViewById(R.id.search_edittext);
        // Search ignores case: "BALANCE" matches the body "Your balance is ...". Rows are filtered
        // as the text changes.
        search.setText("BALANCE");
        assertEquals("[DTUSER]", rows(inbox, R.id.address));
        // A term that no message holds leaves a toast instead of rows.
        search.setText("recharge");
        settle(50);
        assertEquals("Nothing Related Found!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutSmsPermissionThePanelAsksForIt() throws Exception {
        // The filter is preset because no home has run. Without READ_SMS the inbox shows the panel
        // that asks for it.
        prefs().edit().putString("send_using", "sms").putString("inbox_filter", "01799000000,DTUSER").commit();
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        assertEquals(View.VISIBLE, inbox.findViewById(R.id.no_permission).getVisibility());
        inbox.findViewById(R.id.ask_permission_button).performClick();
        // The button asks the system for READ_SMS.
        assertEquals(Manifest.permission.READ_SMS, shadowOf(inbox).getLastRequestedPermission().requestedPermissions[0]);
    }

    @BeforeClass
    public static void noPendingServerMessage() throws Exception {
        // Runs once before the class's tests, removing a pending server message so that it cannot
        // add to the two saved entries the online test counts.
        http("DELETE", "/dtuser/messageManager/m1", null);
    }

    @Test
    public void onlineInboxShowsTheMessagesSavedFromTheServer() throws Exception {
        // messages is static and may hold entries from another test, so it is reset. The home then
        // loads the two saved messages into it.
        LaunchActivity.messages = new ArrayList<>();
        RuntimeEnvironment.getApplication().getSharedPreferences("online_messages", 0).edit().putString("messages",
                "[{message_date:'1 Jan 2025',message_body:'BillPay to DESCO successful',message_address:'Server Online Message'},"
                        + "{message_date:'2 Jan 2025',message_body:'Your balance has been refilled.',message_address:'Server Online Message'}]").commit();
        signIn(PARENT, "online");
        AppCompatActivity home = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        waitFor(() -> LaunchActivity.messages.size() == 2, 15000);
        // The inbox lists the saved entries in reverse order.
        assertEquals("[Your balance has been refilled., BillPay to DESCO successful]", rows(openInbox(home), R.id.body));
    }

    @Test
    public void receiptsParseEachBillersText() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Three biller formats. The first is a prepaid token text, where the month shows the date
        // and a fee of "Tk.5" gives a total of 500 + 5 = 505. The second is a one-line bill text
        // without a payer. The third has no fee, so its fee shows BDT Unknown and the total equals
        // the amount.
        String[][] cases = {
                {"BPDB Token: 1234-5678-9012-3456-7890\nMeter No: 01234567890\nAmount: Tk 500\nFee: Tk.5\nTxnId:7412589630\nDate:12/03/2025 02:15 pm\nFrom: 01711000002",
                        "BPDB Prepaid|12/03/2025 02:15 pm|01234567890|BDT 500|12/03/2025 02:15 pm|01711000002|7412589630|BDT 5|BDT 505|"},
                {"BPDB bill successfully paid. A/C: 55501234 Amount: Tk 780 Fee: Tk 0 TrxID: 7K3M9PQ1 at 01/02/2025 10:05",
                        "BPDB|Unknown|55501234|BDT 780|01/02/2025 10:05|Unknown|7K3M9PQ1|BDT 0|BDT 780|"},
                {"BillPay to Akash DTH successful. A/C: 1122334455 Amount: Tk650 TrxID: 9XZ7Q2 at 05/03/2025 08:30",
                        "Akash DTH|Unknown|1122334455|BDT 650|05/03/2025 08:30|Unknown|9XZ7Q2|BDT Unknown|BDT 650|"}};
        // Each case uses a fresh fragment that is shown and then dismissed, so each reads only its
        // own data argument.
        for (String[] c : cases) {
            ReceiptFragment receipt = new ReceiptFragment();
            Bundle args = new Bundle();
            args.putString("data", c[0]);
            receipt.setArguments(args);
            receipt.show(activity.getSupportFragmentManager(), "");
            settle(50);
            assertEquals(c[1], receipt(receipt));
            receipt.dismiss();
        }
        // a receipt without data closes at once
        new ReceiptFragment().show(activity.getSupportFragmentManager(), "");
        settle(50);
        assertEquals("Unable to generate receipt!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
    }
}
