/*
 * Base class for per-request MRAID callbacks: a subclass overrides only the events it cares about
 * and is registered with MraidEventManager.addListener under a request id.
 */
package com.valvonex.sdk.ad.mraid;

import android.app.Activity;
import android.graphics.Rect;

/**
 * Receives the MRAID events of one request id. Each method does nothing until overridden.
 */
public abstract class MraidEventListener {
    public void onAdDismissedByApp() {
    }

    public void onAdDismissedByAd() {
    }

    public void onActivityStackPush(Activity activity) {
    }

    public void onActivityStackPop(Activity activity) {
    }

    public void onHelperActivityFinished() {
    }

    public void onAdViewVisibilityUpdated(Rect rect) {
    }

    public void onExpandedAdCollapsedByAd() {
    }

    public void onShouldPauseBannerRefresh() {
    }

    public void onShouldResumeBannerRefresh() {
    }

    /**
     * Both values arrive exactly as passed to MraidEventManager.fireOrientationRulesChangedEvent;
     * nothing here checks or maps forceOrientation.
     */
    public void onOrientationRulesChanged(boolean allowOrientationChange, String forceOrientation) {
    }
}
