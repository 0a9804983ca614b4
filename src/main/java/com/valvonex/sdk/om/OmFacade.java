/*
 * Routes Open Measurement events for each ad request, keyed by request id, to one facade object
 * that owns that ad's OM session. create picks the facade type by renderer class and stores it in
 * a shared map; every static event method then looks the facade up and forwards the call, and
 * destroy finishes the session and drops the entry. Lookups return null while OM is inactive, so
 * until initOmSdk has activated the OM SDK, all event calls do nothing. The activity check is
 * cached once true, so later calls avoid a hop to the UI thread.
 */
package com.valvonex.sdk.om;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.iab.omid.library.vrtcal.Omid;
import com.valvonex.sdk.ad.AdRenderer;
import com.valvonex.sdk.ad.WebViewVastAdRenderer;
import com.valvonex.sdk.ad.mraid.MraidAdRenderer;
import com.valvonex.sdk.util.Util;
import com.valvonex.sdk.util.Vlog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps the Open Measurement (OM) SDK for ads rendered by {@link AdRenderer} implementations.
 */
public abstract class OmFacade {
    private static final String LOG_TAG = "OmFacade";
    /**
     * Maps each request id to its facade. Every read and write synchronizes on the map itself
     * because create, getInstance and destroy can run on different threads. A put for an id that
     * is already present replaces the earlier facade.
     */
    private static final Map<String, AbstractOmFacade> instanceMap = new HashMap<>();
    /**
     * Cached result of Omid.isActive(); once it holds true, isOmActive returns at once without
     * posting work to the UI thread.
     */
    private static final AtomicBoolean omActive = new AtomicBoolean(false);

    /**
     * Activate the OM SDK on the main thread.
     */
    public static void initOmSdk(final Context context) {
        Vlog.v(LOG_TAG, "initOmSdk() called");

        // The OM SDK is activated on the main thread. This method returns before the post runs, so
        // isOmActive may still report false just after it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (Omid.isActive()) {
                    Vlog.i(LOG_TAG, "OM SDK is already active.  Will not activate again.");
                    return;
                }

                try {
                    Vlog.v(LOG_TAG, "Attempting to activate OM SDK");

                    // The Context provided here should be the application context.
                    Omid.activate(context.getApplicationContext());
                } catch (Exception e) {
                    // Failure is only logged and leaves OM inactive, so every lookup then returns
                    // null and all event calls do nothing.
                    Vlog.w(LOG_TAG, "Exception initializing OM SDK: " + e.toString());
                    // do not rethrow
                }
            }
        });
    }

    /**
     * Create an {@link OmFacade} instance for an ad.
     */
    public static void create(final String requestId, final AdRenderer adRenderer, final String partnerName, final String omSdkUrl) {
        Vlog.v(LOG_TAG, "create() called with requestId=" + requestId + ", partnerName=" + partnerName + ", omSdkUrl=" + omSdkUrl);

        // Nothing is stored on failure, so every later call for this requestId does nothing. An
        // empty omSdkUrl is allowed; it only skips the download.
        if (TextUtils.isEmpty(requestId) || TextUtils.isEmpty(partnerName) || (adRenderer == null)) {
            Vlog.d(LOG_TAG, "Cannot create OmFacade instance because a required parameter is null");
            return;
        }

        AbstractOmFacade instance = null;

        // The renderer class chooses the session kind: an MRAID renderer gets a display HTML
        // facade, a WebView VAST renderer gets a video facade, and any other type stores nothing.
        // Building either facade runs the shared constructor, which can block this thread for the
        // OM JS SDK download, up to its 3000 ms timeout, when the URL differs from the last one
        // fetched.
        if (adRenderer instanceof MraidAdRenderer) {
            instance = new DisplayOmFacade(partnerName, omSdkUrl);
        } else if (adRenderer instanceof WebViewVastAdRenderer) {
            instance = new WebViewVideoOmFacade(partnerName, omSdkUrl);
        } else {
            Vlog.d(LOG_TAG, "Cannot create OmFacade instance because the renderer type " + adRenderer.getClass().getName() + " is unknown to OmFacade");
        }

        if (instance != null) {
            synchronized (instanceMap) {
                instanceMap.put(requestId, instance);
            }
        }
    }

    public static String injectOmSdk(final String requestId, final String creative) {
        final AbstractOmFacade instance = getInstance(requestId);
        // Without a facade the creative comes back unchanged, so the caller still gets markup it
        // can load.
        return (instance != null) ? instance.injectOmSdk(creative) : creative;
    }

    public static void onAdViewReady(final String requestId, final View adView) {
        Vlog.v(LOG_TAG, "onAdViewReady() called with requestId=" + requestId);

        // This method and each forwarder below do nothing when no facade is stored for the id or
        // OM is inactive. Which events have an effect depends on the facade, and the display
        // facade leaves the video callbacks empty.
        final AbstractOmFacade instance = getInstance(requestId);

        if (instance != null) {
            instance.onAdViewReady(adView);
        }
    }

    public static void onAdLoaded(final String requestId, final Float vastVersion) {
        final AbstractOmFacade instance = getInstance(requestId);

        if (instance != null) {
            instance.onAdLoaded(vastVersion);
        }
    }

    public static void onAdShown(final String requestId) {
        final AbstractOmFacade instance = getInstance(requestId);

        if (instance != null) {
            instance.onAdShown();
        }
    }

    public static void onVideoStarted(final String requestId, final float duration, final float volume) {
        final AbstractOmFacade instance = getInstance(requestId);

        if (instance != null) {
            instance.onVideoStarted(duration, volume);
        }
    }

    public static void onVideoFirstQuartile(final String requestId) {
        final AbstractOmFacade instance = getInstance(requestId);

        if (instance != null) {
            instance.onVideoFirstQuartile();
        }
    }

    public static void onVideoMidpoint(final String requestId) {
        final AbstractOmFacade instance = getInstance(requestId);

        if (instance != null) {
            instance.onVideoMidpoint();
        }
    }

    public static void onVideoThirdQuartile(final String requestId) {
        final AbstractOmFacade instance = getInstance(requestId);

        if (instance != null) {
            instance.onVideoThirdQuartile();
        }
    }

    public static void onVideoComplete(final String requestId) {
        final AbstractOmFacade instance = getInstance(requestId);

        if (instance != null) {
            instance.onVideoComplete();
        }
    }

    public static void onVideoPausedByUser(final String requestId) {
        final AbstractOmFacade instance = getInstance(requestId);

        if (instance != null) {
            instance.onVideoPausedByUser();
        }
    }

    public static void onVideoResumedByUser(final String requestId) {
        final AbstractOmFacade instance = getInstance(requestId);

        if (instance != null) {
            instance.onVideoResumedByUser();
        }
    }

    public static void onVideoPausedDueToBuffering(final String requestId) {
        final AbstractOmFacade instance = getInstance(requestId);

        if (instance != null) {
            instance.onVideoPausedDueToBuffering();
        }
    }

    public static void onVideoResumedAfterBuffering(final String requestId) {
        final AbstractOmFacade instance = getInstance(requestId);

        if (instance != null) {
            instance.onVideoResumedAfterBuffering();
        }
    }

    public static void onVideoVolumeChange(final String requestId, final float volume) {
        final AbstractOmFacade instance = getInstance(requestId);

        if (instance != null) {
            instance.onVideoVolumeChange(volume);
        }
    }

    public static void onVideoSkipped(final String requestId) {
        final AbstractOmFacade instance = getInstance(requestId);

        if (instance != null) {
            instance.onVideoSkipped();
        }
    }

    public static void onCloseButtonAdded(final String requestId, final View closeButton) {
        final AbstractOmFacade instance = getInstance(requestId);

        if (instance != null) {
            instance.onCloseButtonAdded(closeButton);
        }
    }

    public static void onCloseButtonRemoved(final String requestId, final View closeButton) {
        final AbstractOmFacade instance = getInstance(requestId);

        if (instance != null) {
            instance.onCloseButtonRemoved(closeButton);
        }
    }

    public static void onAdSizeChanged(final String requestId, final View adView) {
        final AbstractOmFacade instance = getInstance(requestId);

        if (instance != null) {
            instance.onAdSizeChanged(adView);
        }
    }

    public static void onAdViewReplaced(final String requestId, final View adView) {
        final AbstractOmFacade instance = getInstance(requestId);

        if (instance != null) {
            instance.onAdViewReplaced(adView);
        }
    }

    /**
     * @return instance for requestId, or null if not found or OM is not active
     */
    public static AbstractOmFacade getInstance(final String requestId) {
        // An inactive OM hides stored facades too, so events sent before activation are dropped,
        // not queued.
        if (!isOmActive()) {
            return null;
        }

        synchronized (instanceMap) {
            return instanceMap.get(requestId);
        }
    }

    /**
     * Destroy the instance for requestId and remove it from the instance map.
     */
    public static void destroy(final String requestId) {
        Vlog.v(LOG_TAG, "destroy() called");

        // Destroy the facade.
        final AbstractOmFacade instance = getInstance(requestId);

        // When OM is inactive, getInstance returns null, so the session is not finished here,
        // though the entry is still removed below.
        if (instance != null) {
            instance.destroy();
        }

        // Remove the instance from the map.
        synchronized (instanceMap) {
            // Removal runs even when no facade was found, so destroy for an unknown id does
            // nothing beyond this call.
            instanceMap.remove(requestId);
        }
    }

    /**
     * @return True if the OM SDK is active.
     */
    protected static boolean isOmActive() {
        // Fast path: no UI-thread work is needed once activation has been seen.
        if (omActive.get()) {
            return true;
        }

        // Omid.isActive() is checked on the UI thread.
        return Util.runOnUiThread(new FutureTask<>(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Omid.isActive() is read inside the task handed to the UI thread, and its result
                // is cached for later calls.
                omActive.set(Omid.isActive());

                if (!omActive.get()) {
                    Vlog.v(LOG_TAG, "OM is not active");
                }

                return omActive.get();
            }
        }), 100L, false);
    }
}
