/*
 * Exercises the mobile-recharge screen and the offers dialog for the signed-in parent: sending
 * online or by SMS, choosing the operator from the number prefix, the power-load alert, refusals,
 * and sending an offer as a drive. Online sends are confirmed by reading the parent's USER
 * messages from the portal and searching for the exact JSON body; SMS sends are confirmed through
 * the shadow SmsManager. The screen is built either from the intent the home screen recorded or
 * from a plain intent. Helpers type text and then settle, so that watchers such as operator
 * detection have run before anything is asserted.
 */
package sam.technology.dtuserapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dd.CircularProgressButton;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import sam.technology.easy.R;

/** Mobile recharge and offers of the signed-in reseller (01711000002), against the stub. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest extends AppTestBase {
    private static ActivityController<MobileRechargeActivity> recharge(Intent intent) throws Exception {
        // setup() takes the screen to resumed, and settle(100) lets work started on create run
        // before the test types.
        ActivityController<MobileRechargeActivity> screen = Robolectric.buildActivity(MobileRechargeActivity.class, intent).setup();
        settle(100);
        return screen;
    }

    private static DialogFragment top(FragmentActivity a) {
        List<Fragment> fragments = a.getSupportFragmentManager().getFragments();
        // Takes the last fragment in the manager as the dialog just opened; anything else in that
        // slot fails the DialogFragment cast.
        return (DialogFragment) fragments.get(fragments.size() - 1);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String text) throws Exception {
        ((EditText) a.findViewById(id)).setText(text);
        // settle(50) after each edit lets text watchers, such as operator detection, react before
        // the next step.
        settle(50);
    }

    /** The user's USER messages on the portal. */
    private static String messages() {
        try {
            // The messages are returned as raw JSON text, so callers search them for exact "body"
            // fragments.
            return http("GET", "/dtuser/messageManager/USER?target=" + PARENT, null);
        } catch (Exception e) {
            // Any failure gives an empty string, so a contains check is simply false and polling
            // continues.
            return "";
        }
    }

    /** The offers (details) the dialog shows. */
    private static List<String> shown(DialogFragment dialog) {
        // Only laid-out children are read, so the result follows display order and leaves out rows
        // not attached to the list.
        RecyclerView list = dialog.requireView().findViewById(R.id.recyclerView);
        List<String> details = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            details.add(((TextView) list.getChildAt(i).findViewById(R.id.details)).getText().toString());
        return details;
    }

    @Test
    public void holdSendsTheRechargeOnlineAndKeepsTheNumber() throws Exception {
        startHome("online");
        openFromMenu(R.string.recharge);
        // The recharge screen is built from the intent the menu tap recorded, so any extras the
        // menu passes reach it.
        ActivityController<MobileRechargeActivity> controller = recharge(shadowOf(home).getNextStartedActivity());
        MobileRechargeActivity screen = controller.get();
        type(screen, R.id.mobile_number, "01712345678");
        type(screen, R.id.money_amount, "30");
        // The online body is operator code*number*amount: gp with 01712345678 and 30 gives
        // gp*01712345678*30.
        hold(screen, () -> messages().contains("\"body\":\"gp*01712345678*30\""));
        waitFor(() -> text(screen, R.id.mobile_number).isEmpty(), 5000);
        controller.pause().stop();
        // The history is stored as a JSON array string and must hold exactly this one number.
        waitFor(() -> screen.getSharedPreferences("mobilenumber_history", 0).getString("history", "").equals("[\"01712345678\"]"), 5000);
    }

    @Test
    public void holdSendsAPostpaidRechargeBySms() throws Exception {
        startHome("sms");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        openFromMenu(R.string.recharge);
        MobileRechargeActivity screen = recharge(shadowOf(home).getNextStartedActivity()).get();
        type(screen, R.id.mobile_number, "01812345678");
        // Choosing postpaid changes the code, so a number starting 018 with postpaid gives rbp, as
        // asserted below.
        screen.findViewById(R.id.type_postpaid).performClick();
        type(screen, R.id.money_amount, "100");
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // True once any SMS is recorded; destination and text are checked separately afterwards.
        hold(screen, () -> sms.getLastSentTextMessageParams() != null);
        assertEquals("01799000000", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("rbp*01812345678*100", sms.getLastSentTextMessageParams().getText());
    }

    @Test
    public void prefixPicksTheOperatorAndPowerLoadAmountsAlert() throws Exception {
        startHome("online");
        MobileRechargeActivity screen = recharge(new Intent(home, MobileRechargeActivity.class)).get();
        // the contact picker fills the number: Airtel
        phoneBook(new Object[]{"Rahim", "+88 016-1234-5678"});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        screen.findViewById(R.id.selectNumberFromContactsIcon).performClick();
        settle(200);
        // The contact picker is the newest fragment on the recharge screen.
        RecyclerView contacts = top(screen).requireView().findViewById(R.id.recyclerView);
        contacts.getChildAt(0).findViewById(R.id.cardView).performClick();
        settle(100);
        // The +88 prefix, spaces and dashes are removed to leave 01612345678, which selects
        // position 4.
        assertEquals("01612345678", text(screen, R.id.mobile_number));
        assertEquals(4, screen.operatorSpinner.getSelectedItemPosition());
        // Each pair is a typed prefix and the spinner position it must select: 013 and 017 give 1,
        // 014 and 019 give 2, 018 gives 3, 015 gives 5, and a bare 01 falls back to 0.
        String[][] prefixes = {{"013", "1"}, {"017", "1"}, {"014", "2"}, {"019", "2"}, {"018", "3"}, {"015", "5"}, {"01", "0"}};
        for (String[] prefix : prefixes) {
            type(screen, R.id.mobile_number, prefix[0]);
            assertEquals(prefix[0], Integer.parseInt(prefix[1]), screen.operatorSpinner.getSelectedItemPosition());
        }
        View alert = screen.findViewById(R.id.powerLoad_alert);
        type(screen, R.id.mobile_number, "01712345678");
        // "50" is GP's from the problem list "50:30,100:70>80", read on a thread
        waitFor(() -> {
            ((EditText) screen.findViewById(R.id.money_amount)).setText("50");
            // The amount is set again on every poll until the alert appears, because the list
            // arrives on a thread and a single edit could come before it.
            return alert.getVisibility() == View.VISIBLE;
        }, 5000);
        // Each row is number, amount and expected visibility, where 0 is View.VISIBLE and 8 is
        // View.GONE. So for 01712345678, amounts 49 and 100 show the alert and 30 hides it; for
        // 019, 58 shows it and 49 hides it.
        String[][] amounts = {{"01712345678", "49", "0"}, {"01712345678", "100", "0"}, {"01712345678", "30", "8"},
                {"01912345678", "58", "0"}, {"01912345678", "49", "8"}, {"01812345678", "70", "0"}, {"01512345678", "55", "0"}};
        for (String[] amount : amounts) {
            type(screen, R.id.mobile_number, amount[0]);
            type(screen, R.id.money_amount, amount[1]);
            assertEquals(amount[0] + " " + amount[1], Integer.parseInt(amount[2]), alert.getVisibility());
        }
    }

    @Test
    public void refusesAShortNumberAnEmptyAmountAndASwitchedOffService() throws Exception {
        startHome("online");
        MobileRechargeActivity screen = recharge(new Intent(home, MobileRechargeActivity.class)).get();
        // The message list before any attempt, which must be unchanged at the end, so no refusal
        // reached the portal.
        String before = messages();
        BooleanSupplier failed = () -> ((CircularProgressButton) screen.findViewById(R.id.confirm_button)).getProgress() == -1;
        // A 10-digit number, an empty amount and a zero amount must each be refused.
        String[][] refusals = {{"0171234567", "30"}, {"01712345678", ""}, {"01712345678", "0"}};
        for (String[] refusal : refusals) {
            type(screen, R.id.mobile_number, refusal[0]);
            type(screen, R.id.money_amount, refusal[1]);
            hold(screen, failed);
        }
        // Skitto is switched off in the userapp config ("skService": "false"): marked, and refused
        Spinner ops = screen.operatorSpinner;
        // Row views are built fresh through the spinner adapter's getView: position 6 must show
        // the serviceAbility mark and position 1 must not.
        assertEquals(View.VISIBLE, ops.getAdapter().getView(6, null, ops).findViewById(R.id.serviceAbility).getVisibility());
        assertEquals(View.GONE, ops.getAdapter().getView(1, null, ops).findViewById(R.id.serviceAbility).getVisibility());
        type(screen, R.id.mobile_number, "01712345678");
        type(screen, R.id.money_amount, "30");
        screen.operatorSpinner.setSelection(6);
        settle(100);
        // The form is otherwise valid, so this failure comes from Skitto being switched off.
        hold(screen, failed);
        assertEquals(before, messages());
    }

    @Test
    public void homeOffersLoadByTabFilterByOperatorAndADriveIsSent() throws Exception {
        startHome("online");
        openFromMenu(R.string.offers);
        DialogFragment dialog = top(home);
        TabLayout tabs = dialog.requireView().findViewById(R.id.tabLayout);
        // Expected offer details for tabs 0 to 3, in display order.
        String[][] byTab = {{"20GB 30 days", "3GB 3 days"}, {"40GB 30 days", "8GB 30 days"},
                {"2GB 3 days", "300 minutes 7 days"}, {"5GB 7 days", "10GB 15 days"}}; // the disabled RB offer is left out
        for (int tab = 0; tab < 4; tab++) {
            tabs.getTabAt(tab).select();
            List<String> expected = Arrays.asList(byTab[tab]);
            // Each tab loads its offers separately, so the list is polled for up to 10000 ms.
            waitFor(() -> shown(dialog).equals(expected), 10000);
        }
        // the operator picker keeps only GP's offers, on every tab
        dialog.requireView().findViewById(R.id.filterOffersFab).performClick();
        settle(100);
        // Item 1 of the operator picker is GP.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        // The filter applies to the current tab, tab 3, and is still in force when tab 0 is
        // selected again.
        waitFor(() -> shown(dialog).equals(List.of("5GB 7 days")), 10000);
        tabs.getTabAt(0).select();
        waitFor(() -> shown(dialog).equals(List.of("20GB 30 days")), 10000);
        ((RecyclerView) dialog.requireView().findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        settle(100);
        // Tapping the offer started the recharge screen through home, so its intent is read from
        // the home shadow.
        MobileRechargeActivity screen = recharge(shadowOf(home).getNextStartedActivity()).get();
        EditText amount = screen.findViewById(R.id.money_amount);
        assertEquals("198", amount.getText().toString());
        // The offer fixes the amount at 198 and disables the field.
        assertFalse(amount.isEnabled());
        type(screen, R.id.mobile_number, "01712345678");
        // A drive puts drv before the operator code, giving drvgp*01712345678*198, and the message
        // also carries the offer key o4.
        hold(screen, () -> messages().contains("\"body\":\"drvgp*01712345678*198\""));
        assertTrue(messages().contains("\"driveKey\":\"o4\""));
    }

    @Test
    public void checkOffersFromTheRechargeScreenFillsAmountAndOperator() throws Exception {
        startHome("online");
        MobileRechargeActivity screen = recharge(new Intent(home, MobileRechargeActivity.class)).get();
        screen.findViewById(R.id.check_offers_linear).performClick();
        settle(200);
        DialogFragment dialog = top(screen);
        // Opened from the recharge screen, the dialog hides its tabs and lists the same two offers
        // as the fourth home tab.
        assertEquals(View.GONE, dialog.requireView().findViewById(R.id.tabLayout).getVisibility());
        waitFor(() -> shown(dialog).equals(List.of("5GB 7 days", "10GB 15 days")), 10000);
        ((RecyclerView) dialog.requireView().findViewById(R.id.recyclerView)).getChildAt(1).performClick();
        settle(100);
        assertEquals("149", text(screen, R.id.money_amount));
        // Picking the second offer fills 149, selects operator position 2 and closes the dialog.
        assertEquals(2, screen.operatorSpinner.getSelectedItemPosition());
        assertFalse(dialog.isAdded());
    }
}
