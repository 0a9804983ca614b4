package com.valvonex.sdk.om;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.iab.omid.library.vrtcal.ScriptInjector;
import com.iab.omid.library.vrtcal.adsession.AdEvents;
import com.iab.omid.library.vrtcal.adsession.AdSession;
import com.iab.omid.library.vrtcal.adsession.FriendlyObstructionPurpose;
import com.valvonex.sdk.task.BackgroundTask;
import com.valvonex.sdk.task.HttpTask;
import com.valvonex.sdk.task.TaskResult;
import com.valvonex.sdk.util.Util;
import com.valvonex.sdk.util.Vlog;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Base for per-ad OM facades. adSession and adEvents belong to one instance and are guarded by
 * sessionLock. The downloaded OM JS SDK is static and shared by all instances.
 */
public abstract class AbstractOmFacade extends OmFacade {
    private static final String LOG_TAG = "AbstractOmFacade";
    private static final Object omSdkDownloadLock = new Object();
    /**
     * URL of the last successful download and its script. Both stay empty until a download
     * succeeds, and both are written together under omSdkDownloadLock.
     */
    private static String lastOmSdkUrl = "";
    private static String lastOmSdk = "";

    protected final Object sessionLock = new Object();
    protected String partnerName = null;
    protected AdSession adSession = null;
    protected AdEvents adEvents = null;

    /**
     * Download the OM JS SDK if it hasn't already been downloaded.
     */
    protected AbstractOmFacade(@NonNull String partnerName, @NonNull String omSdkUrl) {
        this.partnerName = partnerName;

        // The calling thread blocks here until the download ends or times out.
        // Other constructors wait on the lock meanwhile.
        synchronized (omSdkDownloadLock) {
            // Downloads only when a non-empty URL differs from the last successful one, so facades
            // for the same URL reuse the cached script.
            if (!TextUtils.isEmpty(omSdkUrl) && !omSdkUrl.equals(lastOmSdkUrl)) {

                // Download the OM JS SDK.
                BackgroundTask<String> downloader = new HttpTask(
                        omSdkUrl,
                        HttpTask.RequestMethod.GET,
                        null,
                        null);

                // Start the download and wait for it to finish.
                downloader.withTimeout(3000L);
                downloader.run();
                TaskResult<String> result = downloader.waitForResult();
                downloader.destroy();

                if (result.isOk()) {
                    // Recorded only on success. After a failure the previous script stays in use
                    // and the next constructor retries this URL.
                    lastOmSdkUrl = omSdkUrl;
                    lastOmSdk = result.getValue();
                } else {
                    Vlog.d(LOG_TAG, "Unable to download OM JS SDK from " + omSdkUrl + ": " + result.getMessage());
                }
            }
        }
    }

    /**
     * Inject the OM SDK into the ad markup before loading.
     * Can be called from any thread.
     */
    protected String injectOmSdk(final String creative) {
        // Returns creative unchanged when OM is inactive, when no script has been downloaded, or
        // when injection throws.
        Vlog.v(LOG_TAG, "injectOmSdk() called");

        if (!OmFacade.isOmActive()) {
            Vlog.v(LOG_TAG, "Cannot inject OM SDK because OM is not active.  Returning creative unmodified.");
            return creative;
        }

        return Util.runOnUiThread(new FutureTask<>(new Callable<String>() {
            @Override
            public String call() {
                if (TextUtils.isEmpty(lastOmSdk)) {
                    Vlog.d(LOG_TAG, "Cannot inject OM SDK because it has not been downloaded.  Returning creative unmodified.");
                    return creative;
                }

                try {
                    return ScriptInjector.injectScriptContentIntoHtml(lastOmSdk, creative);
                } catch (Exception e) {
                    Vlog.d(LOG_TAG, "Exception injecting OM SDK: " + e.toString() + ".  Returning creative unmodified.");
                    return creative;
                }
            }
        }), 200L, creative);
    }

    /**
     * Called when the AdView has just been created and added to the view hierarchy, but not yet loaded and displayed.
     */
    protected abstract void onAdViewReady(final View adView);

    /**
     * Called when the Ad initially loads, but before it's been displayed to the user.
     */
    protected abstract void onAdLoaded(Float vastVersion);

    /**
     * Called when the Ad becomes visible for the first time.
     */
    protected abstract void onAdShown();

    /**
     * Called when the ad video starts playing.
     */
    protected void onVideoStarted(final float duration, final float volume) {
        // Do nothing.
    }

    /**
     * Called when the ad video has played to the first quartile.
     */
    protected void onVideoFirstQuartile() {
        // Do nothing.
    }

    /**
     * Called when the ad has played to the halfway point.
     */
    protected void onVideoMidpoint() {
        // Do nothing.
    }

    /**
     * Called when the ad has played to the third quartile.
     */
    protected void onVideoThirdQuartile() {
        // Do nothing.
    }

    /**
     * Called when the ad has finished playing.
     */
    protected void onVideoComplete() {
        // Do nothing.
    }

    /**
     * Called when the user presses the pause button.
     */
    protected void onVideoPausedByUser() {
        // Do nothing.
    }

    /**
     * Called when the user presses the play button while the video is paused.
     */
    protected void onVideoResumedByUser() {
        // Do nothing.
    }

    /**
     * Called when playback pauses because the video is buffering.
     */
    protected void onVideoPausedDueToBuffering() {
        // Do nothing.
    }

    /**
     * Called when playback resumes after buffering.
     */
    protected void onVideoResumedAfterBuffering() {
        // Do nothing.
    }

    /**
     * volume-change
     * @param volume must be [0, 1]
     */
    protected void onVideoVolumeChange(final float volume) {
        // Do nothing.
    }

    /**
     * skipped
     */
    protected void onVideoSkipped() {
        // Do nothing.
    }

    /**
     * Called when the close button appears over the ad.
     */
    protected void onCloseButtonAdded(final View closeButton) {
        // Registers the close button as a friendly obstruction so OM does not count it as hiding
        // the ad. This runs later on the main thread and is dropped if the session does not exist
        // yet or was already destroyed.
        Vlog.v(LOG_TAG, "onCloseButtonAdded() called");

        if (!OmFacade.isOmActive()) {
            Vlog.v(LOG_TAG, "Cannot process onCloseButtonAdded() because OM is not active");
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (sessionLock) {
                        if (adSession == null) {
                            Vlog.d(LOG_TAG, "Cannot add OM friendly obstruction view because adSession is null");
                            return;
                        }

                        adSession.addFriendlyObstruction(closeButton,
                                FriendlyObstructionPurpose.CLOSE_AD, "Close button overlay");
                    }
                } catch (Exception e) {
                    Vlog.d(LOG_TAG, "Exception adding OM friendly obstruction view: " + e.toString());
                }
            }
        });
    }

    /**
     * Called when the close button has been removed from the ad view.
     */
    protected void onCloseButtonRemoved(final View closeButton) {
        Vlog.v(LOG_TAG, "onCloseButtonRemoved() called");

        if (!OmFacade.isOmActive()) {
            Vlog.v(LOG_TAG, "Cannot process onCloseButtonRemoved() because OM is not active");
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (sessionLock) {
                        if (adSession == null) {
                            Vlog.d(LOG_TAG, "Cannot remove OM friendly obstruction view because ad session is null");
                            return;
                        }

                        // Must receive the same View instance that was passed to
                        // onCloseButtonAdded.
                        adSession.removeFriendlyObstruction(closeButton);
                    }
                } catch (Exception e) {
                    Vlog.d(LOG_TAG, "Exception removing OM friendly obstruction view: " + e.toString());
                }
            }
        });
    }

    /**
     * geometry-change
     */
    protected void onAdSizeChanged(final View adView) {
        // Re-registering the view is how a size change reaches OM.
        Vlog.v(LOG_TAG, "onAdSizeChanged() called");
        registerAdView(adView);
    }

    /**
     * geometry-change
     */
    protected void onAdViewReplaced(final View adView) {
        Vlog.v(LOG_TAG, "onAdViewReplaced() called");
        registerAdView(adView);
    }

    /**
     * Shared script for all instances; empty if no download has succeeded.
     */
    protected String getLastOmSdk() {
        return lastOmSdk;
    }

    protected void destroy() {
        Vlog.v(LOG_TAG, "destroy() called");

        // Posted to the main thread, so it runs after main-thread tasks already queued. adEvents
        // is cleared first so later event calls stop at their null check. finish() runs at most
        // once per session because the session is then nulled.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (sessionLock) {
                    adEvents = null;

                    if (adSession != null) {
                        adSession.finish();
                        adSession = null;
                        Vlog.v(LOG_TAG, "OM adSession finished");
                    }
                }
            }
        });
    }

    /**
     * Register the ad view with OM.
     */
    private void registerAdView(final View adView) {
        // Posts to the main thread. The registration is dropped when no session exists.
        if (!OmFacade.isOmActive()) {
            Vlog.v(LOG_TAG, "Cannot process registerAdView() because OM is not active");
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (sessionLock) {
                        if (adSession == null) {
                            Vlog.d(LOG_TAG, "Cannot register ad view with OM because adSession is null");
                            return;
                        }

                        // Register the AdView with the AdSession.  This should be invoked
                        // every time the AdView changes.
                        adSession.registerAdView(adView);
                    }
                } catch (Exception e) {
                    Vlog.d(LOG_TAG, "Exception registering ad view with OM: " + e.toString());
                }
            }
        });
    }
}
