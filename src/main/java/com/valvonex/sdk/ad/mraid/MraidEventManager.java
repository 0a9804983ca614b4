/*
 * A process-wide registry of MRAID listeners keyed by request id, with one fire method per event
 * that calls every listener of that id in the order they were added. Adding and removing happen
 * under a lock on the map. Each fire method takes the id's list under that lock and then walks it
 * without the lock, so a listener may add or remove listeners while it is being called. An id with
 * no listeners fires nothing.
 */
package com.valvonex.sdk.ad.mraid;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands MRAID events to the listeners registered for a request id.
 */
public class MraidEventManager {
    /**
     * Static, so entries live until removeListener takes them out, independent of any one ad or
     * view.
     */
    private static final Map<String, List<MraidEventListener>> listenerMap = new HashMap<>();

    public static void addListener(String requestId, MraidEventListener listener) {
        // A null listener is ignored, so the fire methods never have to check for null.
        if (listener == null) {
            return;
        }
        synchronized (listenerMap) {
            List<MraidEventListener> listeners = listenerMap.get(requestId);
            if (listeners == null) {
                // Copy-on-write lets a fire method iterate a snapshot while others change the
                // list. Adding the same listener twice stores it twice, and it is then called
                // twice for each event.
                listeners = new CopyOnWriteArrayList<>();
                listenerMap.put(requestId, listeners);
            }
            listeners.add(listener);
        }
    }

    public static void removeListener(String requestId, MraidEventListener listener) {
        synchronized (listenerMap) {
            List<MraidEventListener> listeners = listenerMap.get(requestId);
            if (listeners != null) {
                // remove takes out only the first equal entry, so a listener added twice needs two
                // removals before it stops being called.
                listeners.remove(listener);
                // Dropping the empty list keeps ids with no listeners from staying in the map.
                if (listeners.isEmpty()) {
                    listenerMap.remove(requestId);
                }
            }
        }
    }

    public static void fireAdDismissedByAdEvent(String requestId) {
        // The iterator is a snapshot taken when the loop starts: a listener removed during this
        // loop is still called for this event, and one added during it is not.
        for (MraidEventListener listener : listeners(requestId)) {
            listener.onAdDismissedByAd();
        }
    }

    public static void fireHelperActivityFinishedEvent(String requestId) {
        for (MraidEventListener listener : listeners(requestId)) {
            listener.onHelperActivityFinished();
        }
    }

    public static void fireAdViewVisibilityUpdatedEvent(String requestId, Rect rect) {
        for (MraidEventListener listener : listeners(requestId)) {
            listener.onAdViewVisibilityUpdated(rect);
        }
    }

    public static void fireExpandedAdCollapsedByAdEvent(String requestId) {
        for (MraidEventListener listener : listeners(requestId)) {
            listener.onExpandedAdCollapsedByAd();
        }
    }

    public static void fireShouldPauseBannerRefreshEvent(String requestId) {
        for (MraidEventListener listener : listeners(requestId)) {
            listener.onShouldPauseBannerRefresh();
        }
    }

    public static void fireShouldResumeBannerRefreshEvent(String requestId) {
        for (MraidEventListener listener : listeners(requestId)) {
            listener.onShouldResumeBannerRefresh();
        }
    }

    public static void fireOrientationRulesChangedEvent(String requestId, boolean allowOrientationChange,
                                                        String forceOrientation) {
        for (MraidEventListener listener : listeners(requestId)) {
            listener.onOrientationRulesChanged(allowOrientationChange, forceOrientation);
        }
    }

    /**
     * The listeners of requestId; the list is copy-on-write, so it is walked outside the lock.
     */
    private static List<MraidEventListener> listeners(String requestId) {
        synchronized (listenerMap) {
            List<MraidEventListener> listeners = listenerMap.get(requestId);
            // A fresh empty list for an unknown id lets the fire methods loop zero times without a
            // null check.
            return (listeners == null) ? new ArrayList<MraidEventListener>() : listeners;
        }
    }
}
