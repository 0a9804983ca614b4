/*
 * Bridges AppLovin MAX mediation to the VALVONEX SDK for banner and interstitial ads. MAX calls
 * loadAdViewAd or loadInterstitialAd; each parses app_id and the placement id as integers, runs
 * initSdkIfNeeded, and then builds a ValvonexBanner or ValvonexInterstitial whose listener turns
 * VALVONEX callbacks into MAX listener calls. showInterstitialAd works only on the interstitial
 * stored by an earlier loadInterstitialAd. The static lock, initResult and initAttempted are
 * shared by every adapter instance, so SDK init is started once per process. onDestroy releases
 * whichever ad objects this instance still holds.
 */
package com.valvonex.sdk.customevent;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxInterstitialAdapter;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapters.MediationAdapterBase;
import com.applovin.sdk.AppLovinSdk;
import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexBanner;
import com.valvonex.sdk.ValvonexBannerListener;
import com.valvonex.sdk.ValvonexInterstitial;
import com.valvonex.sdk.ValvonexInterstitialListener;
import com.valvonex.sdk.ValvonexSdk;
import com.valvonex.sdk.ValvonexSdkListener;
import com.valvonex.sdk.util.Config;

/**
 * AppLovin MAX mediation adapter that loads and shows VALVONEX banner and interstitial ads.
 */
public class AppLovinValvonexCustomEvent extends MediationAdapterBase implements MaxAdViewAdapter, MaxInterstitialAdapter
{
    private static final String LOG_TAG = "AppLovinVrtCustomEvent";

    /**
     * Holds the banner from the latest loadAdViewAd call. Each load replaces it, and onDestroy
     * destroys it and sets it back to null.
     */
    ValvonexBanner banner = null;
    /**
     * Set by loadInterstitialAd and read by showInterstitialAd. It is null before the first load
     * and after onDestroy.
     */
    private ValvonexInterstitial interstitial = null;

    /**
     * Static so that every adapter instance shares one VALVONEX SDK initialization. initResult is
     * null while the outcome is pending, then true or false; all three fields are read and written
     * only while holding lock.
     */
    private static final Object lock = new Object();
    private static Boolean initResult = null;
    /**
     * Becomes true just before ValvonexSdk.init is called and is never set back to false here.
     * After a failed init, later loads wait on the stored false result instead of calling init
     * again.
     */
    private static boolean initAttempted = false;

    public AppLovinValvonexCustomEvent(AppLovinSdk appLovinSdk)
    {
        super(appLovinSdk);
    }

    @Override
    public void initialize(MaxAdapterInitializationParameters maxAdapterInitializationParameters,
                           Activity activity, OnCompletionListener onCompletionListener)
    {
        // Reports DOES_NOT_APPLY at once because the VALVONEX SDK is initialized on the first load
        // call instead, where the app_id from the server parameters is available.
        onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.DOES_NOT_APPLY, "");
    }

    @Override
    public void loadAdViewAd(MaxAdapterResponseParameters maxAdapterResponseParameters,
                             MaxAdFormat maxAdFormat, Activity activity,
                             MaxAdViewAdapterListener maxAdViewAdapterListener)
    {
        Log.v(LOG_TAG, "loadAdViewAd() called with maxAdapterResponseParameters=" +
                maxAdapterResponseParameters.getServerParameters().toString());

        int appId, zoneId;
        // Both ids must parse as decimal ints. For example, app_id "1234" and placement "56" give
        // appId 1234 and zoneId 56. A missing or non-numeric value makes parseInt throw, and the
        // catch reports INVALID_CONFIGURATION before any SDK work is done.
        try {
            appId =  Integer.parseInt(maxAdapterResponseParameters.getServerParameters().getString("app_id"));
            zoneId = Integer.parseInt(maxAdapterResponseParameters.getThirdPartyAdPlacementId());
        }
        catch (Exception e) {
            Log.w(LOG_TAG, "Exception parsing appId or zoneId: " + e);
            maxAdViewAdapterListener.onAdViewAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION);
            return;
        }

        // Blocks for at most the configured init timeout. The load goes on whether init succeeded,
        // failed or is still pending.
        initSdkIfNeeded(activity, appId);

        Log.v(LOG_TAG, "Loading VALVONEX banner");

        // A new banner is created on every call and overwrites the field; no earlier banner is
        // reused.
        banner = new ValvonexBanner(activity);
        // A missing VALVONEX_REQUEST_TOKEN extra gives null, which is passed to the banner
        // unchanged.
        String requestToken = (String)maxAdapterResponseParameters.getLocalExtraParameters().get("VALVONEX_REQUEST_TOKEN");
        banner.setRequestToken(requestToken);

        // Listen for banner events
        banner.setAdListener(new ValvonexBannerListener()
        {
            @Override
            public void onAdLoaded(ValvonexBanner valvonexBanner)
            {
                Log.v(LOG_TAG, "VALVONEX onAdLoaded() called");
                // MAX receives the ValvonexBanner itself as the ad view, and display is reported
                // in the same callback instead of waiting for a separate shown event.
                maxAdViewAdapterListener.onAdViewAdLoaded(valvonexBanner);
                maxAdViewAdapterListener.onAdViewAdDisplayed();
            }

            @Override
            public void onAdFailed(ValvonexBanner valvonexBanner, Reason reason)
            {
                Log.v(LOG_TAG, "VALVONEX onAdFailed() called: " + reason);
                // Every VALVONEX failure reason maps to NO_FILL; the reason only goes to the log.
                maxAdViewAdapterListener.onAdViewAdLoadFailed(MaxAdapterError.NO_FILL);
            }

            @Override
            public void onAdClicked(ValvonexBanner valvonexBanner)
            {
                Log.v(LOG_TAG, "VALVONEX onAdClicked() called");
                maxAdViewAdapterListener.onAdViewAdClicked();
            }

            @Override
            public void onAdExpanded(ValvonexBanner valvonexBanner)
            {
                Log.v(LOG_TAG, "VALVONEX onAdExpanded() called");
                maxAdViewAdapterListener.onAdViewAdExpanded();
            }

            @Override
            public void onAdCollapsed(ValvonexBanner valvonexBanner)
            {
                Log.v(LOG_TAG, "VALVONEX onAdCollapsed() called");
                maxAdViewAdapterListener.onAdViewAdCollapsed();
            }

            @Override
            public void onAdVideoStarted(ValvonexBanner valvonexBanner)
            {
                // Video events are only logged; no MAX listener method is called for them.
                Log.v(LOG_TAG, "VALVONEX onAdVideoStarted() called");
            }

            @Override
            public void onAdVideoCompleted(ValvonexBanner valvonexBanner)
            {
                Log.v(LOG_TAG, "VALVONEX onAdVideoCompleted() called");
            }
        });


        // Loading is asynchronous; its outcome arrives through the listener set above.
        banner.loadAd(zoneId);

    }

    @Override
    public void loadInterstitialAd(MaxAdapterResponseParameters maxAdapterResponseParameters,
                                   Activity activity,
                                   MaxInterstitialAdapterListener maxInterstitialAdapterListener)
    {
        Log.v(LOG_TAG, "loadInterstitialAd() called with maxAdapterResponseParameters=" +
                maxAdapterResponseParameters.getServerParameters().toString());

        int appId, zoneId;

        try {
            // Same parsing rules as the banner path: either id failing to parse ends the load with
            // INVALID_CONFIGURATION.
            appId =  Integer.parseInt(maxAdapterResponseParameters.getServerParameters().getString("app_id"));
            zoneId = Integer.parseInt(maxAdapterResponseParameters.getThirdPartyAdPlacementId());
        }
        catch (Exception e) {
            Log.w(LOG_TAG, "Exception parsing appId or zoneId: " + e);
            maxInterstitialAdapterListener.onInterstitialAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION);
            return;
        }

        initSdkIfNeeded(activity, appId);

        Log.v(LOG_TAG, "Loading VALVONEX interstitial");

        // The field is assigned before loadAd finishes, so a non-null interstitial in
        // showInterstitialAd does not by itself mean the load succeeded.
        interstitial = new ValvonexInterstitial(activity);
        String requestToken = (String)maxAdapterResponseParameters.getLocalExtraParameters().get("VALVONEX_REQUEST_TOKEN");
        interstitial.setRequestToken(requestToken);

        // Listen for interstitial events
        interstitial.setAdListener(new ValvonexInterstitialListener()
        {
            @Override
            public void onAdLoaded(ValvonexInterstitial valvonexInterstitial)
            {
                Log.v(LOG_TAG, "VALVONEX onAdLoaded() called");
                maxInterstitialAdapterListener.onInterstitialAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(ValvonexInterstitial valvonexInterstitial, Reason reason)
            {
                Log.v(LOG_TAG, "VALVONEX onAdFailedToLoad() called: " + reason);
                // As with the banner, every load failure reason reaches MAX as NO_FILL and is kept
                // only in the log.
                maxInterstitialAdapterListener.onInterstitialAdLoadFailed(MaxAdapterError.NO_FILL);
            }

            @Override
            public void onAdShown(ValvonexInterstitial valvonexInterstitial)
            {
                Log.v(LOG_TAG, "VALVONEX onAdShown() called");
                maxInterstitialAdapterListener.onInterstitialAdDisplayed();
            }

            @Override
            public void onAdFailedToShow(ValvonexInterstitial valvonexInterstitial, Reason reason)
            {
                Log.v(LOG_TAG, "VALVONEX onAdFailedToShow() called: " + reason);
                // Show failures are also reported as NO_FILL, the same error used when no
                // interstitial exists at show time.
                maxInterstitialAdapterListener.onInterstitialAdDisplayFailed(MaxAdapterError.NO_FILL);
            }

            @Override
            public void onAdClicked(ValvonexInterstitial valvonexInterstitial)
            {
                Log.v(LOG_TAG, "VALVONEX onAdClicked() called");
                maxInterstitialAdapterListener.onInterstitialAdClicked();
            }

            @Override
            public void onAdDismissed(ValvonexInterstitial valvonexInterstitial)
            {
                Log.v(LOG_TAG, "VALVONEX onAdDismissed() called");
                // A VALVONEX dismissal is what tells MAX the interstitial has been hidden.
                maxInterstitialAdapterListener.onInterstitialAdHidden();
            }

        });

        interstitial.loadAd(zoneId);

    }

    @Override
    public void showInterstitialAd(MaxAdapterResponseParameters maxAdapterResponseParameters, Activity activity,
                                   MaxInterstitialAdapterListener maxInterstitialAdapterListener)
    {
        Log.v(LOG_TAG, "showInterstitialAd() called");
        // The field is null when loadInterstitialAd never ran or onDestroy has cleared it. MAX
        // then gets a display failure instead of a show attempt.
        if (interstitial == null)
        {
            Log.w(LOG_TAG, "Unable to show VALVONEX interstitial because interstitial it has not been loaded");
            maxInterstitialAdapterListener.onInterstitialAdDisplayFailed(MaxAdapterError.NO_FILL);
        }
        else
            interstitial.showAd();
    }

    @Override
    public void onDestroy()
    {
        Log.v(LOG_TAG, "onDestroy() called");
        // Each field is nulled after destroy, so a second onDestroy call does nothing.
        if (banner != null)
        {
            banner.destroy();
            banner = null;
        }
        if (interstitial != null)
        {
            interstitial.destroy();
            interstitial = null;
        }
    }

    /**
     * Attempts to initialize the SDK if not already.  Blocks the caller for up to the timeout specified in the config
     * until initialization has completed.  The VALVONEX SDK is not guaranteed to be successfully initialized on return
     * from this call.
     *
     * @param appId The App ID to use if initialization is needed.
     */
    public void initSdkIfNeeded(Context context, int appId)
    {
        Log.v(LOG_TAG, "initSdk() called with appId=" + appId);

        // The deadline is set before taking the lock, so time spent waiting for the lock counts
        // toward the timeout.
        long startTime = System.currentTimeMillis();
        // Both values are in milliseconds from currentTimeMillis. For example, a start of 10000
        // and a timeout of 3000 give an endTime of 13000; waiting stops then even if initResult is
        // still null.
        long endTime = startTime + Config.getInitSdkTimeout();

        synchronized (lock)
        {
            // Only the first caller runs ValvonexSdk.init; later callers wait here for the same
            // result until their own deadline.
            if (AppLovinValvonexCustomEvent.initAttempted)
            {
                // wait releases lock, which lets the init callback thread take it and set
                // initResult. The loop rechecks both conditions because wait can return on a
                // notify, an interrupt or a spurious wakeup.
                while (AppLovinValvonexCustomEvent.initResult == null && System.currentTimeMillis() < endTime)
                {
                    try
                    {
                        // wait(0) would block with no time limit, so the remaining time is floored
                        // at 1 ms. For example, if endTime minus now is 0 by the time this line
                        // runs, it waits 1 ms, and then the loop condition ends it.
                        lock.wait(Math.max(1, endTime - System.currentTimeMillis()));
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt is only logged; the loop goes on until there is a result or
                        // the deadline passes.
                        e.printStackTrace();
                    }
                }
            }
            else
            {
                Log.v(LOG_TAG, "Initialization has not been attempted.  Initializing VALVONEX SDK.");
                // Set before calling init so that any other caller that gets the lock, including
                // while this thread is inside wait, takes the waiting branch instead of starting a
                // second init.
                AppLovinValvonexCustomEvent.initAttempted = true;
                // The callbacks take lock themselves. If init calls back on this same thread, Java
                // monitors are reentrant, so the result is set before the wait loop below runs.
                ValvonexSdk.init(context, appId, new ValvonexSdkListener()
                {
                    @Override
                    public void onSdkInitialized()
                    {
                        Log.v(LOG_TAG, "VALVONEX SDK successfully initialized");
                        synchronized (lock)
                        {
                            AppLovinValvonexCustomEvent.initResult = true;
                            // notifyAll wakes every waiting caller, not just one, since all of
                            // them are waiting for the same result.
                            lock.notifyAll();
                        }
                    }

                    @Override
                    public void onSdkFailedToInitialize(Reason reason)
                    {
                        Log.v(LOG_TAG, "VALVONEX SDK failed to initialize: " + reason);
                        synchronized (lock)
                        {
                            AppLovinValvonexCustomEvent.initResult = false;
                            lock.notifyAll();
                        }
                    }
                });
            }

            // The caller that started init waits here. For callers from the first branch,
            // initResult is already set or the deadline has passed, so this loop exits at once.
            while (AppLovinValvonexCustomEvent.initResult == null && System.currentTimeMillis() < endTime)
            {
                try
                {
                    lock.wait(Math.max(1, endTime - System.currentTimeMillis()));
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

        }
    }


    @Override
    public String getAdapterVersion()
    {
        return "2.1.4";
    }

    @Override
    public String getSdkVersion()
    {
        return "2.1.4";
    }
}
