/*
 * The single callback through which a renderer reports each AdRendererEvent.
 */
package com.valvonex.sdk.ad;

public interface AdRendererListener {
    void onEvent(AdRendererEvent event);
}
