/*
 * Drives the mobile-banking, bill-pay and add-balance screens of the signed-in parent under
 * Robolectric. Each request is checked one of two ways: as a Pending row with the exact dialedCode
 * in the parent's transaction list, fetched over HTTP, or as the last SMS recorded by the shadow
 * SmsManager. Screens are opened by clicking the home grid, so the grid's routing is tested as
 * well, and dialogs are looked up by their empty fragment tag. Each expected outcome is built as a
 * BooleanSupplier (pending, smsSent, the failed-button check) and handed to hold or waitFor, so it
 * is polled rather than checked once. The sending mode comes from startHome("online"/"sms"), or
 * from the send_using preference for demo.
 */
package sam.technology.dtuserapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dd.CircularProgressButton;
import com.google.gson.Gson;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import sam.technology.easy.R;

/** Mobile banking, bill pay and the add-balance request of 01711000002, against the stub. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest extends AppTestBase {
    /**
     * SEND_SMS is granted before every test so the SMS path can run; tests that read contacts
     * grant READ_CONTACTS themselves.
     */
    @Before
    public void grantSms() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
    }

    /** Opens a screen from the home grid as a tap does. */
    private <T extends Activity> ActivityController<T> open(Class<T> screen) {
        GridView grid = home.findViewById(R.id.buttonsGrid);
        // Each grid item is a map whose "class" entry names the screen it opens, and every item
        // whose entry equals the wanted class name is clicked; with no match nothing is started.
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (screen.getName().equals(((Map<?, ?>) grid.getAdapter().getItem(i)).get("class")))
                grid.performItemClick(null, i, i);
        // The click only records the start on the home shadow, so the recorded intent is read back
        // and its class asserted, making a wrong grid mapping fail here.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building from the recorded intent carries along whatever extras the home screen put on
        // it, and setup() takes the screen through create, start and resume.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Holds the confirm button until it shows failure. */
    private static void holdUntilRefused(Activity screen) throws Exception {
        // A progress of -1 is the error state of CircularProgressButton.
        CircularProgressButton button = screen.findViewById(R.id.confirm_button);
        hold(screen, () -> button.getProgress() == -1);
    }

    /**
     * The condition fetches the parent's transactions and is true once a row has exactly this
     * dialedCode with txStatus "Pending". A failed fetch or parse counts as false, so polling
     * tries again instead of failing the test.
     */
    private static BooleanSupplier pending(String body) {
        return () -> {
            try {
                for (Map<?, ?> row : new Gson().fromJson(http("GET", "/dtuser/transactions?number=" + PARENT, null), Map[].class))
                    if (body.equals(row.get("dialedCode")) && "Pending".equals(row.get("txStatus"))) return true;
            } catch (Exception ignored) {
            }
            return false;
        };
    }

    /**
     * Null until the shadow has recorded an SMS; each later send replaces the recorded one, so
     * only the most recent message can be checked.
     */
    private static ShadowSmsManager.TextSmsParams sms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    private static BooleanSupplier smsSent(String text) {
        // The null check comes first because sms() is null before any send; both the text and the
        // fixed destination must match exactly.
        return () -> sms() != null && text.equals(sms().getText()) && "01799000000".equals(sms().getDestinationAddress());
    }

    private static <T extends View> T view(Object parent, int id) {
        // Lets the same helpers reach views on an activity or inside a dialog fragment's view; any
        // other parent fails the DialogFragment cast.
        return parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((DialogFragment) parent).requireView().findViewById(id);
    }

    private static void fill(Object parent, int id, String text) {
        ((EditText) view(parent, id)).setText(text);
    }

    private static void select(Activity screen, int position) throws Exception {
        ((Spinner) view(screen, R.id.operatorSpinner)).setSelection(position);
        settle(100);
    }

    @Test
    public void mobileBankingPicksAContactSendsOnlineAndRemembersTheNumber() throws Exception {
        // The contact is stored in a formatted +880 form, and the picker must reduce it to the
        // 11-digit 01711000009 asserted below.
        phoneBook(new Object[]{"Rahim", "+880 1711-000009"});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        startHome("online");
        ActivityController<MobileBankingActivity> controller = open(MobileBankingActivity.class);
        MobileBankingActivity screen = controller.get();
        AutoCompleteTextView number = view(screen, R.id.mobile_number);
        // a Rocket account has 12 digits and is sent whole
        select(screen, 2);
        fill(screen, R.id.mobile_number, "018223344556");
        fill(screen, R.id.money_amount, "640");
        // The body is code*number*amount, so Rocket with 018223344556 and 640 gives
        // rk*018223344556*640, with all 12 digits kept.
        hold(screen, pending("rk*018223344556*640"));
        // An emptied number field marks the send as finished and the form reset, which the next
        // case relies on.
        waitFor(() -> number.getText().length() == 0, 5000);
        // Position 1 is the operator whose code is ng, as the next expected body shows.
        select(screen, 1);
        view(screen, R.id.selectNumberFromContactsIcon).performClick();
        settle(200);
        // The picker dialog is added under the empty tag.
        DialogFragment picker = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("");
        RecyclerView contacts = view(picker, R.id.recyclerView);
        contacts.getChildAt(0).findViewById(R.id.cardView).performClick();
        settle(100);
        assertEquals("01711000009", number.getText().toString());
        assertEquals(View.INVISIBLE, view(screen, R.id.mobile_number_warning).getVisibility());
        fill(screen, R.id.money_amount, "750");
        hold(screen, pending("ng*01711000009*750"));
        waitFor(() -> number.getText().length() == 0, 5000);
        // The history is checked only after the screen is paused and stopped, and it is polled
        // rather than read once.
        controller.pause().stop();
        waitFor(() -> screen.getSharedPreferences("mbanknumber_history", 0).getString("history", "").contains("01711000009"), 5000);
        // A fresh screen must offer the remembered number as the first suggestion of its
        // autocomplete adapter.
        AutoCompleteTextView again = view(Robolectric.buildActivity(MobileBankingActivity.class).setup().get(), R.id.mobile_number);
        assertEquals("01711000009", again.getAdapter().getItem(0));
    }

    @Test
    public void mobileBankingBySmsAndASwitchedOffServiceRefuses() throws Exception {
        // Rocket is switched off in the portal config before the screen opens; the finally block
        // switches it back on even when an assertion fails, so later tests see the service on.
        http("PATCH", "/config/userapp.json", "{\"rkService\":\"false\"}");
        try {
            startHome("sms");
            MobileBankingActivity screen = open(MobileBankingActivity.class).get();
            fill(screen, R.id.mobile_number, "01711000009");
            fill(screen, R.id.money_amount, "300");
            // Rocket is selected after the form is filled, and the confirm must fail with no SMS
            // recorded.
            select(screen, 2);
            holdUntilRefused(screen);
            assertNull(sms());
            select(screen, 0);
            // Position 0 sends by SMS with the code bk, giving bk*01711000009*300.
            hold(screen, smsSent("bk*01711000009*300"));
        } finally {
            http("PATCH", "/config/userapp.json", "{\"rkService\":\"true\"}");
        }
    }

    @Test
    public void billPayHoldSendsOnline() throws Exception {
        startHome("online");
        BillPayActivity screen = open(BillPayActivity.class).get();
        fill(screen, R.id.bill_number, "12345678");
        fill(screen, R.id.mobile, "01711000009");
        fill(screen, R.id.money_amount, "1200");
        // With the default biller and no type chosen, the online body is bpre*bill*mobile*amount.
        hold(screen, pending("bpre*12345678*01711000009*1200"));
    }

    @Test
    public void billPayBuildsEachBillersMessageAndSendsNothingWhenIncomplete() throws Exception {
        startHome("sms");
        BillPayActivity screen = open(BillPayActivity.class).get();
        // The mobile field's parent is the row that is shown or hidden per biller.
        View mobileRow = (View) view(screen, R.id.mobile).getParent();
        // Each case is {biller position, radio to check or 0 for none, expected SMS}. For example,
        // {1, palliPostLocal} turns a typed 333 into ppos*local333*..., and biller 3 leaves the
        // mobile out, giving desco*555*500.
        Object[][] cases = {{0, R.id.type_postpaid, "bpos*111*01711000009*100"}, {1, 0, "ppos*222*01711000009*200"},
                {1, R.id.palliPostLocal, "ppos*local333*01711000009*300"}, {2, 0, "adth*444*01711000009*400"}, {3, 0, "desco*555*500"}};
        for (Object[] c : cases) {
            select(screen, (int) c[0]);
            if ((int) c[1] != 0) ((RadioButton) view(screen, (int) c[1])).setChecked(true);
            // Bill number and amount are taken back from the expected text: parts[1] with "local"
            // removed is what gets typed, and the last part is the amount.
            String[] parts = ((String) c[2]).split("\\*");
            fill(screen, R.id.bill_number, parts[1].replace("local", ""));
            fill(screen, R.id.mobile, "01711000009");
            fill(screen, R.id.money_amount, parts[parts.length - 1]);
            // Only biller 3 hides the mobile row.
            assertEquals((int) c[0] == 3 ? View.GONE : View.VISIBLE, mobileRow.getVisibility());
            hold(screen, smsSent((String) c[2]));
        }
        // Biller 0 shows the row again. Two incomplete forms must then be refused: first with bill
        // 666 on the form left over from the cases, then with the bill number emptied and the
        // amount set to 600.
        select(screen, 0);
        assertEquals(View.VISIBLE, mobileRow.getVisibility());
        fill(screen, R.id.bill_number, "666");
        holdUntilRefused(screen);
        fill(screen, R.id.bill_number, "");
        fill(screen, R.id.money_amount, "600");
        holdUntilRefused(screen);
        // The last SMS is still the desco one, so neither refusal sent anything.
        assertEquals("desco*555*500", sms().getText());
    }

    private DialogFragment openAddBalance() throws Exception {
        home.findViewById(R.id.addBalanceButton).performClick();
        // settle(200) gives the dialog time to be added before it is looked up under the empty
        // tag.
        settle(200);
        return (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("");
    }

    private boolean noDialog() {
        // True once no DialogFragment is left in the home fragment manager, meaning the
        // add-balance dialog has closed.
        return home.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof DialogFragment);
    }

    /**
     * An empty string leaves that field blank, which the SMS test uses to trigger the
     * missing-input toast.
     */
    private static void send(DialogFragment dialog, String agent, String amount, String trx) {
        fill(dialog, R.id.agentNumber, agent);
        fill(dialog, R.id.amount, amount);
        fill(dialog, R.id.transactionID, trx);
        view(dialog, R.id.send).performClick();
    }

    @Test
    public void addBalanceShowsTheAgentsAndSendsOnline() throws Exception {
        startHome("online");
        DialogFragment dialog = openAddBalance();
        for (int id : new int[]{R.id.bk_agent, R.id.rk_agent, R.id.ng_agent, R.id.up_agent})
            assertEquals(View.VISIBLE, view(dialog, id).getVisibility());
        // The Rocket agent row must end with the 12-digit agent number that is sent below.
        assertTrue(((TextView) view(dialog, R.id.rk_agent)).getText().toString().endsWith("017990000120"));
        ((RadioButton) view(dialog, R.id.rocket)).setChecked(true);
        assertEquals(View.VISIBLE, view(dialog, R.id.rocket12digitWarning).getVisibility());
        send(dialog, "017990000120", "1000", "TRX1");
        // The body is ab*method letter*agent*amount*trx, with R for Rocket, polled with a 15000 ms
        // limit.
        waitFor(pending("ab*R*017990000120*1000*TRX1"), 15000);
        waitFor(this::noDialog, 5000);
    }

    @Test
    public void addBalanceNeedsEveryFieldSendsBySmsAndRefusesInDemo() throws Exception {
        startHome("sms");
        DialogFragment dialog = openAddBalance();
        ((RadioButton) view(dialog, R.id.upay)).setChecked(true);
        // An empty transaction id must be refused with a toast and no SMS.
        send(dialog, "01799000014", "500", "");
        settle(100);
        assertEquals("Please Provide All Necessary Inputs.", ShadowToast.getTextOfLatestToast());
        assertNull(sms());
        send(dialog, "01799000014", "500", "TRXU");
        // U is the method letter for upay.
        waitFor(smsSent("ab*U*01799000014*500*TRXU"), 15000);
        waitFor(this::noDialog, 5000);
        // commit writes the preference synchronously, so the next dialog already reads demo mode.
        prefs().edit().putString("send_using", "demo").commit();
        DialogFragment demo = openAddBalance();
        send(demo, "01799000011", "700", "TRXD");
        settle(100);
        assertEquals("Demo!!!", ShadowToast.getTextOfLatestToast());
        // In demo mode the dialog stays open and nothing is sent: the last SMS is still the upay
        // one.
        assertTrue(demo.isAdded());
        assertEquals("ab*U*01799000014*500*TRXU", sms().getText());
    }
}
