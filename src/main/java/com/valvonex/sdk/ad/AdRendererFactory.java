/*
 * Chooses a renderer by zone type. DISPLAY zones get an MraidAdRenderer and VIDEO zones get a
 * WebViewVastAdRenderer, and both receive the same arguments: size in width and height, the
 * creative, the OmFacade settings, the listener and the custom JS passback timeout. Any other zone
 * type returns null, so a caller gets no renderer for it.
 */
package com.valvonex.sdk.ad;

import android.content.Context;

import com.valvonex.sdk.ad.mraid.MraidAdRenderer;

/**
 * Makes the renderer for a zone type: MRAID for display zones, VAST for video zones.
 */
public class AdRendererFactory {
    public static AdRenderer getAdRenderer(Context context,
                                           String requestId,
                                           ZoneType zoneType,
                                           AdType adType,
                                           String creative,
                                           float width,
                                           float height,
                                           boolean isOmEnabled,
                                           String omPartnerName,
                                           String omSdkUrl,
                                           AdRendererListener adRendererListener,
                                           long customJsPassbackTimeout) {
        switch (zoneType) {
            case DISPLAY:
                return new MraidAdRenderer(context, requestId, width, height, adType, creative, isOmEnabled,
                        omPartnerName, omSdkUrl, adRendererListener, customJsPassbackTimeout);
            case VIDEO:
                return new WebViewVastAdRenderer(context, requestId, width, height, adType, creative, isOmEnabled,
                        omPartnerName, omSdkUrl, adRendererListener, customJsPassbackTimeout);
            default:
                return null;
        }
    }
}
