/*
 * Checks AppLovinValvonexCustomEvent, the MAX mediation adapter, against a local AdServer. It
 * covers invalid ids, a full banner and interstitial load and show, a zone with nothing to serve,
 * and how concurrent callers wait for SDK init. Listener calls are kept as method names in calls,
 * and arg keeps the first argument of the latest call that had any. The init state is three
 * private statics (lock, initAttempted, initResult). setInitState resets them before and after
 * each test, as a static result would otherwise leak into the next one.
 */
package com.valvonex.sdk.customevent;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Bundle;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.valvonex.sdk.ValvonexBanner;
import com.valvonex.sdk.testing.Wait;
import com.valvonex.sdk.util.Config;

import adserver.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppLovinValvonexCustomEventTest {
    private final List<String> calls = new ArrayList<>();
    private Object arg;
    private AdServer server;
    private Activity activity;
    private final AppLovinValvonexCustomEvent adapter = new AppLovinValvonexCustomEvent(null);
    private final MaxAdViewAdapterListener banner = record(MaxAdViewAdapterListener.class);
    private final MaxInterstitialAdapterListener full = record(MaxInterstitialAdapterListener.class);

    @Before
    public void setUp() throws Exception {
        setInitState(false, null);
        server = AdServer.start(new File("examples/inventory/inventory.json"));
        Config.setAdServerUrl(server.getBaseUrl());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        adapter.onDestroy();
        server.stop();
        setInitState(false, null);
    }

    @Test
    public void initializeBadIdsAndShowBeforeLoad() {
        // initialize reports DOES_NOT_APPLY even with null parameters.
        adapter.initialize(null, activity, (status, message) -> calls.add(status.name()));
        adapter.loadAdViewAd(params(null, "2003"), MaxAdFormat.BANNER, activity, banner);
        // Checked without waiting: a missing app_id fails before loadAdViewAd returns.
        assertSame(MaxAdapterError.INVALID_CONFIGURATION, arg);
        // A valid app_id with the placement id "zone" also fails with INVALID_CONFIGURATION.
        adapter.loadInterstitialAd(params("1001", "zone"), activity, full);
        assertEquals(List.of("DOES_NOT_APPLY", "onAdViewAdLoadFailed", "onInterstitialAdLoadFailed"), calls);
        assertSame(MaxAdapterError.INVALID_CONFIGURATION, arg);
        // Show with nothing loaded reports NO_FILL.
        adapter.showInterstitialAd(null, activity, full);
        assertEquals("onInterstitialAdDisplayFailed", calls.get(3));
        assertSame(MaxAdapterError.NO_FILL, arg);
    }

    @Test
    public void loadsAndShowsWithOneSdkInitFailureIsNoFill() throws Exception {
        adapter.loadAdViewAd(params("1001", "2003"), MaxAdFormat.BANNER, activity, banner);
        Wait.until(() -> calls.size() >= 2);
        // arg is still the banner from onAdViewAdLoaded, as onAdViewAdDisplayed passes no
        // arguments; the banner holds one rendered child.
        assertEquals(1, ((ValvonexBanner) arg).getChildCount());
        adapter.loadInterstitialAd(params("1001", "2004"), activity, full);
        Wait.until(() -> calls.size() >= 3);
        adapter.showInterstitialAd(params("1001", "2004"), activity, full);
        ShadowDialog.getLatestDialog().dismiss();
        Wait.until(() -> calls.size() >= 5);
        assertEquals(List.of("onAdViewAdLoaded", "onAdViewAdDisplayed", "onInterstitialAdLoaded",
                "onInterstitialAdDisplayed", "onInterstitialAdHidden"), calls);
        // The expected NO_FILL for zone 9999 follows from an empty answer: the server sends [] for
        // any zone missing from its inventory.
        adapter.loadAdViewAd(params("1001", "9999"), MaxAdFormat.BANNER, activity, banner);
        Wait.until(() -> calls.size() >= 6);
        assertSame(MaxAdapterError.NO_FILL, arg);
        // Three loads but one SDK init: the log shows init() called only once.
        assertEquals(1, ShadowLog.getLogsForTag("ValvonexSdk").stream()
                .filter(log -> log.msg.startsWith("init() called")).count());
    }

    @Test
    public void secondCallerWaitsForResultOrTimeout() throws Exception {
        // Attempted with no result yet means init is in progress, so a second caller must block.
        setInitState(true, null);
        Thread waiter = startCaller();
        Thread.sleep(300);
        assertTrue(waiter.isAlive());
        // Setting a result with notifyAll wakes the waiter well within the 1 s join.
        setInitState(true, true);
        waiter.join(1000);
        assertFalse(waiter.isAlive());

        // Still no result: the caller gives up only after Config.getInitSdkTimeout(), which the
        // elapsed-time check allows to come up to 50 ms short.
        setInitState(true, null);
        long start = System.currentTimeMillis();
        Thread late = startCaller();
        late.join(Config.getInitSdkTimeout() + 2000);
        assertFalse(late.isAlive());
        assertTrue(System.currentTimeMillis() - start >= Config.getInitSdkTimeout() - 50);
    }

    private Thread startCaller() {
        // Runs on its own thread because initSdkIfNeeded blocks while init is pending.
        Thread thread = new Thread(() -> adapter.initSdkIfNeeded(activity, 1001));
        thread.start();
        return thread;
    }

    private static MaxAdapterResponseParameters params(String appId, String placementId) {
        Bundle server = new Bundle();
        // A null appId leaves app_id null, which the adapter is expected to treat as a bad id.
        server.putString("app_id", appId);
        return new MaxAdapterResponseParameters(server, placementId, Map.of("VALVONEX_REQUEST_TOKEN", "token"));
    }

    // Records the calls and the last argument.
    private <T> T record(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            calls.add(method.getName());
            arg = args == null ? arg : args[0];
            return null;
        }));
    }

    private static Field field(String name) throws Exception {
        Field field = AppLovinValvonexCustomEvent.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    // Sets the init state as the SDK callback does, waking the waiters.
    private static void setInitState(boolean attempted, Boolean result) throws Exception {
        // lock is static, hence get(null). Both fields change inside one synchronized block, so a
        // waiter never sees one without the other.
        Object lock = field("lock").get(null);
        synchronized (lock) {
            field("initAttempted").set(null, attempted);
            field("initResult").set(null, result);
            lock.notifyAll();
        }
    }
}
