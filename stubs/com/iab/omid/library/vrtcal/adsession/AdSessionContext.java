// Stand-in for the OM SDK type AdSessionContext: the HTML ad environment of a session.
package com.iab.omid.library.vrtcal.adsession;

import android.webkit.WebView;

public final class AdSessionContext {
    private AdSessionContext() {
    }

    public static AdSessionContext createHtmlAdSessionContext(Partner partner, WebView webView,
                                                              String contentUrl, String customReferenceData) {
        // The partner, contentUrl and customReferenceData are only passed on to verification scripts.
        if (webView == null) {
            throw new IllegalArgumentException("WebView cannot be null");
        }

        return new AdSessionContext();
    }
}
