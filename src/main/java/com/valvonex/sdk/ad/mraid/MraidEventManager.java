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
    private static final Map<String, List<MraidEventListener>> listenerMap = new HashMap<>();

    public static void addListener(String requestId, MraidEventListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (listenerMap) {
            List<MraidEventListener> listeners = listenerMap.get(requestId);
            if (listeners == null) {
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
                listeners.remove(listener);
                if (listeners.isEmpty()) {
                    listenerMap.remove(requestId);
                }
            }
        }
    }

    public static void fireAdDismissedByAdEvent(String requestId) {
        fire(requestId, listener -> listener.onAdDismissedByAd());
    }

    public static void fireHelperActivityFinishedEvent(String requestId) {
        fire(requestId, listener -> listener.onHelperActivityFinished());
    }

    public static void fireAdViewVisibilityUpdatedEvent(String requestId, Rect rect) {
        fire(requestId, listener -> listener.onAdViewVisibilityUpdated(rect));
    }

    public static void fireExpandedAdCollapsedByAdEvent(String requestId) {
        fire(requestId, listener -> listener.onExpandedAdCollapsedByAd());
    }

    public static void fireShouldPauseBannerRefreshEvent(String requestId) {
        fire(requestId, listener -> listener.onShouldPauseBannerRefresh());
    }

    public static void fireShouldResumeBannerRefreshEvent(String requestId) {
        fire(requestId, listener -> listener.onShouldResumeBannerRefresh());
    }

    public static void fireOrientationRulesChangedEvent(String requestId, boolean allowOrientationChange,
                                                        String forceOrientation) {
        fire(requestId, listener -> listener.onOrientationRulesChanged(allowOrientationChange, forceOrientation));
    }

    private interface Event {
        void fire(MraidEventListener listener);
    }

    private static void fire(String requestId, Event event) {
        List<MraidEventListener> listeners;
        synchronized (listenerMap) {
            listeners = listenerMap.get(requestId);
        }
        for (MraidEventListener listener : (listeners == null) ? new ArrayList<MraidEventListener>() : listeners) {
            event.fire(listener);
        }
    }
}
