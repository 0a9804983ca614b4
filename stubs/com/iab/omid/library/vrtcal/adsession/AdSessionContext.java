// Stand-in for the OM SDK type AdSessionContext: the HTML ad environment of a session.
package com.iab.omid.library.vrtcal.adsession;

import android.webkit.WebView;

public final class AdSessionContext {
    private final Partner partner;
    private final WebView webView;

    private AdSessionContext(Partner partner, WebView webView) {
        this.partner = partner;
        this.webView = webView;
    }

    public static AdSessionContext createHtmlAdSessionContext(Partner partner, WebView webView,
                                                              String contentUrl, String customReferenceData) {
        // contentUrl and customReferenceData are only passed on to verification scripts.
        if (webView == null) {
            throw new IllegalArgumentException("WebView cannot be null");
        }

        return new AdSessionContext(partner, webView);
    }

    public Partner getPartner() {
        return partner;
    }

    public WebView getWebView() {
        return webView;
    }
}
