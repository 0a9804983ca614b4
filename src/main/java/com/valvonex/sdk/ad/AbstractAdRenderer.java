/*
 * Subclasses report events through onEvent; after destroy they are dropped, even when raised on
 * another thread.
 */
package com.valvonex.sdk.ad;

/**
 * Hands a renderer's events to its listener until destroy().
 */
public abstract class AbstractAdRenderer {
    private volatile AdRendererListener adRendererListener;

    protected AbstractAdRenderer(AdRendererListener adRendererListener) {
        this.adRendererListener = adRendererListener;
    }

    protected void onEvent(AdRendererEvent event) {
        // Copied to a local, so the null check and the call use the same listener even if destroy
        // runs in between.
        AdRendererListener listener = adRendererListener;
        if (listener != null) {
            listener.onEvent(event);
        }
    }

    protected void destroy() {
        adRendererListener = null;
    }
}
