package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sam.technology.dtuserapp.AppTestBase;
import sam.technology.dtuserapp.LaunchActivity;
import sam.technology.easy.R;

/** Issue 4: History and Statements from the home screen, and the rules their rows rest on. */
@RunWith(RobolectricTestRunner.class)
public class TransactionsTest extends AppTestBase {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The given line of each row of the open dialog, "-" where the line is hidden. */
    private static String rows(AppCompatActivity home, int id) {
        View dialog = home.getSupportFragmentManager().findFragmentByTag("").requireView();
        RecyclerView list = dialog.findViewById(R.id.recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 10000);
        ArrayList<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView line = list.getChildAt(i).findViewById(id);
            texts.add(line.getVisibility() == View.VISIBLE ? line.getText().toString() : "-");
        }
        return texts.toString();
    }

    @Test
    public void historyAndStatementsShowTheUsersRowsAndFilterThem() throws Exception {
        signIn(PARENT, "online");
        AppCompatActivity home = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        waitFor(() -> LaunchActivity.socketConnected, 15000);
        // a recharge sent as the recharge screen sends it: the stub records its type as "GP"
        assertTrue(LaunchActivity.sendUserMessage("gp*01711000020*30", null));

        home.findViewById(R.id.historyNavButton).performClick();
        settle(50);
        waitFor(() -> rows(home, R.id.summary).split(",").length == 6, 10000);
        assertEquals("[Grameenphone, Grameenphone, bKash, D (285.0TK) - Robi, Banglalink, Grameenphone]", rows(home, R.id.summary));
        assertEquals("[0, 0, 1000, 285, 100, 50]", rows(home, R.id.amount));
        View history = home.getSupportFragmentManager().findFragmentByTag("").requireView();
        ((EditText) history.findViewById(R.id.searchEditText)).setText("01911000011");
        assertEquals("[Failed]", rows(home, R.id.status));
        ((EditText) history.findViewById(R.id.searchEditText)).setText("");
        ((Spinner) history.findViewById(R.id.statusSpinner)).setSelection(TransactionStatus.PENDING.ordinal());
        settle(50);
        assertEquals("[Pending, Pending]", rows(home, R.id.status));
        history.findViewById(R.id.closeBtn).performClick();
        settle(50);

        GridView menu = home.findViewById(R.id.buttonsGrid);
        for (int i = 0; i < menu.getCount(); i++)
            if (home.getString(R.string.statements).equals(((HashMap<?, ?>) menu.getItemAtPosition(i)).get("name")))
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
        settle(50);
        waitFor(() -> rows(home, R.id.summary).split(",").length == 3, 10000);
        assertEquals("[Balance Transfer, Registration, Add Balance]", rows(home, R.id.summary));
        assertEquals("[Sender Last: 50050, -, -]", rows(home, R.id.senderLastBalance));
        assertEquals("[Last: 20000, -, Last: 52050]", rows(home, R.id.lastBalance));
    }

    private String format(String message, String code) {
        return Html.fromHtml(TransactionFormatter.formatMessage(context, message, code, false))
                + " = " + TransactionFormatter.formatNumber(TransactionFormatter.parseAmount(message, code, false));
    }

    @Test
    public void eachCodeLayoutIsShownAndSummedFromTheSameFields() {
        // USSD-style codes are read from the message; codes with "r" are Powerload
        assertEquals("01711000010 | 50 = 50", format("*121*01711000010*50", "gp*01711000010*50"));
        assertEquals("Powerload | 01811000012 | 299 = 299", format("*123*01*01811000012*299", "rb*01811000012*299"));
        assertEquals("gp*01711000014*20 = 0", format("gp*01711000014*20", "gp*01711000014*20"));
        // '>' layouts, with a PIN or a %…Pin% placeholder
        assertEquals("01712345678 | 50 = 50", format("*247#", "1>01712345678>50>1234"));
        assertEquals("01712345678 | N/D: 0171 | Amnt:100 = 100", format("*247#", "1>2>01712345678>0171>100>%bkPin%"));
        assertEquals("NG - 01711000013 | 700 = 700", format("*167#", "n1>2>3>01711000013>700>%ngPin%"));
        assertEquals("RK | Meter 123456789012 | MMYY 122024 | Amount 250 TK = 250", format("*322#", "1>2>123456789012>12>2024>v250>1234"));
        assertEquals("123456789 | Amount:500 = 500", format("*247#", "1>2>3>123456789>500>1234"));
        assertEquals("1>2>x = 0", format("*247#", "1>2>x"));
        // statement rows show their text and no amount
        assertEquals("Registration", TransactionFormatter.formatMessage(context, "Registration", "", true));
        assertEquals(0, TransactionFormatter.parseAmount("*121*01711000010*50", "gp", true), 0);
    }

    private int icon(String operator, boolean statement) {
        return shadowOf(TransactionFormatter.getOperatorIcon(context, operator, statement)).getCreatedFromResId();
    }

    @Test
    public void operatorNamesAndIconsFollowTheServersTypes() {
        assertEquals("Bill | Akash DTH", Html.fromHtml(TransactionFormatter.describeOperator("ADTH")).toString());
        assertEquals(R.drawable.operator_gp, icon("GP", false));
        assertEquals(R.drawable.ic_financial_statement, icon("FT", true));
    }
}
