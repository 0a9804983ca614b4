/*
 * Runs one ad request for a zone as a waterfall of custom events. load() fetches a JSON array of
 * entries on a background task, then on the main thread turns each entry into a CustomEventConfig
 * queued in configs. loadNext() takes entries one at a time: it builds the named class by
 * reflection, reserves it, pings its requested URLs, arms a timeout and starts the load. The
 * attempt counter is shared by timeouts, load callbacks and releaseCustomEvent() so that stale
 * callbacks do nothing. After onAdLoaded, the show methods show the loaded event through wrap(),
 * which passes show events on on the main thread; destroy() stops all of this.
 */
package com.valvonex.sdk.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexSdk;
import com.valvonex.sdk.customevent.CustomEvent;
import com.valvonex.sdk.customevent.CustomEventBanner;
import com.valvonex.sdk.customevent.CustomEventConfig;
import com.valvonex.sdk.customevent.CustomEventInterstitial;
import com.valvonex.sdk.customevent.CustomEventLoadListener;
import com.valvonex.sdk.customevent.CustomEventReservationManager;
import com.valvonex.sdk.customevent.CustomEventShowListener;
import com.valvonex.sdk.model.RequestToken;
import com.valvonex.sdk.task.BackgroundTask;
import com.valvonex.sdk.task.HttpTask;
import com.valvonex.sdk.task.TaskResult;
import com.valvonex.sdk.util.Config;
import com.valvonex.sdk.util.Util;
import com.valvonex.sdk.util.Vlog;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one ad request to a zone: asks the ad server for the zone's custom events, then loads them
 * in order on the main thread until one loads (a waterfall), and shows the one that loaded.
 */
public class AdEngine {
    private static final String LOG_TAG = "AdEngine";

    private final Context context;
    private final int zoneId;
    private final AdType adType;
    private final String requestToken;
    private final RequestToken token;
    /**
     * Waterfall state (configs, customEvent, config, attempt) is changed from runnables posted to
     * this main-looper handler or from callbacks forwarded by onMainThread, and no lock is taken
     * around it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Remaining waterfall entries in server order; loadNext() polls from the head, so each entry
     * is tried at most once.
     */
    private final LinkedList<CustomEventConfig> configs = new LinkedList<>();
    /**
     * Set by load() and told the outcome: onAdLoaded when an event loads, or onAdFailedToLoad with
     * NETWORK_ERROR or NO_FILL.
     */
    private CustomEventLoadListener loadListener = null;
    /**
     * The event being tried, or the one that loaded; the show methods and releaseCustomEvent() act
     * on it after loading.
     */
    private CustomEvent customEvent = null;
    /**
     * The config of the current attempt; wrap() reads its used tracking URLs when an ad is shown.
     */
    private CustomEventConfig config = null;
    /**
     * Kept so that a successful load or a release can cancel the pending timeout of the current
     * attempt.
     */
    private Runnable timeoutRunnable = null;
    /**
     * Kept so destroy() can stop a request still in flight.
     */
    private BackgroundTask<Void> adRequestTask = null;
    /**
     * Counts load attempts; releasing a custom event moves it on, so a callback from an attempt that
     * timed out, failed or was destroyed is ignored.
     */
    private int attempt = 0;
    /**
     * Set by destroy() and checked by the posted response handler, so a destroyed engine never
     * starts the waterfall.
     */
    private boolean isDestroyed = false;

    /**
     * The RequestToken built from zoneId supplies the request id that is sent to the server and
     * handed to every custom event as valvonexRequestId, so one id ties the request to its loads.
     */
    public AdEngine(Context context, int zoneId, AdType adType, String requestToken) {
        this.context = context;
        this.zoneId = zoneId;
        this.adType = adType;
        this.requestToken = requestToken;
        this.token = new RequestToken(zoneId);
    }

    /**
     * Requests the zone's custom events on a background thread and loads them on the main thread.
     * The listener is called on the main thread.
     */
    public void load(final CustomEventLoadListener customEventLoadListener) {
        // Stored before the task starts, because the posted response handler and loadNext() report
        // through it.
        this.loadListener = customEventLoadListener;
        adRequestTask = new BackgroundTask<Void>() {
            @Override
            protected TaskResult<Void> execute() throws Exception {
                // Query carries appId, zoneId, the AdType name and the URL-encoded request id and
                // request token, e.g. zone 12 banner gives
                // "/ad?appId=…&zoneId=12&adType=BANNER&requestId=…&requestToken=…".
                HttpTask httpTask = new HttpTask(Config.getAdServerUrl() + "/ad?appId=" + ValvonexSdk.getAppId()
                        + "&zoneId=" + zoneId
                        + "&adType=" + adType.name()
                        + "&requestId=" + encode(token.getId())
                        + "&requestToken=" + encode(requestToken),
                        HttpTask.RequestMethod.GET, null, null);
                httpTask.run();
                // Blocks this background thread until the GET finishes; the result is then handled
                // on the main thread.
                final TaskResult<String> result = httpTask.waitForResult();
                // Parsing and queueing run on the main thread so that configs and loadNext() are
                // never touched from the background thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // destroy() may have run while the request was in flight; dropping the
                        // response keeps the waterfall from starting.
                        if (isDestroyed) {
                            return;
                        }
                        try {
                            // Any failure here (HTTP error, a body that is not a JSON array, or an
                            // entry that is not an object) ends the whole request with
                            // NETWORK_ERROR and no entry is tried.
                            if (!result.isOk()) {
                                throw new Exception(result.getMessage());
                            }
                            // An empty array is not an error: loadNext() then finds the queue
                            // empty and reports NO_FILL.
                            JSONArray entries = new JSONArray(result.getValue());
                            for (int i = 0; i < entries.length(); i++) {
                                configs.add(toConfig(entries.getJSONObject(i)));
                            }
                        } catch (Exception e) {
                            Vlog.w(LOG_TAG, "Ad request for zone " + zoneId + " failed: " + e.getMessage());
                            loadListener.onAdFailedToLoad(Reason.NETWORK_ERROR);
                            return;
                        }
                        loadNext();
                    }
                });
                // The task's own result is always an empty success; the real outcome goes through
                // the listener.
                return new TaskResult<>(true, null, "");
            }
        };
        adRequestTask.run();
    }

    /**
     * Missing fields get defaults: a 6000 ms timeout, a 320x50 ad size and a null request token; a
     * missing className becomes "", which Class.forName rejects, so that entry is skipped.
     */
    private CustomEventConfig toConfig(JSONObject entry) {
        CustomEventConfig customEventConfig = new CustomEventConfig(
                entry.optString("className"),
                entry.optString("data"),
                Util.toList(entry.optJSONArray("requestedTrackingUrls")),
                Util.toList(entry.optJSONArray("receivedTrackingUrls")),
                Util.toList(entry.optJSONArray("usedTrackingUrls")),
                this,
                entry.optLong("timeout", 6000L),
                entry.optDouble("adWidth", 320),
                entry.optDouble("adHeight", 50));
        customEventConfig.setRequestToken(entry.optString("requestToken", null));
        return customEventConfig;
    }

    /**
     * Loads the next custom event of the waterfall, or fails when none is left.
     */
    private void loadNext() {
        // poll() returns null on an empty queue, which marks the end of the waterfall.
        config = configs.poll();
        if (config == null) {
            Vlog.i(LOG_TAG, "No custom event loaded for zone " + zoneId);
            loadListener.onAdFailedToLoad(Reason.NO_FILL);
            return;
        }

        try {
            // The class must have a static getInstance(String), invoked with a null target and the
            // entry's data; any reflection error or a result of the wrong type leaves customEvent
            // null.
            customEvent = (CustomEvent) Class.forName(config.getClassName())
                    .getMethod("getInstance", String.class).invoke(null, config.getData());
        } catch (Exception e) {
            Vlog.w(LOG_TAG, "Cannot create custom event " + config.getClassName() + ": " + e);
            customEvent = null;
        }
        // The event must match the engine's AdType, e.g. an interstitial class listed in a banner
        // zone is skipped; a null customEvent fails both instanceof tests.
        boolean isBanner = adType == AdType.BANNER && customEvent instanceof CustomEventBanner;
        boolean isInterstitial = adType == AdType.INTERSTITIAL && customEvent instanceof CustomEventInterstitial;
        // Short-circuiting means reserve() is called only for an event of the right type. A skip
        // recurses into loadNext() with one entry fewer, so the recursion ends when the queue
        // empties.
        if ((!isBanner && !isInterstitial) || !CustomEventReservationManager.reserve(customEvent)) {
            Vlog.w(LOG_TAG, "Skipping custom event " + config.getClassName());
            customEvent = null;
            loadNext();
            return;
        }

        // Requested URLs are pinged only for entries that passed the checks, just before their
        // load starts.
        ping(config.getAdRequestedTrackingUrlList());

        // Each callback compares its captured value with attempt. releaseCustomEvent() increments
        // attempt, so after attempt 3 times out, attempt becomes 4, and a late onAdLoaded from
        // attempt 3 sees 3 != 4 and is ignored.
        final int currentAttempt = ++attempt;
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (currentAttempt == attempt) {
                    Vlog.i(LOG_TAG, "Custom event " + config.getClassName() + " timed out");
                    releaseCustomEvent();
                    loadNext();
                }
            }
        };
        // Posted before the load call, so even a callback made at once on the main thread can
        // still cancel it; the delay is the entry's timeout, 6000 ms by default.
        mainHandler.postDelayed(timeoutRunnable, config.getLoadCustomEventTimeout());

        CustomEventLoadListener customEventLoadListener = new CustomEventLoadListener() {
            @Override
            public void onAdLoaded() {
                // Custom events may call back on any thread; onMainThread runs the body inline on
                // the main thread, or posts it otherwise.
                onMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (currentAttempt != attempt) {
                            return;
                        }
                        // On success the timeout is cancelled, but the event stays reserved for
                        // showing, and the remaining entries stay queued without being tried.
                        mainHandler.removeCallbacks(timeoutRunnable);
                        ping(config.getAdReceivedTrackingUrlList());
                        loadListener.onAdLoaded();
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(final Reason reason) {
                onMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (currentAttempt != attempt) {
                            return;
                        }
                        Vlog.i(LOG_TAG, "Custom event " + config.getClassName() + " failed to load: " + reason);
                        // Release increments attempt, cancels the timeout and destroys and
                        // unreserves the event before the next entry is tried.
                        releaseCustomEvent();
                        loadNext();
                    }
                });
            }
        };

        // The extras carry the request id and the entry's ad size as Double values (320 and 50
        // when the entry gives none).
        Map<String, Object> localExtras = new HashMap<>();
        localExtras.put("valvonexRequestId", token.getId());
        localExtras.put("valvonexAdWidth", config.getAdWidth());
        localExtras.put("valvonexAdHeight", config.getAdHeight());
        if (isBanner) {
            ((CustomEventBanner) customEvent).loadBannerAd(context, customEventLoadListener, config.getData(),
                    localExtras, config.getRequestToken());
        } else {
            ((CustomEventInterstitial) customEvent).loadInterstitialAd(context, customEventLoadListener,
                    config.getData(), localExtras, config.getRequestToken());
        }
    }

    /**
     * Shows the loaded banner custom event in the banner view.
     */
    public void showBannerAd(ViewGroup bannerView, CustomEventShowListener customEventShowListener) {
        ((CustomEventBanner) customEvent).showBannerAd(bannerView, wrap(customEventShowListener));
    }

    /**
     * Shows the loaded interstitial custom event.
     */
    public void showInterstitialAd(CustomEventShowListener customEventShowListener) {
        ((CustomEventInterstitial) customEvent).showInterstitialAd(wrap(customEventShowListener));
    }

    /**
     * Destroys the custom event in use and frees its reservation.
     */
    public void destroy() {
        // Set first so that a response handler that runs later drops the response.
        isDestroyed = true;
        // Null when load() was never called.
        if (adRequestTask != null) {
            adRequestTask.destroy();
        }
        // Releasing also increments attempt, so any pending timeout or load callback is ignored
        // after destroy.
        releaseCustomEvent();
    }

    private void releaseCustomEvent() {
        // Incremented even when no event is held, which cancels every outstanding callback of the
        // current attempt.
        attempt++;
        if (timeoutRunnable != null) {
            mainHandler.removeCallbacks(timeoutRunnable);
        }
        // Pairs with the reserve() in loadNext(); the event is destroyed before it is unreserved.
        if (customEvent != null) {
            customEvent.destroy();
            CustomEventReservationManager.unreserve(customEvent);
            customEvent = null;
        }
    }

    /**
     * Pings the used tracking URLs when shown, and hands each event on on the main thread.
     */
    private CustomEventShowListener wrap(final CustomEventShowListener listener) {
        // Read once, from the config of the event that loaded, when the listener is wrapped.
        final List<String> usedTrackingUrls = config.getAdUsedTrackingUrlList();
        return new CustomEventShowListener() {
            @Override
            public void onAdShown() {
                onMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Used URLs are pinged each time onAdShown arrives; nothing here limits
                        // them to once.
                        ping(usedTrackingUrls);
                        listener.onAdShown();
                    }
                });
            }

            @Override
            public void onAdFailedToShow(final Reason reason) {
                onMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdFailedToShow(reason);
                    }
                });
            }

            @Override
            public void onAdClicked() {
                onMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdClicked();
                    }
                });
            }

            @Override
            public void onAdExpanded() {
                onMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdExpanded();
                    }
                });
            }

            @Override
            public void onAdCollapsed() {
                onMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdCollapsed();
                    }
                });
            }

            @Override
            public void onAdVideoStarted() {
                onMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdVideoStarted();
                    }
                });
            }

            @Override
            public void onAdVideoCompleted() {
                onMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdVideoCompleted();
                    }
                });
            }

            @Override
            public void onAdDismissed() {
                onMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdDismissed();
                    }
                });
            }
        };
    }

    private void onMainThread(Runnable runnable) {
        // Running inline on the main thread keeps the callback in step with the work already in
        // progress; from any other thread it is queued.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Fire-and-forget GETs, one HttpTask per URL; no result is read.
     */
    private static void ping(List<String> urls) {
        for (String url : urls) {
            new HttpTask(url, HttpTask.RequestMethod.GET, null, null).run();
        }
    }

    /**
     * Null becomes an empty string before UTF-8 form encoding, e.g. "a b&c" becomes "a+b%26c".
     */
    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
