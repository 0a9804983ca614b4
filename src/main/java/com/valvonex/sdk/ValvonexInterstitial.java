/*
 * loadAd drops any earlier engine and creates an interstitial AdEngine; a successful load sets
 * isLoaded before reporting it. showAd consumes that flag, so each load can be shown at most once.
 * With nothing loaded, showAd reports failure without touching the engine. destroy clears the flag
 * as well as the engine, so showAd after destroy fails the same way. Expand, collapse and video
 * events from the engine are ignored.
 */
package com.valvonex.sdk;

import android.content.Context;

import com.valvonex.sdk.ad.AdEngine;
import com.valvonex.sdk.ad.AdType;
import com.valvonex.sdk.customevent.CustomEventLoadListener;
import com.valvonex.sdk.customevent.CustomEventShowListener;

/**
 * A full-screen ad: loadAd() then showAd().
 */
public class ValvonexInterstitial {
    private final Context context;
    private String requestToken = null;
    private ValvonexInterstitialListener adListener = null;
    private AdEngine adEngine = null;
    /**
     * True only between a successful load and the next showAd, loadAd or destroy call.
     */
    private boolean isLoaded = false;

    public ValvonexInterstitial(Context context) {
        this.context = context;
    }

    public void setRequestToken(String requestToken) {
        this.requestToken = requestToken;
    }

    public void setAdListener(ValvonexInterstitialListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(int zoneId) {
        // Also clears isLoaded, so showAd called while this new load is still running reports
        // NO_FILL.
        destroy();
        adEngine = new AdEngine(context, zoneId, AdType.INTERSTITIAL, requestToken);
        adEngine.load(new CustomEventLoadListener() {
            @Override
            public void onAdLoaded() {
                isLoaded = true;
                if (adListener != null) {
                    adListener.onAdLoaded(ValvonexInterstitial.this);
                }
            }

            @Override
            public void onAdFailedToLoad(Reason reason) {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(ValvonexInterstitial.this, reason);
                }
            }
        });
    }

    /**
     * Shows the loaded ad once; with nothing loaded, reports onAdFailedToShow.
     */
    public void showAd() {
        // For example, calling showAd twice after one load shows the ad once and reports
        // onAdFailedToShow with NO_FILL the second time.
        if (!isLoaded) {
            if (adListener != null) {
                adListener.onAdFailedToShow(this, Reason.NO_FILL);
            }
            return;
        }
        // Cleared before the engine is asked to show, so a failed show also uses up the load.
        isLoaded = false;
        adEngine.showInterstitialAd(new CustomEventShowListener() {
            @Override
            public void onAdShown() {
                if (adListener != null) {
                    adListener.onAdShown(ValvonexInterstitial.this);
                }
            }

            @Override
            public void onAdFailedToShow(Reason reason) {
                if (adListener != null) {
                    adListener.onAdFailedToShow(ValvonexInterstitial.this, reason);
                }
            }

            @Override
            public void onAdClicked() {
                if (adListener != null) {
                    adListener.onAdClicked(ValvonexInterstitial.this);
                }
            }

            @Override
            public void onAdDismissed() {
                if (adListener != null) {
                    adListener.onAdDismissed(ValvonexInterstitial.this);
                }
            }

            @Override
            public void onAdExpanded() {
                // An interstitial has no expanded callback.
            }

            @Override
            public void onAdCollapsed() {
                // An interstitial has no collapsed callback.
            }

            @Override
            public void onAdVideoStarted() {
                // An interstitial has no video callbacks.
            }

            @Override
            public void onAdVideoCompleted() {
                // An interstitial has no video callbacks.
            }
        });
    }

    public void destroy() {
        // Clearing the flag here keeps showAd from reaching an engine that has been set to null.
        isLoaded = false;
        if (adEngine != null) {
            adEngine.destroy();
            adEngine = null;
        }
    }
}
