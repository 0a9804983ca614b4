/*
 * Robolectric end-to-end tests of the ad engine. Banners and interstitials load zones from a local
 * AdServer serving either the examples inventory or the test inventory, and the tests check
 * listener events, tracking pings and the custom event life cycle. Every test must call serve
 * first, because serve creates the server that tearDown stops and points Config at it. Listener
 * callbacks append short strings to one shared events list, and Wait.until polls that list because
 * loads finish asynchronously.
 */
package com.valvonex.sdk.ad;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexBanner;
import com.valvonex.sdk.ValvonexBannerListener;
import com.valvonex.sdk.ValvonexInterstitial;
import com.valvonex.sdk.ValvonexInterstitialListener;
import com.valvonex.sdk.customevent.AppLovinCustomEvent;
import com.valvonex.sdk.customevent.CustomEventReservationManager;
import com.valvonex.sdk.testing.TestCustomEvent;
import com.valvonex.sdk.testing.Wait;
import com.valvonex.sdk.util.Config;

import adserver.AdServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdEngineTest {
    /**
     * Two inventories: the example one, with zones 2004 and 2005, and the test one, whose zones 1,
     * 2 and 3 hold the no-fill, reservation and timeout cases.
     */
    private static final String EXAMPLES = "examples/inventory/inventory.json";
    private static final String TESTS = "src/test/resources/inventory/inventory.json";

    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private AdServer server;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestCustomEvent.instances.clear();
        // Initialises the AppLovin custom event with an empty list, then drains the main looper so
        // any work it posted finishes before a test loads ads.
        AppLovinCustomEvent.initSdk(activity, List.of());
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void serve(String inventory) throws Exception {
        server = AdServer.start(new File(inventory));
        Config.setAdServerUrl(server.getBaseUrl());
    }

    /**
     * Only load success and failure are recorded; the other banner callbacks are ignored. Loading
     * starts immediately, so callers wait on events.
     */
    private ValvonexBanner loadBanner(int zoneId) {
        ValvonexBanner banner = new ValvonexBanner(activity);
        banner.setAdListener(new ValvonexBannerListener() {
            @Override
            public void onAdLoaded(ValvonexBanner valvonexBanner) {
                events.add("loaded");
            }

            @Override
            public void onAdFailed(ValvonexBanner valvonexBanner, Reason reason) {
                events.add("failed " + reason);
            }

            @Override
            public void onAdClicked(ValvonexBanner valvonexBanner) {
            }

            @Override
            public void onAdExpanded(ValvonexBanner valvonexBanner) {
            }

            @Override
            public void onAdCollapsed(ValvonexBanner valvonexBanner) {
            }

            @Override
            public void onAdVideoStarted(ValvonexBanner valvonexBanner) {
            }

            @Override
            public void onAdVideoCompleted(ValvonexBanner valvonexBanner) {
            }
        });
        banner.loadAd(zoneId);
        return banner;
    }

    /**
     * Records every interstitial callback. Several interstitials in one test write to the same
     * list, so their relative order is kept.
     */
    private ValvonexInterstitial interstitial() {
        ValvonexInterstitial interstitial = new ValvonexInterstitial(activity);
        interstitial.setAdListener(new ValvonexInterstitialListener() {
            @Override
            public void onAdLoaded(ValvonexInterstitial valvonexInterstitial) {
                events.add("loaded");
            }

            @Override
            public void onAdFailedToLoad(ValvonexInterstitial valvonexInterstitial, Reason reason) {
                events.add("failed " + reason);
            }

            @Override
            public void onAdShown(ValvonexInterstitial valvonexInterstitial) {
                events.add("shown");
            }

            @Override
            public void onAdFailedToShow(ValvonexInterstitial valvonexInterstitial, Reason reason) {
                events.add("failed to show " + reason);
            }

            @Override
            public void onAdClicked(ValvonexInterstitial valvonexInterstitial) {
                events.add("clicked");
            }

            @Override
            public void onAdDismissed(ValvonexInterstitial valvonexInterstitial) {
                events.add("dismissed");
            }
        });
        return interstitial;
    }

    @Test
    public void bannerShowsSecondEntryAfterFirstFailsAndPingsTracking() throws Exception {
        serve(EXAMPLES);
        // In zone 2005 the first entry fails and the second fills, leaving one attached child
        // view. Tracking should show the first entry only requested and the second requested,
        // received and used. Pings can arrive in any order, so after waiting for four they are
        // compared as a set.
        ValvonexBanner banner = loadBanner(2005);
        Wait.until(() -> !events.isEmpty());
        assertEquals(List.of("loaded"), events);
        assertEquals(1, banner.getChildCount());
        Wait.until(() -> server.getTrackingHits().size() >= 4);
        assertEquals(Set.of("/track/2005/first/requested", "/track/2005/second/requested",
                "/track/2005/second/received", "/track/2005/second/used"), new HashSet<>(server.getTrackingHits()));
    }

    @Test
    public void noEntryLoadsGivesOnAdFailed() throws Exception {
        serve(TESTS);
        // No entry of zone 1 in the test inventory loads, which the banner reports as a single
        // NO_FILL.
        loadBanner(1);
        Wait.until(() -> !events.isEmpty());
        assertEquals(List.of("failed NO_FILL"), events);
    }

    @Test
    public void customEventStaysReservedWhileInUseAndDestroyFreesIt() throws Exception {
        serve(TESTS);
        ValvonexBanner first = loadBanner(2);
        Wait.until(() -> !events.isEmpty());
        // The custom event that served the first banner stays reserved, so a second load of zone 2
        // cannot use it and fails with NO_FILL. Destroying the first banner both releases the
        // reservation and destroys the custom event.
        TestCustomEvent customEvent = TestCustomEvent.instances.get("load");
        assertTrue(CustomEventReservationManager.isReserved(customEvent));
        loadBanner(2);
        Wait.until(() -> events.size() == 2);
        assertEquals(List.of("loaded", "failed NO_FILL"), events);
        first.destroy();
        assertFalse(CustomEventReservationManager.isReserved(customEvent));
        assertTrue(customEvent.isDestroyed);
    }

    @Test
    public void timedOutLoadMovesOn() throws Exception {
        serve(TESTS);
        // Zone 3 begins with a custom event that never answers. Nothing is reported until 1000 ms
        // of main-looper time pass; then the engine destroys it and the next entry loads.
        loadBanner(3);
        Wait.until(() -> TestCustomEvent.instances.containsKey("silent"));
        assertTrue(events.isEmpty());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(List.of("loaded"), events);
        assertTrue(TestCustomEvent.instances.get("silent").isDestroyed);
    }

    @Test
    public void interstitialLoadsShowsIsClickedAndDismissedAndShowBeforeLoadFails() throws Exception {
        serve(EXAMPLES);
        // Showing an interstitial that was never loaded reports failed to show NO_FILL into the
        // shared list, which is why that entry comes first.
        interstitial().showAd();
        ValvonexInterstitial interstitial = interstitial();
        interstitial.loadAd(2004);
        Wait.until(() -> events.contains("loaded"));
        interstitial.showAd();
        // Per the expected events, the first child of the dialog's layout produces the click and
        // the second dismisses the ad.
        ViewGroup layout = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.content)).getChildAt(0);
        layout.getChildAt(0).performClick();
        layout.getChildAt(1).performClick();
        Wait.until(() -> events.contains("dismissed"));
        assertEquals(List.of("failed to show NO_FILL", "loaded", "shown", "clicked", "dismissed"), events);
    }
}
