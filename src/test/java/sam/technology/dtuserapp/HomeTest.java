/*
 * Robolectric tests of the home screen, LaunchActivity, against the server that http() talks to.
 * Each test opens the home through home(), which either signs in or only sets demo mode, builds
 * the activity with setup() and then waits for the config load to store helpImgs. Assertions
 * compare what get() reads from the server with preferences, view texts, toasts, started intents
 * and shown dialogs. The controller field keeps the activity a test opened so that closeHome can
 * destroy it after the test. sms() builds raw broadcast pdus for the SMS balance path, and
 * serverMessage() builds the message bodies the tests post.
 */
package sam.technology.dtuserapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Html;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.ui.OfferDialogFragment;
import app.ui.TransactionsDialogFragment;
import app.ui.VideoListDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import sam.technology.easy.R;

/** Home screen, balance and server messages (issue 6). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the profile picture is shown by ImageView.setImageURI
public class HomeTest extends AppTestBase {
    /**
     * Set by home(), or directly by dynamicButtonNeedsALabelAndContent. It stays null when a test
     * opens no activity, and closeHome then does nothing.
     */
    private ActivityController<LaunchActivity> controller;

    /** Opens the home after a sign-in (or in demo mode); waits for its config load. */
    private LaunchActivity home(String sendUsing) throws Exception {
        // Demo mode only stores send_using. Any other value goes through signIn with the PARENT
        // account, so callers pass "online" or "sms".
        if (sendUsing.equals("demo")) prefs().edit().putString("send_using", "demo").commit();
        else signIn(PARENT, sendUsing);
        controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        // setup() returns before the config fetch finishes. The stored helpImgs key is taken as
        // the sign that the config has been saved, so checks of config-derived preferences and
        // views can follow at once.
        waitFor(() -> prefs().contains("helpImgs"), 15000);
        return controller.get();
    }

    @After
    public void closeHome() { // its socket too
        // Ending the activity here keeps each test's home from outliving it.
        if (controller != null) controller.destroy();
    }

    private static long noticeDialogs(String text) {
        // Counts shown dialogs whose R.id.content TextView holds exactly the given text, skipping
        // dialogs without that view. Asserting 1 checks that the notice appeared once and was not
        // repeated by a reload.
        return ShadowDialog.getShownDialogs().stream().map(d -> (TextView) d.findViewById(R.id.content))
                .filter(t -> t != null && t.getText().toString().equals(text)).count();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(LaunchActivity home, Class<?> dialog) throws InterruptedException {
        // Lets posted work run for 100 ms so that a fragment shown by a click is attached before
        // the search. isInstance lets DialogFragment.class match any dialog fragment.
        settle(100);
        return home.getSupportFragmentManager().getFragments().stream().anyMatch(dialog::isInstance);
    }

    private static String get(String path) {
        // A failure comes back as the exception's text instead of being thrown, so the call can
        // sit inside waitFor lambdas and simply fails the comparison being waited on.
        try { return http("GET", path, null); } catch (Exception e) { return e.toString(); }
    }

    private static void click(AlertDialog dialog, int button) throws InterruptedException {
        dialog.getButton(button).performClick();
        settle(50);
    }

    @Test
    public void homeShowsConfigNoticeAndBanners() throws Exception {
        LaunchActivity home = home("online");
        // Expected values come from the same config the app fetched, so the test does not depend
        // on what that config contains.
        JSONObject config = new JSONObject(get("/config/config.json"));
        assertEquals(config.getString("sms_number"), prefs().getString("sms_number", ""));
        assertEquals("false", prefs().getString("skService", ""));
        assertEquals(config.getString("gpPower"), home.getSharedPreferences("mobile_recharge_data", 0).getString("gpPower", ""));
        assertEquals(config.getString("bkash_agent"), home.getSharedPreferences("agent_menu_data", 0).getString("bkash_agent", ""));
        // The marquee is filled after the config load, so its text is waited for. optString gives
        // "" if notice2 is absent.
        waitFor(() -> text(home, R.id.levelNoticeMarquee).equals(config.optString("notice2")), 5000);
        assertEquals("Sub Admin", text(home, R.id.userLevel));
        assertEquals(LaunchActivity.userInfo.get("name"), text(home, R.id.userName));
        // The notice is HTML. Html.fromHtml(...).toString() strips the markup down to the plain
        // text the dialog shows.
        assertEquals(1, noticeDialogs(Html.fromHtml(config.getString("app_notice")).toString()));
        // two banners: the first with a link, the second without
        ViewGroup banners = home.findViewById(R.id.slidingBannerLinear);
        // The slider is the last child of the banner container.
        ViewGroup slider = (ViewGroup) banners.getChildAt(banners.getChildCount() - 1);
        assertEquals(View.VISIBLE, banners.getVisibility());
        assertEquals(2, slider.getChildCount());
        slider.getChildAt(0).performClick();
        settle(100);
        // Clicking the first banner opens an alert whose neutral button follows the banner's link,
        // so the next started activity must carry that link as its data.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("https://provider.example/promo", shadowOf(home).getNextStartedActivity().getDataString());
        slider.getChildAt(1).performClick();
        settle(100);
        // The second banner has no link, so its alert hides the neutral button.
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }

    @Test
    public void homeButtonsOpenTheirScreens() throws Exception {
        LaunchActivity home = home("online");
        int[] buttons = {R.id.inboxNavButton, R.id.settingsNavButton, R.id.helpLineButton, R.id.aboutUsButton};
        String[] opened = {InboxActivity.class.getName(), PreferencesActivity.class.getName(), HelpActivity.class.getName(), "https://provider.example"};
        // Each button in turn must start its own screen. The about button opens a web address, so
        // for an intent without a component the data string is compared instead.
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(opened[i], intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString());
        }
        home.findViewById(R.id.historyNavButton).performClick();
        assertTrue(shown(home, TransactionsDialogFragment.class));
        // The videos button is clicked only after LaunchActivity.youtubeList has been filled.
        waitFor(() -> !LaunchActivity.youtubeList.isEmpty(), 10000);
        home.findViewById(R.id.videosButton).performClick();
        assertTrue(shown(home, VideoListDialog.class));
        ((GridView) home.findViewById(R.id.buttonsGrid)).performItemClick(null, 3, 3);
        // The grid click at position 3 must open the offer dialog.
        assertTrue(shown(home, OfferDialogFragment.class));
    }

    @Test
    public void demoModeRefusesWhatNeedsAUser() throws Exception {
        LaunchActivity home = home("demo");
        // Grid positions 3 to 7 all need an account, so in demo mode each click only toasts the
        // login warning.
        for (int item = 3; item < 8; item++) {
            ((GridView) home.findViewById(R.id.buttonsGrid)).performItemClick(null, item, item);
            settle(50);
            assertEquals("User Login Required to access!", ShadowToast.getTextOfLatestToast());
        }
        home.findViewById(R.id.balanceButton).performClick();
        settle(50);
        assertEquals("Demo!!!", ShadowToast.getTextOfLatestToast());
        home.findViewById(R.id.historyNavButton).performClick();
        // Without a user, the history button shows no dialog fragment of any kind.
        assertFalse(shown(home, DialogFragment.class));
    }

    @Test
    public void profilePictureIsCopiedAndReset() throws Exception {
        LaunchActivity home = home("online");
        // Reading the picked image needs the storage permission, so it is granted before the
        // click.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        byte[] picture = Files.readAllBytes(Paths.get("stubs/server/img/channel.png"));
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The shadow content resolver serves the PNG's bytes for the picked URI, so the app reads
        // a known file.
        shadowOf(home.getApplicationContext().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(picture));
        home.findViewById(R.id.profilePicture).performClick();
        settle(100);
        // The first click asks what to do. Its positive button starts ACTION_GET_CONTENT for a
        // result.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Returning the URI as the result makes the app copy the image. The saved path must hold
        // the same bytes, which shows that a copy was written and not just the URI kept.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        settle(100);
        assertArrayEquals(picture, Files.readAllBytes(Paths.get(prefs().getString("profilePicture", ""))));
        home.findViewById(R.id.profilePicture).performClick();
        settle(100);
        // The neutral button of the same dialog resets the picture to an empty path. The "-"
        // default tells an empty value apart from a missing one.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("", prefs().getString("profilePicture", "-"));
    }

    @Test
    public void balanceOnlineShowsTheUsersBalance() throws Exception {
        LaunchActivity home = home("online");
        // The expected balance is read straight from the server for the signed-in account.
        String balance = get("/usersList/" + PARENT + "/balance.json");
        home.findViewById(R.id.balanceButton).performClick();
        // Once the reply arrives, the button's text becomes the balance plus " BDT".
        waitFor(() -> text(home, R.id.balanceButton).equals(balance + " BDT"), 10000);
        // A second click right after the first gets only the too-fast warning toast.
        home.findViewById(R.id.balanceButton).performClick();
        settle(50);
        assertEquals(home.getString(R.string.too_fast_warning), ShadowToast.getTextOfLatestToast());
    }

    /** An SMS_RECEIVED broadcast of one GSM SMS-DELIVER pdu with a UCS-2 body. */
    private static Intent sms(String from, String text) {
        // The sender's digits are packed two per byte with each pair swapped. For an odd count the
        // last byte is padded with F, so an 11-digit number such as "01711999999" starts with byte
        // 0x10 and ends with 0xF9. The length byte holds the digit count, here 11.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.writeBytes(new byte[]{0, 4, (byte) from.length(), (byte) 0x81});
        for (int i = 0; i < from.length(); i += 2) // semi-octets, swapped
            pdu.write(Integer.parseInt((i + 1 < from.length() ? from.charAt(i + 1) : "F") + "" + from.charAt(i), 16));
        // The body is UTF-16 big-endian at two bytes per character, and its byte count goes in the
        // last header byte. "Balance: 1.00 Tk" has 16 characters and so gives 32.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.writeBytes(new byte[]{0, 8, 0x52, 0x10, 0x10, 0, 0, 0, 0, (byte) body.length});
        pdu.writeBytes(body);
        // The pdu goes in the "pdus" extra as a one-element Object array.
        return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu.toByteArray()});
    }

    @Test
    public void balanceBySmsIsFilledFromTheReplyOfTheFilteredNumber() throws Exception {
        // Sending the balance request needs SEND_SMS, so it is granted before the home opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        LaunchActivity home = home("sms");
        home.findViewById(R.id.balanceButton).performClick();
        // In SMS mode the balance click sends a text through SmsManager, which the shadow records.
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("01799000000 bal", sent.getDestinationAddress() + " " + sent.getText());
        // A reply from a number other than the one the request went to is ignored, so the button
        // keeps its requesting text.
        home.sendBroadcast(sms("01711999999", "Balance: 1.00 Tk"));
        settle(100);
        assertEquals(home.getString(R.string.requesting), text(home, R.id.balanceButton));
        home.sendBroadcast(sms("01799000000", "Balance: 123.45 Tk"));
        settle(100);
        // Only the reply from the number the request went to fills the balance, with the amount
        // taken from the text.
        assertEquals("123.45 BDT", text(home, R.id.balanceButton));
    }

    private static String serverMessage(String id, String body) {
        // Single quotes are swapped for double quotes after formatting, so the JSON can be written
        // without escapes. The timestamp is the current time, and type SERVER is what the pending
        // query path asks for.
        return String.format("{'_id':'%s','target':'%s','body':'%s','timestamp':%d,'type':'SERVER'}", id, PARENT, body,
                System.currentTimeMillis()).replace('\'', '"');
    }

    @Test
    public void serverMessagesAreShownSavedAndAcknowledged() throws Exception {
        String pending = "/dtuser/messageManager/SERVER?target=" + PARENT;
        // posted while the app was closed: fetched on connect
        http("POST", "/dtuser/messageManager", serverMessage("p1", "Sent while away"));
        LaunchActivity home = home("online");
        SharedPreferences inbox = home.getSharedPreferences("online_messages", 0);
        waitFor(() -> inbox.getString("messages", "").contains("Sent while away"), 10000);
        // The pending list for this account must come back as "[]" once the app has handled the
        // message, so the wait covers both the saved copy and the server side.
        waitFor(() -> get(pending).equals("[]"), 10000);
        // pushed over socket.io while the app runs
        waitFor(() -> LaunchActivity.socketConnected, 10000);
        http("POST", "/dtuser/messageManager", serverMessage("p2", "Pushed now"));
        // A pushed message is toasted with its body and then saved in the same inbox preference.
        waitFor(() -> "Pushed now".equals(ShadowToast.getTextOfLatestToast()), 10000);
        waitFor(() -> inbox.getString("messages", "").contains("Pushed now"), 5000);
        waitFor(() -> get(pending).equals("[]"), 10000);
    }

    @Test
    public void aConfigWriteReloadsTheConfig() throws Exception {
        LaunchActivity home = home("online");
        // Only the server's config changes. The open home must react without being reopened,
        // updating the marquee and showing the new notice once with its italic markup stripped.
        http("PATCH", "/config/config.json", "{\"notice2\":\"Changed notice\",\"app_notice\":\"New <i>app</i> notice\"}");
        waitFor(() -> text(home, R.id.levelNoticeMarquee).equals("Changed notice"), 10000);
        waitFor(() -> noticeDialogs("New app notice") == 1, 5000);
    }

    @Test
    public void sendUserMessagePostsOnlyWhileConnected() throws Exception {
        home("online");
        waitFor(() -> LaunchActivity.socketConnected, 10000);
        // The stored dialedCode has no trailing space, so the code is trimmed before posting. true
        // means the post went through.
        assertTrue(LaunchActivity.sendUserMessage("gp*01711000021*20 ", null));
        assertTrue(get("/dtuser/transactions?number=" + PARENT).contains("\"dialedCode\":\"gp*01711000021*20\""));
        // Switching the static userNumber to another account makes sendUserMessage return false.
        LaunchActivity.userNumber = "01711000007"; // disabled: the portal refuses its request
        assertFalse(LaunchActivity.sendUserMessage("gp*01711000023*20", null));
        LaunchActivity.socketConnected = false; // as the socket's disconnect handler leaves it
        // With socketConnected false nothing is posted, which the transactions list confirms.
        assertFalse(LaunchActivity.sendUserMessage("gp*01711000022*20", null));
        assertFalse(get("/dtuser/transactions?number=" + PARENT).contains("gp*01711000022*20"));
    }

    @Test
    public void dynamicButtonNeedsALabelAndContent() throws Exception {
        // data without content (as the login may have fetched it) is not shown but fetched anew
        LaunchActivity.dynamicButtonData = new HashMap<>();
        LaunchActivity.dynamicButtonData.put("label", "Pay");
        LaunchActivity.dynamicButtonData.put("icon", "https://provider.example/img/button.png");
        prefs().edit().putString("send_using", "demo").commit();
        // create() runs only onCreate, so the label can be checked before the later lifecycle
        // steps run.
        controller = Robolectric.buildActivity(LaunchActivity.class).create();
        TextView label = controller.get().findViewById(R.id.dynamicButton).findViewById(R.id.name);
        assertNotEquals("Pay", label.getText().toString());
        // Running the remaining lifecycle steps by hand lets the new fetch happen, and the label
        // is then filled from the fetched data.
        controller.start().postCreate(null).resume().visible();
        waitFor(() -> !label.getText().toString().isEmpty(), 10000);
        // The fetched button's label replaces the preset one.
        assertEquals("Offers", label.getText().toString());
    }
}
