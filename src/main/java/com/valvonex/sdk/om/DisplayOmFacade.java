package com.valvonex.sdk.om;

import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.iab.omid.library.vrtcal.adsession.AdEvents;
import com.iab.omid.library.vrtcal.adsession.AdSession;
import com.iab.omid.library.vrtcal.adsession.AdSessionConfiguration;
import com.iab.omid.library.vrtcal.adsession.AdSessionContext;
import com.iab.omid.library.vrtcal.adsession.CreativeType;
import com.iab.omid.library.vrtcal.adsession.ImpressionType;
import com.iab.omid.library.vrtcal.adsession.Owner;
import com.iab.omid.library.vrtcal.adsession.Partner;
import com.valvonex.sdk.util.Util;
import com.valvonex.sdk.util.Vlog;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * OM facade for HTML display ads in a WebView. The session is created in onAdViewReady, and
 * onAdLoaded and onAdShown then fire the loaded and impression events on it.
 */
public class DisplayOmFacade extends AbstractOmFacade {
    private static final String LOG_TAG = "DisplayOmFacade";

    protected DisplayOmFacade(@NonNull String partnerName, @NonNull String omSdkUrl) {
        super(partnerName, omSdkUrl);
    }

    /**
     * Called when the AdView has just been created and added to the view hierarchy, but not yet loaded and displayed.
     */
    @Override
    protected void onAdViewReady(final View adView) {
        Vlog.v(LOG_TAG, "onAdViewReady() called");

        if (!OmFacade.isOmActive()) {
            Vlog.v(LOG_TAG, "Cannot process onAdViewReady() because OM is not active");
            return;
        }

        // An HTML session context needs a WebView. For any other view no session is made, and
        // later events stop at the adEvents null check.
        if (!(adView instanceof WebView)) {
            Vlog.d(LOG_TAG, "Cannot process onAdViewReady() because adView is not a WebView");
            return;
        }

        Util.runOnUiThread(new FutureTask<>(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // Create the partner.
                    Partner partner = Partner.createPartner(partnerName, "2.1.4");

                    // Create the AdSessionConfiguration, which is a class defining properties
                    // of the Open Measurement session (like creative or video and impression types).
                    AdSessionConfiguration adSessionConfiguration =
                            AdSessionConfiguration.createAdSessionConfiguration(
                                    CreativeType.HTML_DISPLAY,
                                    ImpressionType.BEGIN_TO_RENDER,
                                    Owner.NATIVE,
                                    Owner.NONE,
                                    false);

                    // Create the AdSessionContext object, which is a class defining the properties
                    // of the HTML ad environment.
                    AdSessionContext adSessionContext =
                            AdSessionContext.createHtmlAdSessionContext(partner,
                                    (WebView) adView,
                                    "",
                                    "");

                    // Readers take the same lock, so they normally see the new session together
                    // with its adEvents. If a step here throws, adSession can stay set while
                    // adEvents is null. Event calls are then dropped, but close-button and
                    // geometry calls still reach the session.
                    synchronized (sessionLock) {
                        adSession = AdSession.createAdSession(adSessionConfiguration, adSessionContext);

                        // Register the AdView with the AdSession.
                        adSession.registerAdView(adView);

                        // Start session upon creation.
                        adSession.start();

                        // Create AdEvents for firing loaded() and impressionOccurred() later.
                        adEvents = AdEvents.createAdEvents(adSession);
                    }

                    Vlog.v(LOG_TAG, "OM display HTML ad session created");
                } catch (Exception e) {
                    Vlog.d(LOG_TAG, "Exception creating OM display HTML ad session: " + e.toString());
                    // do not rethrow
                }

                return null;
            }

        }), 500L, null);
    }

    /**
     * Called when the Ad initially loads, but before it's been displayed to the user.  This is the same as ad load.
     */
    @Override
    public void onAdLoaded(Float vastVersion) {
        // vastVersion is not used for display ads.
        Vlog.v(LOG_TAG, "onAdLoaded() called");

        if (!OmFacade.isOmActive()) {
            Vlog.v(LOG_TAG, "Cannot process onAdLoaded() because OM is not active");
            return;
        }

        Util.runOnUiThread(new FutureTask<>(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    synchronized (sessionLock) {
                        // Null when session setup failed, when the view was not a WebView, or
                        // after destroy() has run.
                        if (adEvents == null) {
                            Vlog.d(LOG_TAG, "Cannot add OM loaded event because adEvents is null");
                            return null;
                        }

                        // The loaded event must be fired before impressionOccurred().
                        adEvents.loaded();
                    }

                    Vlog.v(LOG_TAG, "OM loaded event added");
                } catch (Exception e) {
                    Vlog.d(LOG_TAG, "Exception adding OM loaded event: " + e.toString());
                    // do not rethrow
                }

                return null;
            }
        }), 500L, null);
    }

    /**
     * Called when the Ad becomes visible for the first time.  This is the same as the impression event.
     */
    @Override
    public void onAdShown() {
        Vlog.v(LOG_TAG, "onAdShown() called");

        if (!OmFacade.isOmActive()) {
            Vlog.v(LOG_TAG, "Cannot process onAdShown() because OM is not active");
            return;
        }

        Util.runOnUiThread(new FutureTask<>(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    synchronized (sessionLock) {
                        if (adEvents == null) {
                            Vlog.d(LOG_TAG, "Cannot add OM impression event because adEvents is null");
                            return null;
                        }

                        adEvents.impressionOccurred();
                    }

                    Vlog.v(LOG_TAG, "OM impression event added");
                } catch (Exception e) {
                    Vlog.d(LOG_TAG, "Exception adding OM impression event: " + e.toString());
                    // do not rethrow
                }

                return null;
            }
        }), 500L, null);
    }
}
