/*
 * Used as a Robolectric shadow, for example by OmFacadeTest, and extended by RhinoShadowWebView.
 */
package com.valvonex.sdk.testing;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Lets a renderer's own WebView finish its page: each loadDataWithBaseURL() calls the client's
 * page-load callbacks, onPageFinished included.
 */
@Implements(WebView.class)
public class PageLoadingShadowWebView extends ShadowWebView {
    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
                                       String historyUrl) {
        // Callbacks run before super records the data, so a client's onPageFinished happens inside
        // the load call itself.
        performSuccessfulPageLoadClientCallbacks();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }
}
