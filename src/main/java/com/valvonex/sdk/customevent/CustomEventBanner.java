/*
 * A banner custom event, used in two separate calls: a load that reports through its load
 * listener, then a show into a given container that reports through its own show listener.
 */
package com.valvonex.sdk.customevent;

import android.content.Context;
import android.view.ViewGroup;

import java.util.Map;

public interface CustomEventBanner extends CustomEvent {
    void loadBannerAd(Context context, CustomEventLoadListener customEventLoadListener, String data,
                      Map<String, Object> localExtras, String requestToken);

    void showBannerAd(ViewGroup bannerView, CustomEventShowListener customEventShowListener);
}
