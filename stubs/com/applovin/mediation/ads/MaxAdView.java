// Stand-in for the AppLovin MAX SDK type MaxAdView.
package com.applovin.mediation.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;

import java.util.HashMap;
import java.util.Map;

/**
 * A banner view that shows a placeholder box with the word "Ad". Loads report on the main thread,
 * a tap on the view reports a click.
 */
public class MaxAdView extends FrameLayout {

    private static final String LOG_TAG = "MaxAdView";

    private static String nextLoadFailure = null;

    private final String adUnitId;
    private final MaxAdFormat adFormat;
    private final Map<String, Object> localExtraParameters = new HashMap<>();
    private MaxAdViewAdListener listener = null;

    public MaxAdView(String adUnitId, MaxAdFormat adFormat, Context context) {
        super(context);
        this.adUnitId = adUnitId;
        this.adFormat = adFormat;
        // A child view, so the placeholder still shows when the caller clears this view's background.
        addView(createPlaceholder(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onAdClicked(new MaxAd());
                }
            }
        });
    }

    /**
     * Test switch: the next loadAd of any MaxAdView reports onAdLoadFailed with this message.
     */
    public static synchronized void failNextLoad(String message) {
        nextLoadFailure = message;
    }

    private static synchronized String takeNextLoadFailure() {
        String message = nextLoadFailure;
        nextLoadFailure = null;
        return message;
    }

    /**
     * The solid grey box with "Ad" in white, also used by the interstitial.
     */
    static TextView createPlaceholder(Context context) {
        TextView placeholder = new TextView(context);
        placeholder.setBackgroundColor(Color.GRAY);
        placeholder.setTextColor(Color.WHITE);
        placeholder.setTextSize(20);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setText("Ad");
        return placeholder;
    }

    public MaxAdFormat getAdFormat() {
        return adFormat;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setLocalExtraParameter(String key, Object value) {
        localExtraParameters.put(key, value);
    }

    public Object getLocalExtraParameter(String key) {
        return localExtraParameters.get(key);
    }

    /**
     * Reports loaded then displayed, or the failure set by failNextLoad, on the main thread.
     * Nothing is reported if the view is destroyed first.
     */
    public void loadAd() {
        // The switch is read when loadAd is called, so one failNextLoad fails exactly one later
        // load of any view. A failNextLoad made after this call does not affect this load.
        final String failure = takeNextLoadFailure();
        // Not View.post: that waits until the view is attached, and the caller attaches it on display.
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
                // Without a set failure every load fills and nothing is fetched, unlike the SDK,
                // which requests an ad over the network and can report no fill.
                MaxAd ad = new MaxAd();
                listener.onAdLoaded(ad);
                if (listener != null) {
                    listener.onAdDisplayed(ad);
                }
            }
        });
    }

    public void stopAutoRefresh() {
        // This view never refreshes on its own; the call is only logged.
        Log.d(LOG_TAG, "stopAutoRefresh() for " + adUnitId);
    }

    public void destroy() {
        listener = null;
        removeAllViews();
    }
}
