/*
 * Shows a full-screen dialog whose title and page come from LaunchActivity.dynamicButtonData. The
 * app's locale string picks the "label" or "label-bn" entry as the first title, and the "content"
 * entry gives the URL to load. The WebView runs JavaScript with caching off, and a progress bar
 * tracks loading. The page's own title replaces the label once it arrives, and links the page
 * follows open in outside apps. A main-frame load error shows a toast and closes the dialog.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.button.MaterialButton;

import java.util.Objects;

import sam.technology.dtuserapp.LaunchActivity;
import sam.technology.easy.R;

public class WebViewDialogFragment extends DialogFragment {

    @Override
    public void onStart() {
        super.onStart();
        // Sizing runs after super.onStart, once the dialog's window is showing, so the dialog
        // fills the screen instead of wrapping its content.
        Objects.requireNonNull(requireDialog()).getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set here in onCreate, before the fragment builds its dialog, or it has
        // no effect.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AlertDialog_AppCompat);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dynamic_view, container, false);
        setupViews(root);
        return root;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupViews(View view) {
        MaterialButton closeBtn = view.findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(this::onCloseClick);
        TextView title = view.findViewById(R.id.titleFull);
        // Throws NullPointerException if the chosen label key is missing; this text only stands
        // until the page reports its title.
        title.setText(Objects.requireNonNull(LaunchActivity.dynamicButtonData
                .get(getString(R.string.locale).equals("en") ? "label" : "label-bn")).toString());

        ProgressBar progressBar = view.findViewById(R.id.progressBar);

        WebView contentWebView = view.findViewById(R.id.contentWebView);
        contentWebView.getSettings().setJavaScriptEnabled(true);
        // LOAD_NO_CACHE fetches from the network on every load, so content changes appear without
        // clearing app data.
        contentWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        contentWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress arrives as 0 to 100, so the bar switches to determinate mode to show
                // it.
                progressBar.setIndeterminate(false);
                progressBar.setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                super.onReceivedTitle(view, pageTitle);
                title.setText(pageTitle);
            }
        });
        contentWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Resetting to indeterminate before hiding means the next page start shows a
                // spinner until the first progress report arrives.
                progressBar.setIndeterminate(true);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // This overload also fires for failed subresources; only the page itself failing
                // closes the dialog.
                super.onReceivedError(view, request, error);
                if (!request.isForMainFrame()) return;
                UiUtils.showToastOnMainThread(requireContext(), "Unknown Error!");
                dismiss();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Every navigation requested by the page is handed to an external app, and
                // returning true keeps the WebView on the current page.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        request.getUrl());
                try {
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    UiUtils.showToastOnMainThread(requireContext(), "No app found to open this link.");
                }
                return true;
            }
        });
        // Loading starts only after both clients are set, so the first page's callbacks reach
        // them; a missing "content" entry throws NullPointerException.
        contentWebView.loadUrl(Objects.requireNonNull(LaunchActivity.dynamicButtonData.get("content")).toString());
    }

    private void onCloseClick(View view) {
        dismiss();
    }
}
