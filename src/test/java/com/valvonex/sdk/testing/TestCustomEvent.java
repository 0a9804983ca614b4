/*
 * All state is static apart from isDestroyed, so it carries over between loads and between tests
 * in the same JVM.
 */
package com.valvonex.sdk.testing;

import android.content.Context;
import android.view.ViewGroup;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.customevent.CustomEventBanner;
import com.valvonex.sdk.customevent.CustomEventLoadListener;
import com.valvonex.sdk.customevent.CustomEventShowListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A banner custom event for tests, one instance per data: "load" loads and shows, "fail" fails,
 * anything else never answers. Records its
 * instances, their destroy and the tokens given to initSdk.
 */
public class TestCustomEvent implements CustomEventBanner {
    public static final Map<String, TestCustomEvent> instances = new HashMap<>();
    /**
     * volatile so a test thread sees tokens set from another thread; null until initSdk is first
     * called.
     */
    public static volatile List<String> initTokens = null;
    public boolean isDestroyed = false;

    /**
     * The same data string always gives the same instance, so a test can look up the one the SDK
     * used.
     */
    public static synchronized TestCustomEvent getInstance(String data) {
        return instances.computeIfAbsent(data, key -> new TestCustomEvent());
    }

    public static void initSdk(Context context, List<String> tokens) {
        initTokens = tokens;
    }

    @Override
    public void loadBannerAd(Context context, CustomEventLoadListener customEventLoadListener, String data,
                             Map<String, Object> localExtras, String requestToken) {
        // data must not be null, as equals is called on it.
        if (data.equals("load")) {
            customEventLoadListener.onAdLoaded();
        } else if (data.equals("fail")) {
            customEventLoadListener.onAdFailedToLoad(Reason.NO_FILL);
        }
    }

    @Override
    public void showBannerAd(ViewGroup bannerView, CustomEventShowListener customEventShowListener) {
        // Reports shown whatever the load outcome was, even with no load at all.
        customEventShowListener.onAdShown();
    }

    @Override
    public void destroy() {
        isDestroyed = true;
    }
}
