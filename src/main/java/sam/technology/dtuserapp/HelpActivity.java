/*
 * Shows a help screen with a helpline number, an optional image banner and contact buttons, all
 * filled from values kept in LaunchActivity.prefs. onCreate applies the stored styling, inflates
 * the layout, then runs bindViews before loadHelpContent, because loadHelpContent writes into the
 * two views that bindViews looks up. The call, WhatsApp and Telegram handlers each build a link
 * from a stored value and hand it to another app. Tapping a banner slide opens a dialog that shows
 * the slide's image, loaded by Glide from the URL the slide carries.
 */
package sam.technology.dtuserapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Arrays;

import slider.SliderView;
import slides.ImageSlide;
import slides.Slide;

import sam.technology.easy.R;

public class HelpActivity extends AppCompatActivity {

    private LinearLayout bannerLayout;
    private TextView helpLineNumberView;

    /**
     * Caches the helpline text view and banner container for loadHelpContent and wires every click
     * handler, so it must run after setContentView.
     */
    private void bindViews() {
        Toolbar toolbar = findViewById(R.id.toolBar);
        toolbar.setNavigationOnClickListener(this::onBackClicked);
        helpLineNumberView = findViewById(R.id.helpLine_number);
        bannerLayout = findViewById(R.id.slidingBannerLinear);
        ImageView whatsapp = findViewById(R.id.whatsappChat);
        ImageView telegram = findViewById(R.id.telegramChat);
        helpLineNumberView.setOnClickListener(this::onCallClicked);
        whatsapp.setOnClickListener(this::onWhatsappClicked);
        telegram.setOnClickListener(this::onTelegramClicked);
    }

    private void loadHelpContent() {
        // With no stored number the view shows empty text, and the dial link becomes just "tel:".
        String helpLineNumber = LaunchActivity.prefs.getString("helplineNumber", "");
        helpLineNumberView.setText(helpLineNumber);
        String images = LaunchActivity.prefs.getString("helpImgs", "");
        // No stored image list hides the whole banner area instead of showing an empty slider.
        if (images.equals("")) {
            bannerLayout.setVisibility(View.GONE);
            return;
        }
        try {
            // The stored value is a comma-separated list of image URLs, so "a,b" gives two slides
            // in that order.
            ArrayList<String> imgs = new ArrayList<>(Arrays.asList(LaunchActivity.prefs.getString("helpImgs", "").split(",")));
            SliderView slider = new SliderView(HelpActivity.this);
            slider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            // The slider is added to the layout before the slides are built, so if the loop
            // throws, slides added so far still show.
            bannerLayout.addView(slider);
            RequestOptions options = new RequestOptions().centerCrop();
            for (String imgUrl : imgs) {
                Slide slide = new ImageSlide(getApplicationContext());
                slide.image(imgUrl)
                        .setOptions(options)
                        .setEnabled(true)
                        .setOnSlideClickListener(this::showImageDialog);
                // The URL is kept in the slide's bundle for the full-size dialog
                slide.setBundle(new Bundle());
                slide.getBundle().putString("url", imgUrl);
                slider.addSlide(slide);
            }
        } catch (Exception ignored) {
        }
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    private void onCallClicked(View v) {
        try {
            // ACTION_DIAL opens the dialer with the shown number filled in and does not place the
            // call; any exception from startActivity, such as no app handling it, is swallowed.
            startActivity(new Intent()
                    .setAction(Intent.ACTION_DIAL)
                    .setData(Uri.parse("tel:" + helpLineNumberView.getText().toString())));
        } catch (Exception ignored) {
        }
    }

    private void onWhatsappClicked(View v) {
        try {
            // The stored WhatsApp number is appended as the phone query parameter of the chat
            // link.
            startActivity(new Intent()
                    .setAction(Intent.ACTION_VIEW)
                    .setData(Uri.parse("https://api.whatsapp.com/send?phone=" + LaunchActivity.prefs.getString("whatsappNumber", ""))));
        } catch (Exception ignored) {
        }
    }

    private void onTelegramClicked(View v) {
        try {
            // The stored Telegram value is appended as the path of a t.me link.
            startActivity(new Intent()
                    .setAction(Intent.ACTION_VIEW)
                    .setData(Uri.parse("https://t.me/" + LaunchActivity.prefs.getString("tgNumber", ""))));
        } catch (Exception ignored) {
        }
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Puts the image view into the parent of the dialog's message view, which only exists once the
     * dialog is shown.
     */
    private static void attachImageToDialog(AlertDialog alertDialog, ImageView im, DialogInterface dialog) {
        ((ViewGroup) alertDialog.findViewById(android.R.id.message).getParent()).addView(im);
    }

    private void showImageDialog(Slide slide) {
        AlertDialog.Builder builder = new AlertDialog.Builder(HelpActivity.this);
        // The empty message makes the dialog include a message view, which attachImageToDialog
        // uses as its anchor.
        builder.setMessage("");
        ImageView im = new ImageView(HelpActivity.this);
        // Glide loads the image asynchronously into the view, so it may appear after the dialog
        // opens.
        Glide.with(HelpActivity.this).load(Uri.parse("" + slide.getBundle().getString("url"))).into(im);
        builder.setPositiveButton("Dismiss", (dialog, which) -> dismissDialog(dialog, which));
        AlertDialog dialog = builder.create();
        // Attaching in the show listener rather than before show is needed because the dialog's
        // views are created when it is shown.
        dialog.setOnShowListener(d -> attachImageToDialog(dialog, im, d));
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The stored color, theme mode and language are reapplied before super.onCreate and
        // setContentView run.
        ActivityStyler.setAppColor(this, ActivityStyler.getAppColor(this));
        ActivityStyler.setThemeMode(this, ActivityStyler.getThemeMode(this));
        ActivityStyler.setLanguage(this, ActivityStyler.getLanguage(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        bindViews();
        loadHelpContent();
    }
}
