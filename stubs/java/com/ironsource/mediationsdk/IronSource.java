// Stand-in for the IronSource ad SDK: shows no ad; every load is answered, on the main thread,
// with the listener's load-failed call.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

public class IronSource {

    private static InterstitialListener interstitialListener;

    public static void setMetaData(String key, String value) {
    }

    /**
     * Ignores the activity and app key. The real IronSource SDK starts its initialization here.
     */
    public static void init(Activity activity, String appKey) {
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity);
    }

    public static void loadBanner(IronSourceBannerLayout banner) {
        post(() -> {
            BannerListener listener = banner.getBannerListener();
            if (listener != null) listener.onBannerAdLoadFailed(IronSourceError.noAds());
        });
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void loadInterstitial() {
        post(() -> {
            InterstitialListener listener = interstitialListener;
            if (listener != null) listener.onInterstitialAdLoadFailed(IronSourceError.noAds());
        });
    }

    public static void showInterstitial() {
        post(() -> {
            InterstitialListener listener = interstitialListener;
            if (listener != null) listener.onInterstitialAdShowFailed(IronSourceError.noAds());
        });
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    private static void post(Runnable call) {
        new Handler(Looper.getMainLooper()).post(call);
    }
}
