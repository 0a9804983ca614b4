/*
 * Reports a video ad played in a WebView to the Open Measurement SDK, with both impression and
 * media events fired from native code. onAdViewReady builds and starts the session on the main
 * thread and stores adSession, adEvents and mediaEvents, inherited from AbstractOmFacade, under
 * sessionLock. Every later hook goes through fireEvent, which runs one SessionEvent on the main
 * thread under the same lock. Each step waits at most 500 ms for the main thread and swallows any
 * exception, so a hook never fails its caller. Hooks must follow onAdViewReady; an event whose
 * session objects do not exist yet is logged and dropped.
 */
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
import com.iab.omid.library.vrtcal.adsession.media.MediaEvents;
import com.iab.omid.library.vrtcal.adsession.media.Position;
import com.iab.omid.library.vrtcal.adsession.media.VastProperties;
import com.valvonex.sdk.util.Util;
import com.valvonex.sdk.util.Vlog;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * OM facade for VAST video ads played in a WebView. The session is created in onAdViewReady with
 * native impression and media events; the video hooks then fire the OM media events on it.
 */
public class WebViewVideoOmFacade extends AbstractOmFacade {
    private static final String LOG_TAG = "WebViewVideoOmFacade";

    /**
     * Guarded by sessionLock. destroy() leaves it set: once the session is finished, every media
     * event on it is refused, and the refusal is caught and logged like any other failure.
     */
    protected MediaEvents mediaEvents = null;

    /**
     * One OM event, fired on the session's AdEvents or MediaEvents while holding sessionLock. A
     * missing AdEvents or MediaEvents throws, and the event is dropped.
     */
    private interface SessionEvent {
        void fire();
    }

    /**
     * Only hands the partner name and OM script URL up; no session exists until onAdViewReady has
     * run.
     */
    protected WebViewVideoOmFacade(@NonNull String partnerName, @NonNull String omSdkUrl) {
        super(partnerName, omSdkUrl);
    }

    /**
     * Called when the AdView has just been created and added to the view hierarchy, but not yet loaded and displayed.
     */
    @Override
    protected void onAdViewReady(final View adView) {
        Vlog.v(LOG_TAG, "onAdViewReady() called");

        // With OM inactive no session is ever made, and fireEvent returns early the same way, so
        // the whole facade then does nothing.
        if (!OmFacade.isOmActive()) {
            Vlog.v(LOG_TAG, "Cannot process onAdViewReady() because OM is not active");
            return;
        }

        // An HTML session context needs a WebView. For any other view no session is made, and
        // later events find no adEvents or mediaEvents and are dropped.
        if (!(adView instanceof WebView)) {
            Vlog.d(LOG_TAG, "Cannot process onAdViewReady() because adView is not a WebView");
            return;
        }

        // Session setup touches the WebView, so it runs on the main thread: inline when already
        // there, otherwise posted while this call waits at most 500 ms. If the main thread is
        // busier than that, the wait ends with the null fallback but the posted task still runs
        // later, and hooks posted afterwards from the same thread still queue behind it.
        Util.runOnUiThread(new FutureTask<>(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // Any exception from here to start() is caught below, logged and not rethrown,
                    // so the caller of onAdViewReady never sees it.
                    Partner partner = Partner.createPartner(partnerName, "2.1.4");

                    // The SDK fires both the impression and the media events from native code.
                    AdSessionConfiguration adSessionConfiguration =
                            AdSessionConfiguration.createAdSessionConfiguration(
                                    CreativeType.VIDEO,
                                    ImpressionType.BEGIN_TO_RENDER,
                                    Owner.NATIVE,
                                    Owner.NATIVE,
                                    false);

                    // The cast cannot fail, since onAdViewReady has already returned for any view
                    // that is not a WebView.
                    AdSessionContext adSessionContext =
                            AdSessionContext.createHtmlAdSessionContext(partner,
                                    (WebView) adView,
                                    "",
                                    "");

                    // OM takes the MediaEvents only before the session starts, so both event objects
                    // are made first. As in DisplayOmFacade, a step that throws here can leave
                    // adSession set while adEvents or mediaEvents stays null; events are then dropped.
                    synchronized (sessionLock) {
                        // Holding the lock through all five steps means fireEvent, which takes the
                        // same lock, never fires while these fields are only partly set.
                        adSession = AdSession.createAdSession(adSessionConfiguration, adSessionContext);
                        // Registers the same WebView the session context was built on as the view
                        // OM measures.
                        adSession.registerAdView(adView);
                        adEvents = AdEvents.createAdEvents(adSession);
                        mediaEvents = MediaEvents.createMediaEvents(adSession);
                        // Runs only after both event objects exist, so a hook that finds adEvents
                        // set also finds the session already started.
                        adSession.start();
                    }

                    Vlog.v(LOG_TAG, "OM video ad session created");
                } catch (Exception e) {
                    // Swallowed here, so the FutureTask completes normally with null; the
                    // exception never reaches runOnUiThread's own fallback path.
                    Vlog.d(LOG_TAG, "Exception creating OM video ad session: " + e.toString());
                    // do not rethrow
                }

                return null;
            }
        }), 500L, null);
    }

    /**
     * Called when the Ad initially loads, but before it's been displayed to the user.
     */
    @Override
    public void onAdLoaded(Float vastVersion) {
        // vastVersion is not sent to OM; the video is reported as auto-playing and not skippable.
        fireEvent("onAdLoaded", new SessionEvent() {
            @Override
            public void fire() {
                // Uses whatever session exists when this task runs on the main thread, not when
                // onAdLoaded was called.
                adEvents.loaded(VastProperties.createVastPropertiesForNonSkippableMedia(true, Position.STANDALONE));
            }
        });
    }

    /**
     * Called when the Ad becomes visible for the first time.  This is the same as the impression event.
     */
    @Override
    public void onAdShown() {
        fireEvent("onAdShown", new SessionEvent() {
            @Override
            public void fire() {
                // The session was created with the BEGIN_TO_RENDER impression type, and this hook
                // is where the SDK reports that the ad began to render.
                adEvents.impressionOccurred();
            }
        });
    }

    @Override
    protected void onVideoStarted(final float duration, final float volume) {
        fireEvent("onVideoStarted", new SessionEvent() {
            @Override
            public void fire() {
                // duration and volume are captured as final when the hook is called and passed to
                // OM unchanged when the task runs; no range check is made here, and any exception
                // OM throws for them is caught in fireEvent and the event is lost.
                mediaEvents.start(duration, volume);
            }
        });
    }

    @Override
    protected void onVideoFirstQuartile() {
        fireEvent("onVideoFirstQuartile", new SessionEvent() {
            @Override
            public void fire() {
                // Each quartile hook sends one argument-free media event; hooks called from one
                // thread reach OM in the order they were called, since each goes through the main
                // thread's queue.
                mediaEvents.firstQuartile();
            }
        });
    }

    @Override
    protected void onVideoMidpoint() {
        fireEvent("onVideoMidpoint", new SessionEvent() {
            @Override
            public void fire() {
                mediaEvents.midpoint();
            }
        });
    }

    @Override
    protected void onVideoThirdQuartile() {
        fireEvent("onVideoThirdQuartile", new SessionEvent() {
            @Override
            public void fire() {
                mediaEvents.thirdQuartile();
            }
        });
    }

    @Override
    protected void onVideoComplete() {
        fireEvent("onVideoComplete", new SessionEvent() {
            @Override
            public void fire() {
                mediaEvents.complete();
            }
        });
    }

    @Override
    protected void onVideoPausedByUser() {
        fireEvent("onVideoPausedByUser", new SessionEvent() {
            @Override
            public void fire() {
                // User pause and resume map to OM's pause and resume, while the buffering hooks
                // map to bufferStart and bufferFinish, so OM can tell a user stop from a stall.
                mediaEvents.pause();
            }
        });
    }

    @Override
    protected void onVideoResumedByUser() {
        fireEvent("onVideoResumedByUser", new SessionEvent() {
            @Override
            public void fire() {
                mediaEvents.resume();
            }
        });
    }

    @Override
    protected void onVideoPausedDueToBuffering() {
        fireEvent("onVideoPausedDueToBuffering", new SessionEvent() {
            @Override
            public void fire() {
                mediaEvents.bufferStart();
            }
        });
    }

    @Override
    protected void onVideoResumedAfterBuffering() {
        fireEvent("onVideoResumedAfterBuffering", new SessionEvent() {
            @Override
            public void fire() {
                mediaEvents.bufferFinish();
            }
        });
    }

    @Override
    protected void onVideoVolumeChange(final float volume) {
        fireEvent("onVideoVolumeChange", new SessionEvent() {
            @Override
            public void fire() {
                // The new volume is captured when the hook is called and reported as given.
                mediaEvents.volumeChange(volume);
            }
        });
    }

    @Override
    protected void onVideoSkipped() {
        fireEvent("onVideoSkipped", new SessionEvent() {
            @Override
            public void fire() {
                // Like the other hooks, this reports only the event itself and leaves the session
                // running.
                mediaEvents.skipped();
            }
        });
    }

    /**
     * Fire an OM event on the UI thread for the hook named hook.
     */
    private void fireEvent(final String hook, final SessionEvent event) {
        Vlog.v(LOG_TAG, hook + "() called");

        // Checked once, on the calling thread; if OM stops being active after this point, the
        // posted event still runs.
        if (!OmFacade.isOmActive()) {
            Vlog.v(LOG_TAG, "Cannot process " + hook + "() because OM is not active");
            return;
        }

        // On the main thread the event runs inline at once; elsewhere it is posted while the
        // caller waits at most 500 ms. The result is null either way, so a hook never blocks
        // longer than that and never sees an error.
        Util.runOnUiThread(new FutureTask<>(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // adEvents and mediaEvents are null when session setup failed or the view was
                    // not a WebView; the event then throws and is dropped.
                    synchronized (sessionLock) {
                        // Firing inside the lock keeps the event from interleaving with session
                        // setup or anything else that takes sessionLock.
                        event.fire();
                    }

                    Vlog.v(LOG_TAG, "OM event for " + hook + "() added");
                } catch (Exception e) {
                    Vlog.d(LOG_TAG, "Exception adding OM event for " + hook + "(): " + e.toString());
                    // do not rethrow
                }

                return null;
            }
        }), 500L, null);
    }
}
