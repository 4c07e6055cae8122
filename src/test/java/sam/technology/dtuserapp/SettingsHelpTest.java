/*
 * Robolectric tests of the settings, help, contact picker, video list and dynamic-button screens,
 * run against the stub server through the AppTestBase helpers. A test usually signs in, opens the
 * home screen with home(), and clicks a button. The screen that click starts is taken from the
 * application's queue of started activities by started() and built by next(). Assertions then read
 * view texts joined by text(). Static LaunchActivity fields and AppCompatDelegate's list of live
 * screens outlast a single test, so forgetEarlierScreens runs before and after every test.
 */
package sam.technology.dtuserapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.view.*;
import android.webkit.*;
import android.widget.*;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.*;

import java.lang.reflect.Field;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import sam.technology.easy.R;
import slider.SliderView;

@RunWith(RobolectricTestRunner.class)
public class SettingsHelpTest extends AppTestBase {

    /** Screens of earlier tests are never destroyed here, and a night-mode change would recreate them all. */
    @Before @After
    public void forgetEarlierScreens() throws Exception {
        // The field is private, so it is read by reflection. If AppCompat stops having a field of
        // this name, getDeclaredField throws NoSuchFieldException and every test fails in setup.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
        // Undoes the dark mode that the theme test sets, so the result does not depend on test
        // order.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /**
     * Waits up to 15 s until the socket is connected, helpImgs is saved and the video list is
     * filled. The help and video tests click only after this, so their data is already there.
     */
    private static LaunchActivity home(String number) throws Exception {
        signIn(number, "online");
        LaunchActivity home = build(LaunchActivity.class);
        waitFor(() -> LaunchActivity.socketConnected && !prefs().getString("helpImgs", "").isEmpty()
                && !LaunchActivity.youtubeList.isEmpty(), 15000);
        return home;
    }

    private static <T extends Activity> T build(Class<T> screen) {
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and its listeners are set.
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** The next screen started (also from a background thread), built from its intent. */
    private static <T extends Activity> T next(Class<T> screen) throws Exception {
        // started() checks the class name first, so an unexpected screen fails here instead of
        // being built.
        return Robolectric.buildActivity(screen, started(screen.getName(), null)).setup().get();
    }

    private static Intent started(String target, String data) throws Exception {
        // peek leaves the intent in the queue and getNextStartedActivity removes it. Each call
        // therefore uses up exactly one started screen, and two starts need two calls.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // An explicit intent is matched by its class name and an implicit one by its action. For
        // example, the help line tap matches ACTION_DIAL with data "tel:01799000001". A null data
        // skips the data check.
        assertEquals(target, intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction());
        if (data != null) assertEquals(data, intent.getDataString());
        return intent;
    }

    /** The views' texts (a hidden one as "-"), each followed by "|". */
    private static String text(Object parent, int... ids) {
        StringBuilder s = new StringBuilder();
        for (int id : ids) {
            // parent must be an Activity or a View, or the cast throws. A visible view that is not
            // a TextView also throws.
            View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
            s.append(view.getVisibility() != View.VISIBLE ? "-" : ((TextView) view).getText()).append('|');
        }
        return s.toString();
    }

    private static String card(Activity settings) {
        // The six fields come in this fixed order. The stock field gives "-" when the stock row is
        // hidden, as on the demo card.
        return text(settings, R.id.userName, R.id.userNumber, R.id.userLevel, R.id.userBalance, R.id.userStatus, R.id.userStockBalance);
    }

    private static <T extends Fragment> T shown(AppCompatActivity activity, Class<T> type) throws Exception {
        // The pause lets the fragment transaction commit. The last fragment in the list is taken
        // as the one just shown, and the cast throws if another fragment is on top.
        settle(300);
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return type.cast(fragments.get(fragments.size() - 1));
    }

    @Test
    public void profileCardOfDemoAndOfADisabledUserWithOwnStock() throws Exception {
        // The screen is built before this test signs in, so it shows the demo values and hides the
        // stock row.
        assertEquals("DT User|01XXXXXXXXX|Level: Demo|Balance: Demo|Status: Demo|-|", card(build(PreferencesActivity.class)));
        // The stockBal of 250 put here comes out on the card as "Stock: 250" for this disabled
        // level 6 user.
        signIn("01711000007", "online").put("stockBal", "250");
        assertEquals("Disabled Retailer|01711000007|Level: 6 (Retailor)|Balance: 300.0|Status: Disabled|Stock: 250|",
                card(build(PreferencesActivity.class)));
    }

    private static AlertDialog changePassword(Activity settings, String... fields) throws Exception {
        ShadowToast.reset();  // toasts of other screens' threads may come in between
        settings.findViewById(R.id.changePasswordButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        int[] ids = {R.id.oldpass, R.id.newpass, R.id.newpassconfirm};
        // Fills the old, new and confirm fields from fields[0..2]. The test cases pass a fourth
        // entry, the expected toast, which is ignored here.
        for (int i = 0; i < 3; i++) ((EditText) dialog.findViewById(ids[i])).setText(fields[i]);
        dialog.findViewById(R.id.change).performClick();
        // Gives the click's answer (toast, dialog state, next screen) time to arrive before the
        // caller asserts.
        settle(100);
        return dialog;
    }

    @Test
    public void settingsShowTheProfileCardAndChangeThePassword() throws Exception {
        home("01711000003").findViewById(R.id.settingsNavButton).performClick();
        PreferencesActivity settings = next(PreferencesActivity.class);
        // stock from the level table (config stockBal) for level 3
        assertEquals("Karim House|01711000003|Level: 3 (House)|Balance: 20000.0|Status: Enabled|Stock: 100|", card(settings));
        changePassword(settings, "1234", "5678", "5678");
        // Masking with the flag checks only CLEAR_TASK, whatever other flags the login intent
        // carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, started(LoginActivity.class.getName(), null).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertTrue(ShadowToast.showedToast("Password Change Successful."));
        assertTrue(http("GET", "/usersList/01711000003.json", null).contains("\"portalPass\":\"5678\""));
        // The concatenation is "false" only if loggedIn is false and the saved password is an
        // empty string. A missing key would give "falsenull".
        assertEquals("false", LaunchActivity.loggedIn + prefs().getString("login_password", null));
    }

    @Test
    public void wrongPasswordInputIsRefused() throws Exception {
        signIn(PARENT, "online");
        LaunchActivity.userNumber = PARENT;
        PreferencesActivity settings = build(PreferencesActivity.class);
        // A wrong old password gives the failure toast. A confirmation that differs, or an empty
        // new password, gives "Wrong Input Provided". In each case the dialog stays open.
        String[][] cases = {{"0000", "5678", "5678", "Password Change Failed! Please Try Again"},
                {"1234", "5678", "5679", "Wrong Input Provided"}, {"1234", "", "", "Wrong Input Provided"}};
        for (String[] c : cases) {
            assertTrue(changePassword(settings, c).isShowing());
            assertTrue(ShadowToast.showedToast(c[3]));
        }
        // With loggedIn false, even correct input is refused, and the server keeps portalPass
        // 1234.
        LaunchActivity.loggedIn = false;
        changePassword(settings, "1234", "5678", "5678");
        assertTrue(ShadowToast.showedToast("Password Change Failed! Please Try Again"));
        assertTrue(http("GET", "/usersList/" + PARENT + ".json", null).contains("\"portalPass\":\"1234\""));
    }

    private static void toggle(Activity settings, int group, int position) {
        ((ViewGroup) settings.findViewById(group)).getChildAt(position).performClick();
        // Each setting change must finish the screen, which is why each later step builds or takes
        // a fresh one.
        assertTrue(settings.isFinishing());
    }

    private static int colorPrimary(Activity activity) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, value.data holds the colour itself rather than a resource
        // reference.
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    @Test
    public void colourThemeAndLanguagePersistAndRestyleTheScreens() throws Exception {
        toggle(build(PreferencesActivity.class), R.id.appColorRadioGroup, 3);
        // Option 3 of the colour group must give the next screen, the login screen, this primary
        // colour.
        assertEquals(0xFF6A1B9A, colorPrimary(next(LoginActivity.class)));
        toggle(build(PreferencesActivity.class), R.id.themeToggle, 2);
        // The mode string resolved by the next settings screen is the probe for dark mode.
        assertEquals("dark", next(PreferencesActivity.class).getString(R.string.mode));
        // Going through option 0 makes the tap on option 1 a real change. The ToggleSwitch stub
        // ignores a tap on the option already checked, and toggle() asserts that the screen
        // finishes.
        toggle(build(PreferencesActivity.class), R.id.languageToggle, 0);
        toggle(next(PreferencesActivity.class), R.id.languageToggle, 1);
        assertEquals("bn", next(PreferencesActivity.class).getString(R.string.locale));
        // a fresh start of the app takes all three from the saved settings
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        PreferencesActivity settings = build(PreferencesActivity.class);
        assertEquals("dark bn", settings.getString(R.string.mode) + " " + settings.getString(R.string.locale));
        assertEquals(0xFF6A1B9A, colorPrimary(settings));
        // isSelected is set on the checked option, so these two children show the saved theme and
        // language.
        assertTrue(((ViewGroup) settings.findViewById(R.id.themeToggle)).getChildAt(2).isSelected()
                && ((ViewGroup) settings.findViewById(R.id.languageToggle)).getChildAt(1).isSelected());
    }

    @Test
    public void helpDialsChatsAndShowsImages() throws Exception {
        home(PARENT).findViewById(R.id.helpLineButton).performClick();
        HelpActivity help = next(HelpActivity.class);
        assertEquals("01799000001|", text(help, R.id.helpLine_number));
        // Each tap must start the given action with the given data, in the order listed. started()
        // checks both.
        Object[][] taps = {{R.id.helpLine_number, Intent.ACTION_DIAL, "tel:01799000001"}, {R.id.telegramChat, Intent.ACTION_VIEW, "https://t.me/dtuser_help"},
                {R.id.whatsappChat, Intent.ACTION_VIEW, "https://api.whatsapp.com/send?phone=8801799000001"}};
        for (Object[] tap : taps) {
            help.findViewById((int) tap[0]).performClick();
            started((String) tap[1], (String) tap[2]);
        }
        // The slider is the banner container's first child. Its two slides come from the help
        // images saved by home().
        SliderView slider = (SliderView) ((ViewGroup) help.findViewById(R.id.slidingBannerLinear)).getChildAt(0);
        assertEquals(2, slider.getChildCount());
        waitFor(() -> ((ImageView) slider.getChildAt(0)).getDrawable() != null, 10000);
        slider.getChildAt(0).performClick();
        settle(200);
        // The image is expected as the last child of the dialog's message container.
        ViewGroup message = (ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message).getParent();
        assertTrue(message.getChildAt(message.getChildCount() - 1) instanceof ImageView);
    }

    @Test
    public void helpWithoutImagesHidesTheBanner() {
        // This test never calls home(), so it does not wait for help images, and the banner must
        // be GONE.
        assertEquals(View.GONE, build(HelpActivity.class).findViewById(R.id.slidingBannerLinear).getVisibility());
    }

    private static String rows(RecyclerView list) throws Exception {
        // The pause lets the RecyclerView lay out again after the search text changes. Only
        // attached rows are read, which for three contacts is all of them.
        settle(100);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) s.append(text(list.getChildAt(i), R.id.contactName, R.id.contactNumber));
        return s.toString();
    }

    @Test
    public void contactPickerAsksForPermissionThenCleansSearchesAndFillsTheNumber() throws Exception {
        // The picker shows each number as 11 local digits: "+88 (017) 11-111111" becomes
        // 01711111111, "8801822222222" becomes 01822222222 and "01933-333333" becomes 01933333333.
        phoneBook(new Object[]{"Alice", "+88 (017) 11-111111"}, new Object[]{"Bob", "8801822222222"}, new Object[]{"Carol", "01933-333333"});
        ActivityController<MobileRechargeActivity> controller = Robolectric.buildActivity(MobileRechargeActivity.class).setup();
        MobileRechargeActivity recharge = controller.get();
        recharge.findViewById(R.id.selectNumberFromContactsIcon).performClick();
        settle(200);
        // The first tap, without the permission, shows an explaining dialog. Its positive button
        // asks for READ_CONTACTS only.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(100);
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, shadowOf(recharge).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        recharge.findViewById(R.id.selectNumberFromContactsIcon).performClick();
        ContactPickerDialog picker = shown(recharge, ContactPickerDialog.class);
        RecyclerView list = picker.requireView().findViewById(R.id.recyclerView);
        EditText search = picker.requireView().findViewById(R.id.search);
        assertEquals("Alice|01711111111|Bob|01822222222|Carol|01933333333|", rows(list));
        // A digit search matches numbers. "ALI" below matches Alice, so the name search ignores
        // case.
        search.setText("0182");
        assertEquals("Bob|01822222222|", rows(list));
        search.setText("ALI");
        assertEquals("Alice|01711111111|", rows(list));
        list.getChildAt(0).performClick();
        settle(100);
        assertEquals("01711111111|", text(recharge, R.id.mobile_number));
        // Choosing a row fills the number field and dismisses the picker, so getDialog is null.
        assertNull(picker.getDialog());
        // turned while picking: the recreated screen opens without the picker
        recharge.findViewById(R.id.selectNumberFromContactsIcon).performClick();
        settle(300);
        // recreate() is done while the picker is open.
        controller.recreate();
        settle(300);
        assertTrue(controller.get().getSupportFragmentManager().getFragments().stream().noneMatch(ContactPickerDialog.class::isInstance));
    }

    @Test
    public void videosListTheProviderFileAndOpenAVideo() throws Exception {
        LaunchActivity home = home(PARENT);
        home.findViewById(R.id.videosButton).performClick();
        ListView list = shown(home, VideoListDialog.class).requireView().findViewById(R.id.ytListview);
        // Row 1 is the second video of the list the provider file gives.
        View row = list.getChildAt(1);
        assertEquals("How to transfer balance|Send balance to your users|", text(row, R.id.titleFull, R.id.subtitle));
        // The banner and channel icon load in the background, so the test waits up to 10 s for
        // both before tapping.
        waitFor(() -> ((ImageView) row.findViewById(R.id.banner)).getDrawable() != null
                && ((ImageView) row.findViewById(R.id.channelIcon)).getDrawable() != null, 10000);
        row.findViewById(R.id.clickBox).performClick();
        started(Intent.ACTION_VIEW, "https://provider.example/video/2");
    }

    private static View openDynamicButton(String label) throws Exception {
        LaunchActivity home = home(PARENT);
        // The button's label arrives from the server after the home screen opens, so the test
        // waits until it equals the expected label.
        waitFor(() -> text(home.findViewById(R.id.dynamicButton), R.id.name).equals(label + "|"), 15000);
        home.findViewById(R.id.dynamicButton).performClick();
        return shown(home, WebViewDialogFragment.class).requireView();
    }

    @Test
    public void dynamicButtonShowsTheProviderPageAndSendsLinksOut() throws Exception {
        View page = openDynamicButton("Offers");
        assertEquals("Offers|", text(page, R.id.titleFull));
        WebView web = page.findViewById(R.id.contentWebView);
        assertEquals("https://provider.example/raw/dt_dynamic_button/index.html", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // true means the WebView does not load the link itself; the app opens it through a VIEW
        // intent instead.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://provider.example/promo", true))); // a link the page opens
        started(Intent.ACTION_VIEW, "https://provider.example/promo");
        // a failed image leaves the page open
        client.onReceivedError(web, request("https://provider.example/img/missing.png", false), null);
        settle(50);
        assertTrue(page.isAttachedToWindow());
        // a link that no app on the phone opens
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, request("whatsapp://send?phone=8801711000000", true)));
        settle(50);
        assertEquals("No app found to open this link.", ShadowToast.getTextOfLatestToast());
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // isForMainFrame tells a link the page opens (true) from a sub-resource such as an image
        // (false).
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); } public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; } public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; } public Map<String, String> getRequestHeaders() { return Map.of(); } };
    }

    @Test
    public void pageTitleInBanglaUnderTheBanglaLocale() throws Exception {
        // Saved by the enum's name before home() builds the screens, so the page title and the
        // button label come out in Bangla.
        prefs().edit().putString("language", Language.BN.name()).commit();
        assertEquals("অফার|", text(openDynamicButton("অফার"), R.id.titleFull));
    }
}
