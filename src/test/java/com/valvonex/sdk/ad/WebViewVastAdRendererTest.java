/*
 * Robolectric tests of WebViewVastAdRenderer, using a shadow WebView that completes page loads. A
 * renderer is built from a VAST creative, loaded and started. The test then reads the HTML handed
 * to the WebView and calls the JavaScript bridge as the page's player would. Finally it checks the
 * renderer events and the tracking paths the local AdServer received. The creative comes from zone
 * 2002 of the example inventory with its server placeholder filled in, so media and tracker URLs
 * point at this server.
 */
package com.valvonex.sdk.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.testing.PageLoadingShadowWebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageLoadingShadowWebView.class)
public class WebViewVastAdRendererTest {
    private static final File INVENTORY = new File("examples/inventory/inventory.json");

    private final List<AdRendererEvent> events = new ArrayList<>();
    private AdServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = AdServer.start(INVENTORY);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void playsZoneCreativeAndPingsItsTrackers() throws Exception {
        WebViewVastAdRenderer renderer = load(zoneCreative());
        WebView webView = start(renderer);
        // The generated page must embed the creative's video and end card URLs as src attributes.
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("src=\"" + server.getBaseUrl() + "/files/video.mp4\""));
        assertTrue(page.contains("src=\"" + server.getBaseUrl() + "/files/endcard.png\""));

        WebViewVastAdRenderer.VastJsBridge bridge = bridge(webView);
        // Quartile callbacks add no renderer events but do send their trackers. The click opens
        // the landing page as a new activity.
        bridge.onVideoStarted(10f, 1f);
        bridge.onVideoFirstQuartile();
        bridge.onVideoMidpoint();
        bridge.onVideoThirdQuartile();
        bridge.onVideoCompleted();
        bridge.onVideoClicked();

        assertEquals("[LOADED, RENDERED, VIDEO_STARTED, VIDEO_COMPLETED, CLICKED]", types());
        assertEquals(server.getBaseUrl() + "/files/landing.html",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // Seven distinct pings in sorted order: impression, start, the three quartiles, complete
        // and click.
        assertEquals("[/track/2002/click, /track/2002/complete, /track/2002/firstQuartile, /track/2002/impression, "
                + "/track/2002/midpoint, /track/2002/start, /track/2002/thirdQuartile]", hits(7));
        renderer.destroyRenderer();
    }

    @Test
    public void failsWithoutMediaFile() {
        // One document has an impression but no media file, and the other is not VAST at all. Both
        // must fail at load, each with INVALID_AD_CONTENT.
        load("<VAST version=\"3.0\"><Ad><InLine><Impression>" + server.getBaseUrl()
                + "/track/x</Impression></InLine></Ad></VAST>");
        load("not a VAST document");
        assertEquals("[FAILED_TO_LOAD, FAILED_TO_LOAD]", types());
        for (AdRendererEvent event : events) {
            assertEquals(Reason.INVALID_AD_CONTENT, event.getReason());
        }
    }

    @Test
    public void sendsEachQuartileTrackerOnce() throws Exception {
        WebViewVastAdRenderer.VastJsBridge bridge = bridge(start(load(zoneCreative())));
        // Every quartile is reported twice. hits waits for four pings and then a little longer, so
        // a repeated ping would show as an extra entry.
        for (int i = 0; i < 2; i++) {
            bridge.onVideoFirstQuartile();
            bridge.onVideoMidpoint();
            bridge.onVideoThirdQuartile();
        }
        assertEquals("[/track/2002/firstQuartile, /track/2002/impression, /track/2002/midpoint, "
                + "/track/2002/thirdQuartile]", hits(4));
    }

    private WebViewVastAdRenderer load(String creative) {
        // events::add collects every renderer event in order, for types and the reason checks.
        WebViewVastAdRenderer renderer = new WebViewVastAdRenderer(activity, "vast-test", 320, 250, AdType.BANNER,
                creative, false, "", "", events::add, 0);
        renderer.load();
        return renderer;
    }

    /**
     * Starts the renderer and lets its page load (the shadow WebView then calls onPageFinished).
     */
    private static WebView start(WebViewVastAdRenderer renderer) {
        renderer.start();
        ShadowLooper.idleMainLooper();
        return (WebView) ((ViewGroup) renderer.getView()).getChildAt(0);
    }

    private static WebViewVastAdRenderer.VastJsBridge bridge(WebView webView) {
        // Fetches the object registered under the page's bridge name, so tests call it directly as
        // the page's script would.
        return (WebViewVastAdRenderer.VastJsBridge) shadowOf(webView).getJavascriptInterface("ValvonexVastJsBridge");
    }

    private String zoneCreative() throws Exception {
        String text = new String(Files.readAllBytes(INVENTORY.toPath()), StandardCharsets.UTF_8);
        // The placeholder is replaced before parsing; the creative is then taken from the first
        // entry of zone 2002.
        return new JSONObject(text.replace("${server}", server.getBaseUrl())).getJSONObject("zones")
                .getJSONArray("2002").getJSONObject(0).getJSONObject("data").getString("creative");
    }

    private String types() {
        List<AdRendererEvent.Type> types = new ArrayList<>();
        for (AdRendererEvent event : events) {
            types.add(event.getType());
        }
        return types.toString();
    }

    /**
     * The sorted tracking hits once there are at least count of them (pings go out on background
     * threads), after a short wait for any extra one.
     */
    private String hits(int count) throws InterruptedException {
        // Up to 50 polls at 100 ms each, five seconds in all, then a fixed 300 ms for late pings.
        // Sorting removes the order the background threads produced.
        for (int i = 0; i < 50 && server.getTrackingHits().size() < count; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(300);
        List<String> hits = server.getTrackingHits();
        Collections.sort(hits);
        return hits.toString();
    }
}
