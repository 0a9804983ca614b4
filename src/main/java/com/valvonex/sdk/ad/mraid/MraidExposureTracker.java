/*
 * Collects the ad view's visible rectangles, which arrive through MraidEventManager under one
 * request id, and every 200 ms sends each changed one to MraidFacade.onExposureUpdated. The event
 * listener fills rectList and the timer thread drains it in updateAd. Both use rectList itself as
 * their lock. When the activity stack pops, reporting pauses and an empty rectangle is queued, so
 * the ad sees zero exposure. destroy sends one last empty rectangle before dropping the facade.
 */
package com.valvonex.sdk.ad.mraid;

import android.app.Activity;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MraidExposureTracker {
    /**
     * Rectangles received since the last timer tick. This list is also the monitor that guards
     * isPaused, lastUpdatedRect and the timer.
     */
    private List<Rect> rectList = new ArrayList<>();
    private boolean isPaused = false;
    private Timer exposureUpdateTimer = new Timer();
    /**
     * Starts as an all-zero rectangle, so an empty rectangle is never sent before some non-empty
     * one has been.
     */
    private Rect lastUpdatedRect = new Rect();
    private MraidFacade mraidFacade = null;
    private String requestId = null;
    private MraidEventListener mraidEventListener = null;

    public MraidExposureTracker(String requestId, MraidFacade mraidFacade) {
        this.requestId = requestId;
        this.mraidFacade = mraidFacade;

        mraidEventListener = new MraidEventListener() {
            @Override
            public void onActivityStackPush(Activity activity) {
                synchronized (rectList) {
                    isPaused = false;
                }
            }

            @Override
            public void onActivityStackPop(Activity activity) {
                synchronized (rectList) {
                    // Until the next push, visibility updates are ignored, and the queued empty
                    // rectangle makes the next tick report zero size.
                    isPaused = true;
                    rectList.clear();
                    rectList.add(new Rect());
                }
            }

            @Override
            public void onAdDismissedByAd() {
                MraidExposureTracker.this.destroy();
            }

            @Override
            public void onAdDismissedByApp() {
                MraidExposureTracker.this.destroy();
            }

            @Override
            public void onAdViewVisibilityUpdated(Rect rect) {
                // Updates that arrive while paused are dropped and never queued.
                if (!isPaused) {
                    synchronized (rectList) {
                        rectList.add(rect);
                    }
                }
            }
        };
        MraidEventManager.addListener(requestId, mraidEventListener);

        // The first run is after 200 ms and then every 200 ms, on the Timer's own thread, not the
        // main thread.
        exposureUpdateTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        updateAd();
                    }
                },
                200,
                200);
    }

    private void updateAd() {
        synchronized (rectList) {
            if (mraidFacade != null) {
                for (Rect rect : rectList) {
                    // Only changes are sent. For example, the batch A, A, B gives two calls, A and
                    // B, and B becomes the value the next batch is compared against.
                    if (!rect.equals(lastUpdatedRect)) {
                        mraidFacade.onExposureUpdated(rect.left, rect.top, rect.width(), rect.height());
                        lastUpdatedRect = rect;
                    }
                }
            }

            // Cleared even when the facade is null, so rectangles never pile up between ticks.
            rectList.clear();
        }
    }

    public void destroy() {
        synchronized (rectList) {
            if (exposureUpdateTimer != null) {
                exposureUpdateTimer.cancel();
                exposureUpdateTimer = null;
            }

            MraidEventManager.removeListener(requestId, mraidEventListener);
            mraidEventListener = null;
            rectList.clear();
            // The timer is already cancelled, so updateAd is called directly to flush this empty
            // rectangle as a final zero-exposure report. The facade is cleared only after that
            // call.
            rectList.add(new Rect());
            updateAd();
            mraidFacade = null;
        }
    }
}
