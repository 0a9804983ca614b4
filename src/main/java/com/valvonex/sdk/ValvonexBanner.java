/*
 * loadAd drops any earlier engine, creates a banner AdEngine for the zone and request token, and,
 * once loading succeeds, asks that engine to show the ad into this view. The banner listener's
 * onAdLoaded is fired from the show callback, so it means the ad is already on screen, not just
 * fetched. A failed load and a failed show both reach onAdFailed. Every event is dropped when no
 * listener is set at the moment it arrives.
 */
package com.valvonex.sdk;

import android.content.Context;
import android.widget.RelativeLayout;

import com.valvonex.sdk.ad.AdEngine;
import com.valvonex.sdk.ad.AdType;
import com.valvonex.sdk.customevent.CustomEventLoadListener;
import com.valvonex.sdk.customevent.CustomEventShowListener;

/**
 * A banner ad view: loadAd() fills it with the zone's ad and shows it at once.
 */
public class ValvonexBanner extends RelativeLayout {
    /**
     * Read only when loadAd creates the engine, so it has to be set before loading.
     */
    private String requestToken = null;
    private ValvonexBannerListener adListener = null;
    private AdEngine adEngine = null;

    public ValvonexBanner(Context context) {
        super(context);
    }

    public void setRequestToken(String requestToken) {
        this.requestToken = requestToken;
    }

    public void setAdListener(ValvonexBannerListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(int zoneId) {
        // Destroys the previous engine first, so at most one engine belongs to this banner.
        destroy();
        // The callback uses this captured engine rather than the adEngine field, so it always
        // shows with the engine that did the load.
        final AdEngine engine = new AdEngine(getContext(), zoneId, AdType.BANNER, requestToken);
        adEngine = engine;
        engine.load(new CustomEventLoadListener() {
            @Override
            public void onAdLoaded() {
                engine.showBannerAd(ValvonexBanner.this, showListener);
            }

            @Override
            public void onAdFailedToLoad(Reason reason) {
                if (adListener != null) {
                    adListener.onAdFailed(ValvonexBanner.this, reason);
                }
            }
        });
    }

    /**
     * Clearing the field makes a second call a no-op.
     */
    public void destroy() {
        if (adEngine != null) {
            adEngine.destroy();
            adEngine = null;
        }
    }

    /**
     * One instance serves every load, and it reads adListener on each event, so a listener set
     * after loadAd still receives later events.
     */
    private final CustomEventShowListener showListener = new CustomEventShowListener() {
        @Override
        public void onAdShown() {
            if (adListener != null) {
                adListener.onAdLoaded(ValvonexBanner.this);
            }
        }

        @Override
        public void onAdFailedToShow(Reason reason) {
            if (adListener != null) {
                adListener.onAdFailed(ValvonexBanner.this, reason);
            }
        }

        @Override
        public void onAdClicked() {
            if (adListener != null) {
                adListener.onAdClicked(ValvonexBanner.this);
            }
        }

        @Override
        public void onAdExpanded() {
            if (adListener != null) {
                adListener.onAdExpanded(ValvonexBanner.this);
            }
        }

        @Override
        public void onAdCollapsed() {
            if (adListener != null) {
                adListener.onAdCollapsed(ValvonexBanner.this);
            }
        }

        @Override
        public void onAdVideoStarted() {
            if (adListener != null) {
                adListener.onAdVideoStarted(ValvonexBanner.this);
            }
        }

        @Override
        public void onAdVideoCompleted() {
            if (adListener != null) {
                adListener.onAdVideoCompleted(ValvonexBanner.this);
            }
        }

        @Override
        public void onAdDismissed() {
            // A banner has no dismissed callback.
        }
    };
}
