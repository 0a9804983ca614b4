/*
 * Builds the WebView that ads render in: JavaScript and DOM storage are on, media may autoplay
 * without a user gesture, and the background is transparent so the container shows through.
 */
package com.valvonex.sdk.ad;

import android.content.Context;
import android.graphics.Color;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The WebView that ads render in.
 */
public class DefaultWebView {
    public static WebView create(Context context) {
        WebView webView = new WebView(context);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        webView.setBackgroundColor(Color.TRANSPARENT);
        return webView;
    }
}
