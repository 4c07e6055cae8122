/*
 * Drives the app as a user would and records each screen: the launcher's login screen, the demo
 * home, then the home of PARENT after signing in. Each next screen is built from the intent the
 * previous one started. For each screen, show() prints its visible texts and saves a PNG to
 * target/screens. The NATIVE graphics mode makes the drawn bitmap hold real pixels.
 */
package sam.technology.dtuserapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import sam.technology.easy.R;

/**
 * The start: runs the stub server and does the host's part (Android's launcher) under Robolectric, then shows
 * the login screen, the demo home and the home of the seed's parent user. Not part of the plain test run:
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity login = launchLogin();
        show("login", login);

        login.findViewById(R.id.goDemo).performClick();
        settle(200);
        // The demo home is built from the intent the login screen started, so it sees what login
        // passed to it.
        Activity demo = Robolectric.buildActivity(LaunchActivity.class, Shadows.shadowOf(login).getNextStartedActivity()).setup().get();
        settle(1000);
        show("home (demo)", demo);

        login = launchLogin();
        ((TextView) login.findViewById(R.id.number)).setText(PARENT);
        ((TextView) login.findViewById(R.id.password)).setText("1234");
        login.findViewById(R.id.loginButton).performClick();
        // login is reassigned above, so the lambda needs this effectively final copy.
        Activity signedIn = login;
        waitFor(() -> Shadows.shadowOf(signedIn).peekNextStartedActivity() != null, 15000);
        Activity home = Robolectric.buildActivity(LaunchActivity.class, Shadows.shadowOf(login).getNextStartedActivity()).setup().get();
        waitFor(() -> ((TextView) home.findViewById(R.id.levelNoticeMarquee)).length() > 0, 15000);
        TextView balance = home.findViewById(R.id.balanceButton);
        balance.performClick();
        // The balance is fetched on click, and the test waits for the text to end in "BDT" before
        // taking the shot.
        waitFor(() -> balance.getText().toString().endsWith("BDT"), 15000);
        show("home (" + PARENT + ")", home);
    }

    /** Android's launcher: the manifest's MAIN/LAUNCHER activity. */
    private static Activity launchLogin() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        settle(1000);
        return login;
    }

    static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")");
        printTexts(root);
        // Lays the view tree out at a fixed 720x1280, so every screenshot has the size of the
        // bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // Characters other than lowercase letters and digits become "_". For example, "home
        // (demo)" gives home_demo_.png.
        File file = new File(dir, name.replaceAll("[^a-z0-9]+", "_") + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file);
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with its children, so hidden texts are
        // not printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("   " + ((TextView) view).getText().toString().replace("\n", " / "));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
