/*
 * Tests the reseller dialogs opened from the home grid: registering a child, transferring balance,
 * and the user list with its filter, total and manage button. Outcomes are checked through toasts,
 * dialog state, and user records fetched from the portal over HTTP. Refusal cases write straight
 * into LaunchActivity.userInfo (balance, stockBal, status) to control the checks the dialogs make
 * against the signed-in user. click resets the toast shadow first, so toast() only matches a toast
 * raised after that click.
 */
package sam.technology.dtuserapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.ui.BalanceTransferDialog;

import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import sam.technology.easy.R;

/** Registration, balance transfer and the user list of a signed-in reseller (01711000002), against the stub. */
@RunWith(RobolectricTestRunner.class)
public class ResellerTest extends AppTestBase {
    /** Taps the home grid's item with this label and returns the dialog it opened. */
    private DialogFragment dialogFromMenu(int label) throws Exception {
        openFromMenu(label);
        return top();
    }

    /**
     * Scans from the newest fragment backward for a DialogFragment, returning null when none is
     * showing, which the disabled-account checks rely on.
     */
    private DialogFragment top() {
        List<Fragment> fragments = home.getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--)
            if (fragments.get(i) instanceof DialogFragment) return (DialogFragment) fragments.get(i);
        return null;
    }

    private static <T extends View> T view(DialogFragment dialog, int id) {
        return dialog.requireView().findViewById(id);
    }

    private static void type(DialogFragment dialog, int id, String text) {
        ((EditText) view(dialog, id)).setText(text);
    }

    private static void click(DialogFragment dialog, int id) {
        // A toast left over from an earlier click could otherwise satisfy the next toast() wait.
        ShadowToast.reset();
        view(dialog, id).performClick();
    }

    private static void toast(String expected) throws InterruptedException {
        // Polls with a 15000 ms limit until the latest toast has exactly this text.
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()), 15000);
    }

    private static double balance(String number) throws Exception {
        // The balance endpoint returns a bare number, parsed as a double.
        return Double.parseDouble(http("GET", "/usersList/" + number + "/balance.json", null));
    }

    @Test
    public void registersANewUserUnderTheParent() throws Exception {
        startHome("online");
        DialogFragment dialog = dialogFromMenu(R.string.register);
        Spinner levels = view(dialog, R.id.levelSpinner);
        // Four levels are offered; the first is Level 3 - House, charged 500 BDT, while position 3
        // is charged 100 BDT.
        assertEquals(4, levels.getCount());
        assertEquals("Level 3 - House", levels.getItemAtPosition(0));
        assertTrue(((TextView) view(dialog, R.id.levelCharge)).getText().toString().contains(": 500 BDT"));
        levels.setSelection(3);
        settle(100);
        assertTrue(((TextView) view(dialog, R.id.levelCharge)).getText().toString().contains(": 100 BDT"));
        // The +88 prefix is typed to check that the number is stored as 01711000099.
        type(dialog, R.id.number, "+8801711000099");
        type(dialog, R.id.name, "New Retailer");
        click(dialog, R.id.add_new);
        toast("User 01711000099 registered successfully");
        assertFalse(dialog.isAdded());
        Map<?, ?> user = new Gson().fromJson(http("GET", "/usersList/01711000099.json", null), Map.class);
        assertEquals(PARENT, user.get("reseller"));
        // Position 3 is stored as level "6", so position p maps to level p + 3, a string.
        assertEquals("6", user.get("level"));
        assertEquals("New Retailer", user.get("name"));
    }

    @Test
    public void registrationRefusesBadRequests() throws Exception {
        startHome("online");
        DialogFragment dialog = dialogFromMenu(R.string.register);
        click(dialog, R.id.add_new);
        // An empty number is refused before any other check.
        toast("Number Can't be Empty.\uD83D\uDE44");
        // level 3 costs 500 on top of the level-2 stock of 100: 600 is enough, 599 is not
        LaunchActivity.userInfo.put("balance", 599.0);
        type(dialog, R.id.number, "01711000098");
        click(dialog, R.id.add_new);
        toast("Registration Failed!! You Have Insufficient Balance");
        LaunchActivity.userInfo.put("balance", 600.0);
        type(dialog, R.id.number, "01711000003");
        click(dialog, R.id.add_new);
        // At 600 the balance check passes, so this refusal is for the already-registered
        // 01711000003.
        toast("Registration Failed!! Number 01711000003 is already registered");
        // Refusals keep the dialog and its add button on screen.
        assertTrue(dialog.isAdded());
        assertEquals(View.VISIBLE, view(dialog, R.id.add_new).getVisibility());
        dialog.dismiss();
        // With status disabled, the menu opens no dialog at all: top() returns null and the
        // disabled-account toast is shown.
        LaunchActivity.userInfo.put("status", "disabled");
        assertNull(dialogFromMenu(R.string.register));
        toast(home.getString(R.string.account_disabled_error));
    }

    @Test
    public void transfersBalanceToAChild() throws Exception {
        startHome("online");
        // Balances are read first, so the checks are relative and do not depend on the starting
        // values.
        double child = balance("01711000008");
        double parent = balance(PARENT);
        DialogFragment dialog = dialogFromMenu(R.string.transfer);
        type(dialog, R.id.number, "01711000008");
        type(dialog, R.id.amount, "250");
        click(dialog, R.id.saveBtn);
        toast("Transferred 250 Tk to 01711000008");
        assertFalse(dialog.isAdded());
        assertEquals(parent - 250, balance(PARENT), 0.001);
        assertEquals(child + 250, balance("01711000008"), 0.001);
        String rows = http("GET", "/dtuser/transactions?statement=true&number=01711000008", null);
        // The child's statement must show an FT row whose lastBal is the new balance truncated by
        // the long cast; for example, 1000.0 + 250 gives "1250".
        assertTrue(rows, rows.contains("\"requestType\":\"FT\"") && rows.contains("\"lastBal\":\"" + (long) (child + 250) + "\""));
    }

    @Test
    public void transferRefusesBadRequests() throws Exception {
        startHome("online");
        double parent = balance(PARENT);
        // A fixed balance of 50000 makes the limit exact: 49900 + 100 stock is 50000, which does
        // not exceed the balance, so it is refused.
        LaunchActivity.userInfo.put("balance", 50000.0);
        DialogFragment dialog = dialogFromMenu(R.string.transfer);
        type(dialog, R.id.number, "01711000008");
        String[][] refusals = {
                {"", "Input Where?"}, {"0", "Input Where?"},
                // level 2 keeps a stock of 100 and pays no charge: the balance must exceed amount + 100
                {"49900", "Transfer Failed!! You Have Insufficient Balance."}};
        for (String[] refusal : refusals) {
            type(dialog, R.id.amount, refusal[0]);
            click(dialog, R.id.saveBtn);
            toast(refusal[1]);
        }
        // a stock set on the user wins over the level's
        LaunchActivity.userInfo.put("stockBal", "40000");
        // With stockBal 40000, 10000 + 40000 is not above 50000 and is refused, although it would
        // pass against the level stock of 100.
        type(dialog, R.id.amount, "10000");
        click(dialog, R.id.saveBtn);
        toast("Transfer Failed!! You Have Insufficient Balance.");
        // The parent's own number with +88 is not a transferable user.
        type(dialog, R.id.number, "+88" + PARENT);
        click(dialog, R.id.saveBtn);
        toast("Transfer Failed!! No Transferable User Found For This Number.");
        // No refusal moved the parent's balance.
        assertEquals(parent, balance(PARENT), 0.001);
        dialog.dismiss();
        LaunchActivity.userInfo.put("status", "disabled");
        assertNull(dialogFromMenu(R.string.transfer));
        toast(home.getString(R.string.account_disabled_error));
        // as the user list's manage button opens it, with the number
        BalanceTransferDialog withNumber = new BalanceTransferDialog();
        Bundle args = new Bundle();
        args.putString("parent", PARENT);
        args.putString("number", "01711000008");
        withNumber.setArguments(args);
        withNumber.show(home.getSupportFragmentManager(), "");
        settle(100);
        // With status still disabled, the dialog removes itself even when opened directly with a
        // number.
        assertFalse(withNumber.isAdded());
    }

    @Test
    public void listsTheChildrenWithFilterAndTotal() throws Exception {
        // Marking one child Gold lets the class filter find it.
        http("PATCH", "/usersList/01711000008.json", "{\"class\":\"Gold\"}");
        // The expected children come from the portal query on reseller equal to the parent, and
        // their balances are summed to get the expected total.
        Map<?, ?> children = new Gson().fromJson(http("GET", "/usersList.json?orderBy=%22reseller%22&equalTo=%22" + PARENT + "%22", null), Map.class);
        double total = 0;
        for (Object child : children.values()) total += ((Number) ((Map<?, ?>) child).get("balance")).doubleValue();
        startHome("online");
        DialogFragment dialog = dialogFromMenu(R.string.users_list);
        ListView list = view(dialog, R.id.usrlistview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == children.size(), 15000);
        double expected = total;
        // The total is shown without decimals, so the expected value is compared after a long
        // cast.
        waitFor(() -> ((TextView) view(dialog, R.id.total_bal_txt)).getText().toString().equals(String.valueOf((long) expected)), 15000);
        assertTrue(((TextView) view(dialog, R.id.textview11)).getText().toString().startsWith(children.size() + " Users Total Balance"));
        // The filter must match a name regardless of case (KARIM), part of a number (0007) and the
        // class (gold), each leaving exactly one row.
        String[][] filters = {{"KARIM", "01711000003"}, {"0007", "01711000007"}, {"gold", "01711000008"}};
        for (String[] filter : filters) {
            type(dialog, R.id.filterEditText, filter[0]);
            settle(100);
            assertEquals(1, list.getAdapter().getCount());
            assertEquals(filter[1], ((Map<?, ?>) list.getAdapter().getItem(0)).get("number"));
        }
        type(dialog, R.id.filterEditText, "nobody");
        waitFor(() -> ((TextView) view(dialog, R.id.textview11)).getText().toString().startsWith("0 Users Total Balance"), 5000);
    }

    @Test
    public void manageButtonTransfersAndReloadsTheList() throws Exception {
        startHome("online");
        DialogFragment users = dialogFromMenu(R.string.users_list);
        ListView list = view(users, R.id.usrlistview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 15000);
        // Filtering to one number puts that child at position 0 for the row built below.
        type(users, R.id.filterEditText, "01711000003");
        settle(100);
        double before = balance("01711000003");
        // The row is built through the adapter's getView instead of being read from the list's
        // children.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.manage_balance).performClick();
        settle(200);
        DialogFragment transfer = top();
        EditText number = view(transfer, R.id.number);
        assertEquals("01711000003", number.getText().toString());
        // The number is filled in from the row and locked.
        assertFalse(number.isEnabled());
        type(transfer, R.id.amount, "100");
        click(transfer, R.id.saveBtn);
        // the finished transfer's "refresh-userList" broadcast makes the list read the new balance
        String after = String.valueOf(before + 100);
        // The balance is compared as text, so before + 100 must format the same way as the value
        // in the list's map, such as "600.0".
        waitFor(() -> after.equals(String.valueOf(((Map<?, ?>) list.getAdapter().getItem(0)).get("balance"))), 15000);
        // a disabled parent gets no manage button (the transfer it opens could not be used)
        LaunchActivity.userInfo.put("status", "disabled");
        // A newly built row picks up the disabled status.
        row = list.getAdapter().getView(0, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.manage_balance).getVisibility());
    }
}
