/*
 * Connects the Valvonex banner and interstitial custom-event interfaces to AppLovin MAX. The
 * static initSdk starts the SDK once per process, and both load methods fail at once until the
 * SDK's init callback has set the completion flag. A banner load only builds and sizes a MaxAdView
 * and reports success; the network request happens in showBannerAd, whose display callback moves
 * the view into the Valvonex container on the UI thread. An interstitial load makes a real network
 * request and reports through the load listener, while showInterstitialAd stores the show listener
 * that the later interstitial callbacks read. Instance fields are shared by the caller's thread,
 * SDK callbacks and UI-thread tasks under one lock, and destroy posts its cleanup to the main
 * looper.
 */
package com.valvonex.sdk.customevent;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.valvonex.sdk.Reason;
import com.valvonex.sdk.util.Util;
import com.valvonex.sdk.util.Vlog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * A custom event that can handle showing both a banner and interstitial ad.
 */
public class AppLovinCustomEvent implements CustomEventBanner, CustomEventInterstitial {

    public static final String LOG_TAG = "AppLovinCustomEvent";

    /**
     * Set by the first initSdk call even if initialization then throws, so a failed attempt is
     * never retried in this process.
     */
    private static final AtomicBoolean sdkInitAttempted = new AtomicBoolean(false);
    /**
     * Set only from the SDK init callback; while false, both load methods report
     * CUSTOM_EVENT_ERROR instead of waiting for initialization.
     */
    private static final AtomicBoolean sdkInitCompleted = new AtomicBoolean(false);

    /**
     * Saved by loadBannerAd; showBannerAd treats null as "no banner loaded", and destroy clears
     * it.
     */
    private Context context = null;
    /**
     * Guards every mutable instance field, because they are touched from the caller's thread,
     * AppLovin callbacks and tasks run on the UI thread.
     */
    private final Object lock = new Object();
    private MaxAdView adView = null;
    /**
     * Container given to showBannerAd; the ad view is put into it only once AppLovin reports the
     * banner displayed.
     */
    private ViewGroup valvonexBannerView = null;
    private MaxInterstitialAd interstitialAd = null;
    /**
     * Written by showInterstitialAd and read by the interstitial callbacks, which null-check it,
     * so show, click and dismiss events are dropped until a show has been requested.
     */
    private CustomEventShowListener customEventShowListener = null;
    /**
     * Size in dp; these defaults are replaced by the request params in loadBannerAd.
     */
    private float bannerWidth = 320.0F;
    private float bannerHeight = 50.0F;
    /**
     * Time in ms of the last banner click, used to drop repeated clicks; starting at 0 lets the
     * first click through.
     */
    private long lastAdClickedEventTime = 0;

    /**
     * Instances come from getInstance.
     */
    protected AppLovinCustomEvent() {
        // empty
    }

    // called to get a new instance of the class
    public static AppLovinCustomEvent getInstance(String data) {
        // The data argument is not read here; each call gives a fresh instance, and the ad unit is
        // parsed from the data passed to the load methods.
        return new AppLovinCustomEvent();
    }

    /**
     * Initializes the AppLovin SDK if it isn't already initialized
     *
     * @param context A reference to the app's activity or application context
     * @param tokens  List of tokens that a particular custom event may need
     */
    public static void initSdk(final Context context, List<String> tokens) {
        // getAndSet is atomic, so if several threads call at once only the first goes on to
        // initialize.
        if (sdkInitAttempted.getAndSet(true)) {
            Log.d(LOG_TAG, "Will not initialize AppLovin SDK because it has already been initialized");
            return;
        }

        try {
            // The mediation provider is set on the SDK instance before initialization starts.
            AppLovinSdk.getInstance(context).setMediationProvider("max");
            Vlog.v(LOG_TAG, "Initializing AppLovin SDK");
            // Initialization is asynchronous; sdkInitCompleted flips only later, in this callback.
            AppLovinSdk.initializeSdk(context, new AppLovinSdk.SdkInitializationListener() {
                @Override
                public void onSdkInitialized(AppLovinSdkConfiguration config) {
                    Log.v(LOG_TAG, "AppLovin onSdkInitialized()");
                    sdkInitCompleted.set(true);
                }
            });
        } catch (Exception e) {
            // The attempted flag stays true while the completed flag stays false, so later initSdk
            // calls return early and every load fails.
            Log.w(LOG_TAG, "Exception initializing AppLovin SDK: " + e);
        }
    }

    @Override
    public void loadBannerAd(Context context, CustomEventLoadListener customEventListener,
                             String data, Map<String, Object> params, String requestToken) {
        Log.v(LOG_TAG, "loadBannerAd() called with data='" + data + "'");

        if (!sdkInitCompleted.get()) {
            Log.i(LOG_TAG, "Cannot load AppLovin banner because it is still initializing");
            customEventListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
            return;
        }

        // Success is reported without any network request; the real load happens in showBannerAd,
        // so a no-fill shows up there as onAdFailedToShow rather than as a load failure.
        try {
            synchronized (lock) {
                // save context
                this.context = context;

                // save banner dimensions
                bannerWidth = ((Double) params.get("valvonexAdWidth")).floatValue();
                // Both sizes must arrive as Doubles; a missing key gives a NullPointerException
                // and another type a ClassCastException, and the catch below turns either into
                // CUSTOM_EVENT_ERROR.
                bannerHeight = ((Double) params.get("valvonexAdHeight")).floatValue();

                // get adUnitId
                JSONObject jsonObject = new JSONObject(data);
                // optString returns an empty string for a missing key, so a missing or empty
                // adUnitId gives INVALID_PARAM, while malformed JSON throws and ends in the catch
                // below.
                String adUnitId = jsonObject.optString("adUnitId");
                if (TextUtils.isEmpty(adUnitId)) {
                    Log.i(LOG_TAG, "Cannot load AppLovin banner because adUnitId is empty");
                    customEventListener.onAdFailedToLoad(Reason.INVALID_PARAM);
                    return;
                }

                // determine adFormat
                MaxAdFormat adFormat = MaxAdFormat.BANNER;
                // Rounding tolerates fractional sizes: 300.4 x 249.6 rounds to 300 x 250 and
                // becomes MREC, while 320 x 50 or 300.6 x 250 (rounds to 301) stays BANNER.
                if (Math.round(bannerWidth) == 300 &&
                        Math.round(bannerHeight) == 250) {
                    adFormat = MaxAdFormat.MREC;
                }

                // create ad view
                adView = new MaxAdView(adUnitId, adFormat, context);
                // The requested size is in dp, so it is converted to pixels for the layout params.
                int widthPx = Util.dipToPx(context, bannerWidth);
                int heightPx = Util.dipToPx(context, bannerHeight);
                adView.setLayoutParams(new FrameLayout.LayoutParams(widthPx, heightPx));
                adView.setBackgroundColor(Color.TRANSPARENT);
                // The request token rides with the ad so the AppLovin request can be matched to
                // the Valvonex request.
                adView.setLocalExtraParameter("VALVONEX_REQUEST_TOKEN", requestToken);

                // tell listener if everything is ok
                customEventListener.onAdLoaded();
            }

        } catch (Exception e) {
            // Catches the cast, JSON and view-creation exceptions from the block above.
            Log.w(LOG_TAG, "Exception loading AppLovin banner: " + e);
            customEventListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
        }
    }

    @Override
    public void showBannerAd(ViewGroup valvonexBannerView, final CustomEventShowListener customEventShowListener) {

        // The lock is held while the listener is registered and loadAd is called, so destroy
        // cannot release adView in the middle of this.
        synchronized (lock) {
            // check if we have a banner to show
            if (context == null || adView == null) {
                // Reached when loadBannerAd did not succeed or destroy has already run.
                Log.v(LOG_TAG, "Cannot show AppLovin banner because it has not been loaded");
                customEventShowListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
                return;
            }

            // save reference to the banner view (we will add it to the UI later but on the correct thread)
            this.valvonexBannerView = valvonexBannerView;

            try {
                // create listener for adView
                adView.setListener(new MaxAdViewAdListener() {

                    @Override
                    public void onAdLoaded(MaxAd ad) {

                        Log.v(LOG_TAG, "AppLovin onAdLoaded() called");

                        // disable auto-refresh
                        try {
                            // Stops MAX from refreshing on its own, so the view keeps the ad
                            // loaded for this request; a failure here is only logged.
                            adView.stopAutoRefresh();
                        } catch (Exception e) {
                            Log.w(LOG_TAG, "Exception disabling AppLovin banner refresh: " + e);
                        }
                    }

                    @Override
                    public void onAdDisplayed(MaxAd ad) {

                        // onAdShown is sent only after the view is attached to the container; if
                        // attaching fails, or the fields were cleared, a show failure is reported
                        // instead.
                        Log.v(LOG_TAG, "AppLovin onAdDisplayed() called");

                        // add ad to valvonex container view
                        if (addBannerToUi()) {
                            customEventShowListener.onAdShown();
                        } else {
                            customEventShowListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
                        }
                    }

                    @Override
                    public void onAdExpanded(MaxAd ad) {
                        Log.v(LOG_TAG, "AppLovin onAdExpanded() called");
                        customEventShowListener.onAdExpanded();
                    }

                    @Override
                    public void onAdCollapsed(MaxAd ad) {
                        Log.v(LOG_TAG, "AppLovin onAdCollapsed() called");
                        customEventShowListener.onAdCollapsed();
                    }

                    @Override
                    public void onAdHidden(MaxAd ad) {
                        // Hidden is not forwarded to the show listener.
                        Log.v(LOG_TAG, "AppLovin onAdHidden() called");
                    }

                    @Override
                    public void onAdClicked(MaxAd ad) {

                        Log.v(LOG_TAG, "AppLovin onAdClicked() called");

                        // ignore repeated click events within 500 ms
                        if (System.currentTimeMillis() - lastAdClickedEventTime > 500) {
                            customEventShowListener.onAdClicked();
                        }

                        lastAdClickedEventTime = System.currentTimeMillis();
                    }

                    @Override
                    public void onAdLoadFailed(String adUnitId, MaxError error) {
                        Log.v(LOG_TAG, "AppLovin onAdLoadFailed() called: " + error.getMessage());
                        // The load listener was already told the banner loaded, so a failed
                        // network load is reported as a show failure.
                        customEventShowListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
                    }

                    @Override
                    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                        Log.v(LOG_TAG, "AppLovin onAdDisplayFailed() called: " + error.getMessage());
                        customEventShowListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
                    }
                });

                // Starts the actual network request; the callbacks above fire later, on the SDK's
                // schedule.
                adView.loadAd();

            } catch (Exception e) {
                Log.w(LOG_TAG, "Exception showing AppLovin banner: " + e);
                customEventShowListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
            }
        }
    }

    @Override
    public void loadInterstitialAd(Context context, final CustomEventLoadListener customEventLoadListener,
                                   String data, Map<String, Object> params, String requestToken) {
        Log.v(LOG_TAG, "loadInterstitialAd() called with data='" + data + "'");

        if (!sdkInitCompleted.get()) {
            Log.i(LOG_TAG, "Cannot load AppLovin interstitial because it is still initializing");
            customEventLoadListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
            return;
        }

        // MaxInterstitialAd is built with an Activity, so any other context fails before the data
        // is parsed.
        if (!(context instanceof Activity)) {
            Log.v(LOG_TAG, "Cannot load AppLovin interstitial because context is not of type Activity");
            customEventLoadListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(data);
            // Same rule as the banner: a missing or empty adUnitId gives INVALID_PARAM, and
            // malformed JSON goes to the catch.
            String adUnitId = jsonObject.optString("adUnitId");
            if (TextUtils.isEmpty(adUnitId)) {
                Log.i(LOG_TAG, "Cannot load AppLovin interstitial because adUnitId is empty");
                customEventLoadListener.onAdFailedToLoad(Reason.INVALID_PARAM);
                return;
            }

            // Each call replaces the interstitialAd field with a new instance under the lock.
            synchronized (lock) {
                // create interstitial ad
                interstitialAd = new MaxInterstitialAd(adUnitId, (Activity) context);
                // The request token travels with this ad so it can be matched to the Valvonex
                // request.
                interstitialAd.setLocalExtraParameter("VALVONEX_REQUEST_TOKEN", requestToken);
                interstitialAd.setListener(new MaxAdListener() {

                    @Override
                    public void onAdLoaded(MaxAd ad) {
                        Log.v(LOG_TAG, "AppLovin onAdLoaded()");
                        if (customEventLoadListener != null) {
                            // The load listener is the captured parameter, so load results always
                            // reach the caller of this load call.
                            customEventLoadListener.onAdLoaded();
                        }
                    }

                    @Override
                    public void onAdDisplayed(MaxAd ad) {
                        Log.v(LOG_TAG, "AppLovin onAdDisplayed()");
                        // The show listener is read from the field when the callback fires, so it
                        // is whichever one the latest showInterstitialAd stored.
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdShown();
                        }
                    }

                    @Override
                    public void onAdHidden(MaxAd ad) {
                        Log.v(LOG_TAG, "AppLovin onAdHidden()");
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdDismissed();
                        }
                    }

                    @Override
                    public void onAdClicked(MaxAd ad) {
                        Log.v(LOG_TAG, "AppLovin onAdClicked()");
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdClicked();
                        }
                    }

                    @Override
                    public void onAdLoadFailed(String adUnitId, MaxError error) {
                        Log.v(LOG_TAG, "AppLovin onAdLoadFailed(): " + error);
                        if (customEventLoadListener != null) {
                            customEventLoadListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
                        }
                    }

                    @Override
                    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                        Log.v(LOG_TAG, "AppLovin onAdDisplayFailed(): " + error);
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
                        }
                    }
                });

                // The result arrives later through onAdLoaded or onAdLoadFailed above.
                interstitialAd.loadAd();
            }

        } catch (Exception e) {
            Log.w(LOG_TAG, "Exception loading AppLovin interstitial: " + e);
            customEventLoadListener.onAdFailedToLoad(Reason.CUSTOM_EVENT_ERROR);
        }
    }

    @Override
    public void showInterstitialAd(final CustomEventShowListener customEventShowListener) {
        synchronized (lock) {
            // Stored before showing so the displayed, clicked and hidden callbacks can reach it;
            // it is kept even when the show fails.
            this.customEventShowListener = customEventShowListener;
            try {
                // isReady is false until the ad has loaded, so showing before the load finishes
                // fails at once instead of waiting.
                if (interstitialAd != null && interstitialAd.isReady()) {
                    interstitialAd.showAd();
                } else if (customEventShowListener != null) {
                    // if there is no ad to show, report failure
                    customEventShowListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
                }
            } catch (Exception e) {
                Log.w(LOG_TAG, "Exception showing AppLovin interstitial: " + e);
                if (customEventShowListener != null) {
                    customEventShowListener.onAdFailedToShow(Reason.CUSTOM_EVENT_ERROR);
                }
            }
        }
    }

    @Override
    public void destroy() {

        // perform all destroy operations on the uiThread
        Handler handler = new Handler(Looper.getMainLooper());
        // Cleanup is posted, so destroy returns before it runs; the lock is taken inside the
        // runnable, on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (lock) {

                        // release banner view
                        if (adView != null) {
                            // Destroying the MAX view comes before detaching it from the container
                            // below.
                            adView.destroy();
                            adView = null;
                        }

                        // remove all views from valvonex banner view
                        if (valvonexBannerView != null) {
                            // Takes the ad view out of the Valvonex container so nothing is left
                            // attached to the UI.
                            valvonexBannerView.removeAllViews();
                            valvonexBannerView = null;
                        }

                        // release interstitial ad
                        if (interstitialAd != null) {
                            interstitialAd.destroy();
                            interstitialAd = null;
                        }

                        // release shared members
                        customEventShowListener = null;
                        // With context and adView null, a later showBannerAd fails at its
                        // not-loaded check.
                        context = null;
                    }
                } catch (Exception e) {
                    Log.w(LOG_TAG, "Exception destroying AppLovin ad: " + e);
                }
            }
        });
    }

    // add the ad view to the Valvonex container view (from another thread to the UI thread). waits for the add
    // to complete on the UI thread and then returns
    private boolean addBannerToUi() {

        FutureTask<Boolean> addBannerToUiFuture = new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                synchronized (lock) {
                    // destroy may have run between the display callback and this task, so the
                    // fields are checked again under the lock.
                    if (adView == null || valvonexBannerView == null) {
                        Log.w(LOG_TAG, "Cannot show AppLovin banner because adView or valvonexBannerView is null");
                        return false;
                    }

                    // Clearing first leaves the ad view as the container's only child.
                    valvonexBannerView.removeAllViews();
                    valvonexBannerView.addView(adView);
                    return true;
                }
            }
        });

        // The boolean from this helper decides whether onAdDisplayed reports the banner shown or
        // failed.
        return Util.runOnUiThread(addBannerToUiFuture, 2000L, false);
    }

    /**
     * Returns the version string.
     */
    public static String getVersion() {
        // Fixed string, not read from the AppLovin SDK.
        return "11.3.1";
    }
}
