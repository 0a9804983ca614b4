// Stand-in for the AppLovin MAX SDK type MaxInterstitialAd.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

/**
 * An interstitial shown as a full-screen dialog holding the placeholder and a "Close" button.
 * Loads report on the main thread; showAd must be called on the main thread.
 */
public class MaxInterstitialAd {

    private static String nextLoadFailure = null;

    private final String adUnitId;
    private final Activity activity;
    private MaxAdListener listener = null;
    private boolean ready = false;
    private Dialog dialog = null;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
        this.activity = activity;
    }

    /**
     * Test switch: the next loadAd of any MaxInterstitialAd reports onAdLoadFailed with this message.
     */
    public static synchronized void failNextLoad(String message) {
        nextLoadFailure = message;
    }

    private static synchronized String takeNextLoadFailure() {
        String message = nextLoadFailure;
        nextLoadFailure = null;
        return message;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    /**
     * Nothing here reads an interstitial's local extras: they are dropped.
     */
    public void setLocalExtraParameter(String key, Object value) {
    }

    /**
     * Becomes ready and reports loaded, or reports the failure set by failNextLoad, on the main
     * thread. Nothing happens if the ad is destroyed first.
     */
    public void loadAd() {
        // Read at call time, so one failNextLoad fails exactly one later load of any interstitial.
        // A failNextLoad made after this call does not affect this load.
        final String failure = takeNextLoadFailure();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (failure != null) {
                    listener.onAdLoadFailed(adUnitId, new MaxError(failure));
                    return;
                }
                // Without a set failure every load becomes ready and nothing is fetched, unlike
                // the SDK, which requests an ad over the network and can report no fill.
                ready = true;
                listener.onAdLoaded(new MaxAd());
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Shows the dialog and reports displayed; a tap on the placeholder reports clicked and closing
     * the dialog reports hidden. An ad that is not ready reports a display failure instead.
     */
    public void showAd() {
        if (!ready || listener == null) {
            if (listener != null) {
                listener.onAdDisplayFailed(new MaxAd(), new MaxError("Interstitial is not ready"));
            }
            return;
        }
        ready = false;
        final MaxAd ad = new MaxAd();

        final Dialog shown = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView placeholder = MaxAdView.createPlaceholder(activity);
        placeholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onAdClicked(ad);
                }
            }
        });
        layout.addView(placeholder, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F));
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shown.dismiss();
            }
        });
        layout.addView(close, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        shown.setContentView(layout);
        shown.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (listener != null) {
                    listener.onAdHidden(ad);
                }
            }
        });

        dialog = shown;
        shown.show();
        listener.onAdDisplayed(ad);
    }

    /**
     * Drops the listener (so nothing more is reported), the loaded ad and any dialog still shown.
     */
    public void destroy() {
        listener = null;
        ready = false;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
