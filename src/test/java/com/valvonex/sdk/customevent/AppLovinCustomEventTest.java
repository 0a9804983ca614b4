/*
 * Checks AppLovinCustomEvent's banner and interstitial paths. Every listener call, with its
 * Reason, is recorded into one ordered list, and each test compares the whole list at its end. The
 * SDK init flags are static AtomicBooleans. They are cleared by reflection before each test and
 * set by hand to reach the init states in between. Callbacks posted to the main thread run only at
 * idleMainLooper() or in Wait.until, so where those calls sit decides the order the lists expect.
 */
package com.valvonex.sdk.customevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexBanner;
import com.valvonex.sdk.ValvonexBannerListener;
import com.valvonex.sdk.ValvonexSdk;
import com.valvonex.sdk.ValvonexSdkListener;
import com.valvonex.sdk.testing.Wait;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import adserver.AdServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class AppLovinCustomEventTest {
    /**
     * Custom event data with a non-empty adUnitId; the same JSON with an empty one is expected to
     * fail with INVALID_PARAM.
     */
    private static final String DATA = "{\"adUnitId\":\"u\"}";

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Every step of a test goes through this one instance, so its private adView carries over from
     * one load to the next.
     */
    private final AppLovinCustomEvent event = AppLovinCustomEvent.getInstance("");
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final CustomEventLoadListener load = rec(CustomEventLoadListener.class);
    private final CustomEventShowListener show = rec(CustomEventShowListener.class);

    @Before
    public void resetInitFlags() throws Exception {
        ((AtomicBoolean) field("sdkInitAttempted").get(null)).set(false);
        ((AtomicBoolean) field("sdkInitCompleted").get(null)).set(false);
    }

    @Test
    public void bannerLoadsThroughSdk() throws Exception {
        AdServer server = AdServer.start(new File("examples/inventory/inventory.json"));
        try {
            // Fully qualified because Robolectric's Config annotation is imported under the short
            // name.
            com.valvonex.sdk.util.Config.setAdServerUrl(server.getBaseUrl());
            ValvonexSdk.init(activity, 1001, rec(ValvonexSdkListener.class));
            Wait.until(() -> events.contains("onSdkInitialized"));
            ValvonexBanner banner = new ValvonexBanner(activity);
            banner.setAdListener(rec(ValvonexBannerListener.class));
            banner.setRequestToken("token");
            banner.loadAd(2003);
            Wait.until(() -> events.contains("onAdLoaded"));
            assertTrue(banner.getChildCount() == 1 && banner.getChildAt(0) instanceof MaxAdView);
            assertEquals("token", ((MaxAdView) banner.getChildAt(0)).getLocalExtraParameter("VALVONEX_REQUEST_TOKEN"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void bannerRules() throws Exception {
        FrameLayout container = new FrameLayout(activity);
        container.addView(new View(activity));
        // Show before any load is the first expected event. The container starts with one
        // unrelated view, which a successful show later replaces.
        event.showBannerAd(container, show);
        AppLovinCustomEvent.initSdk(activity, List.of());
        // The looper has not run since initSdk, so init is not complete and this load is expected
        // to fail with CUSTOM_EVENT_ERROR.
        loadBanner(320.0, 50.0);
        idleMainLooper();
        assertEquals(MaxAdFormat.MREC, loadBanner(300.0, 250.0));
        assertEquals(MaxAdFormat.BANNER, loadBanner(300.0, 50.0));
        // Sizes are rounded before the format is picked: 299.6 x 250.4 counts as 300 x 250, an
        // MREC.
        assertEquals(MaxAdFormat.MREC, loadBanner(299.6, 250.4));
        View adView = (View) field("adView").get(event);
        // At xhdpi the density is 2, so 299.6 dp gives 599.2 and 250.4 dp gives 500.8 pixels,
        // rounded to 599 and 501.
        assertEquals(List.of(599, 501), List.of(adView.getLayoutParams().width, adView.getLayoutParams().height));
        event.showBannerAd(container, show);
        idleMainLooper();
        assertEquals(1, container.getChildCount());
        assertSame(adView, container.getChildAt(0));
        // Two clicks, yet the expected list has one onAdClicked.
        adView.performClick();
        adView.performClick();
        MaxAdView.failNextLoad("no fill");
        loadBanner(320.0, 50.0);
        event.showBannerAd(container, show);
        idleMainLooper();
        event.destroy();
        idleMainLooper();
        assertEquals(0, container.getChildCount());
        // A second init does nothing.
        ((AtomicBoolean) field("sdkInitCompleted").get(null)).set(false);
        // Completed is false but attempted stays true, so initSdk is expected not to start again,
        // and the load below fails as one before init does.
        initSdk();
        loadBanner(320.0, 50.0);
        ((AtomicBoolean) field("sdkInitCompleted").get(null)).set(true);
        // One entry per step, in order: show before load, load before init, three sized loads,
        // show, one click for two, the steps after failNextLoad, and the load after the repeated
        // init.
        assertEquals(List.of("onAdFailedToShow:CUSTOM_EVENT_ERROR", "onAdFailedToLoad:CUSTOM_EVENT_ERROR",
                "onAdLoaded", "onAdLoaded", "onAdLoaded", "onAdShown", "onAdClicked",
                "onAdLoaded", "onAdFailedToShow:CUSTOM_EVENT_ERROR", "onAdFailedToLoad:CUSTOM_EVENT_ERROR"), events);
    }

    @Test
    public void interstitialRules() throws Exception {
        initSdk();
        // An Application rather than an Activity context is expected to fail with
        // CUSTOM_EVENT_ERROR.
        event.loadInterstitialAd(activity.getApplication(), load, DATA, Map.of(), "");
        // Empty adUnitId gives INVALID_PARAM.
        event.loadInterstitialAd(activity, load, "{\"adUnitId\":\"\"}", Map.of(), "");
        event.loadInterstitialAd(activity, load, DATA, Map.of(), "");
        // Shown before the looper runs, so onAdLoaded for the load above has not arrived yet and
        // this show fails; onAdLoaded is recorded only after the idle.
        event.showInterstitialAd(show);
        idleMainLooper();
        event.showInterstitialAd(show);
        ShadowDialog.getLatestDialog().dismiss();
        idleMainLooper();
        MaxInterstitialAd.failNextLoad("no fill");
        event.loadInterstitialAd(activity, load, DATA, Map.of(), "");
        idleMainLooper();
        assertEquals(List.of("onAdFailedToLoad:CUSTOM_EVENT_ERROR", "onAdFailedToLoad:INVALID_PARAM",
                "onAdFailedToShow:CUSTOM_EVENT_ERROR", "onAdLoaded", "onAdShown", "onAdDismissed",
                "onAdFailedToLoad:CUSTOM_EVENT_ERROR"), events);
    }

    /**
     * Sends the size as Double local extras and returns the format of the current ad view, or null
     * when none has been created.
     */
    private MaxAdFormat loadBanner(double width, double height) throws Exception {
        event.loadBannerAd(activity, load, DATA, Map.of("valvonexAdWidth", width, "valvonexAdHeight", height), "");
        MaxAdView adView = (MaxAdView) field("adView").get(event);
        return (adView == null) ? null : adView.getAdFormat();
    }

    private void initSdk() {
        AppLovinCustomEvent.initSdk(activity, List.of());
        idleMainLooper();
    }

    /** Records each call as "method" or "method:REASON". */
    private <T> T rec(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
            Object last = (args == null) ? null : args[args.length - 1];
            events.add(m.getName() + (last instanceof Reason ? ":" + last : ""));
            return null;
        }));
    }

    private static Field field(String name) throws Exception {
        Field field = AppLovinCustomEvent.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
