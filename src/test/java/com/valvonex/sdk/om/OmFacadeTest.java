/*
 * Checks OmFacade, the Open Measurement layer: a registry of facades keyed by request id, each
 * holding an ad session and event objects for one ad. The tests follow a display banner from SDK
 * init to destroy and feed video events through a VAST renderer's JS bridge. They also check how
 * the OM SDK script is downloaded, injected into the page and cached by URL, and that nothing
 * happens while OM is inactive. Omid's active flag, OmFacade's omActive and the script cache are
 * statics, so tests set them by reflection; PageLoadingShadowWebView makes loaded pages finish.
 */
package com.valvonex.sdk.om;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.iab.omid.library.vrtcal.Omid;
import com.iab.omid.library.vrtcal.adsession.AdSession;
import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexBanner;
import com.valvonex.sdk.ValvonexSdk;
import com.valvonex.sdk.ValvonexSdkListener;
import com.valvonex.sdk.ad.AdEngine;
import com.valvonex.sdk.ad.AdType;
import com.valvonex.sdk.ad.WebViewVastAdRenderer;
import com.valvonex.sdk.ad.mraid.MraidAdRenderer;
import com.valvonex.sdk.ad.mraid.MraidFacade;
import com.valvonex.sdk.model.RequestToken;
import com.valvonex.sdk.testing.PageLoadingShadowWebView;
import com.valvonex.sdk.testing.Wait;
import com.valvonex.sdk.util.Config;

import adserver.AdServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = PageLoadingShadowWebView.class)
public class OmFacadeTest {
    /**
     * The head tag is needed: injection puts the script right after <head>.
     */
    private static final String PAGE = "<html><head></head></html>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AdServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void displayBannerMeasuredFromInitToDestroy() throws Exception {
        server = AdServer.start(new File("examples/inventory/inventory.json"));
        Config.setAdServerUrl(server.getBaseUrl());
        // OM starts off, so the isOmActive check below shows that SDK init turned it on.
        deactivateOm();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicBoolean initialized = new AtomicBoolean();
        ValvonexSdk.init(activity, 1001, new ValvonexSdkListener() {
            @Override
            public void onSdkInitialized() {
                initialized.set(true);
            }

            @Override
            public void onSdkFailedToInitialize(Reason reason) {
            }
        });
        Wait.until(initialized::get);
        assertTrue(OmFacade.isOmActive());

        ValvonexBanner banner = new ValvonexBanner(activity);
        activity.setContentView(banner);
        banner.loadAd(2001);
        Wait.until(() -> banner.getChildCount() > 0);
        Object engine = field(ValvonexBanner.class, "adEngine").get(banner);
        // The request id comes from the banner's AdEngine token, read by reflection, because the
        // facade registry is keyed by it.
        String requestId = ((RequestToken) field(AdEngine.class, "token").get(engine)).getId();
        AbstractOmFacade facade = OmFacade.getInstance(requestId);
        AdSession session = facade.adSession;
        // The banner's first child wraps the WebView that shows the ad.
        WebView webView = (WebView) ((ViewGroup) banner.getChildAt(0)).getChildAt(0);
        // The page the WebView loaded contains the injected OM script.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("omsdkStandIn"));
        assertSame(webView, session.getAdView());
        // By the time the banner shows, the session has started and both the loaded and impression
        // events have been sent.
        assertTrue(session.isStarted() && facade.adEvents.isLoaded() && facade.adEvents.isImpressionOccurred());

        // Expanded, the Close button is a friendly obstruction and the expanded page the ad view.
        MraidFacade bridge = (MraidFacade) shadowOf(webView).getJavascriptInterface("ValvonexMraidJsBridge");
        bridge.expandAd(server.getBaseUrl() + "/files/expand.html", 320, 480, false, true, "none");
        Wait.until(() -> session.getFriendlyObstructions().size() == 1);
        assertNotSame(webView, session.getAdView());
        // Collapsing removes the obstruction and makes the banner's WebView the ad view again.
        bridge.collapseExpandedAd();
        Wait.until(() -> session.getFriendlyObstructions().isEmpty());
        assertSame(webView, session.getAdView());

        // A 300 x 100 resize aligned top-right also registers one friendly obstruction until it
        // collapses.
        bridge.resizeAd(300, 100, 0, 0, RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_RIGHT);
        Wait.until(() -> session.getFriendlyObstructions().size() == 1);
        bridge.collapseResizedAd();
        Wait.until(() -> session.getFriendlyObstructions().isEmpty());

        // Destroy finishes the session and removes the facade from the registry.
        banner.destroy();
        Wait.until(session::isFinished);
        assertNull(OmFacade.getInstance(requestId));
    }

    @Test
    public void videoEventsReachTheVideoSession() {
        // OM is activated directly, without SDK init; the VAST holds one linear creative with one
        // media file.
        Omid.activate(getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebViewVastAdRenderer renderer = new WebViewVastAdRenderer(activity, "om-video", 320, 250, AdType.BANNER,
                "<VAST version=\"3.0\"><Ad><InLine><Creatives><Creative><Linear><MediaFiles><MediaFile>"
                        + "http://127.0.0.1/v.mp4</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>",
                true, "Valvonex", "", event -> { }, 0);
        renderer.load();
        renderer.start();
        ShadowLooper.idleMainLooper();
        WebView webView = (WebView) ((ViewGroup) renderer.getView()).getChildAt(0);
        WebViewVastAdRenderer.VastJsBridge bridge = (WebViewVastAdRenderer.VastJsBridge)
                shadowOf(webView).getJavascriptInterface("ValvonexVastJsBridge");
        // Each bridge call is expected to become one media event, in order, on the facade
        // registered under the renderer's request id om-video.
        bridge.onVideoStarted(10f, 1f);
        bridge.onVideoFirstQuartile();
        bridge.onVideoMidpoint();
        bridge.onVideoThirdQuartile();
        bridge.onVideoCompleted();

        WebViewVideoOmFacade facade = (WebViewVideoOmFacade) OmFacade.getInstance("om-video");
        assertSame(webView, facade.adSession.getAdView());
        assertTrue(facade.adEvents.isLoaded() && facade.adEvents.isImpressionOccurred());
        assertEquals(List.of("start", "firstQuartile", "midpoint", "thirdQuartile", "complete"),
                facade.mediaEvents.getEvents());
        renderer.destroyRenderer();
    }

    @Test
    public void failedDownloadLeavesPageAndIsRetriedThenCachedPerUrl() throws Exception {
        Omid.activate(getApplication());
        // Empties the script cache so that no earlier script answers for this URL.
        cacheScript("", "");
        File inventory = folder.newFile();
        // An inventory with no apps or zones: only /files/ is used.
        Files.writeString(inventory.toPath(), "{\"apps\": {}, \"zones\": {}}");
        // om.js is not written yet, so the first request for it gets 404.
        File js = new File(folder.newFolder("files"), "om.js");
        server = AdServer.start(inventory);
        String url = server.getBaseUrl() + "/files/om.js";

        // The failed download leaves PAGE unchanged.
        assertEquals(PAGE, inject("om-a", url));
        Files.writeString(js.toPath(), "var om;");
        String withScript = PAGE.replace("<head>", "<head><script type=\"text/javascript\">var om;</script>");
        // Once the file is written, a new facade downloads it and inserts it as an inline script
        // right after <head>.
        assertEquals(withScript, inject("om-b", url));
        Files.writeString(js.toPath(), "var changed;");
        // The file has changed, but the same URL gives the cached script, so the page still has
        // var om;.
        assertEquals(withScript, inject("om-c", url));
    }

    @Test
    public void facadeDoesNothingWhileOmIsInactive() throws Exception {
        deactivateOm();
        // A cached script is in place, so only inactive OM can keep it out of the page.
        cacheScript("", "var om;");
        try {
            DisplayOmFacade facade = new DisplayOmFacade("Valvonex", "");
            // No session is created for the ad view while OM is inactive.
            facade.onAdViewReady(new WebView(getApplication()));
            assertNull(facade.adSession);
            assertEquals(PAGE, facade.injectOmSdk(PAGE));
            assertEquals(PAGE, inject("om-off", ""));
        } finally {
            // Switched back on so later tests start with OM active.
            Omid.activate(getApplication());
        }
    }

    /** PAGE as a new MRAID ad with OM would load it. */
    private String inject(String requestId, String url) {
        OmFacade.create(requestId, new MraidAdRenderer(getApplication(), requestId, 320, 50,
                AdType.BANNER, "", true, "Valvonex", url, null, 0), "Valvonex", url);
        // The facade is destroyed right after injecting, so each call leaves the registry as it
        // found it.
        String page = OmFacade.injectOmSdk(requestId, PAGE);
        OmFacade.destroy(requestId);
        return page;
    }

    // OM state and the downloaded script are static and outlive a test.
    private static void deactivateOm() throws Exception {
        // Clears both flags: Omid's own and the one OmFacade keeps.
        field(Omid.class, "active").set(null, false);
        ((AtomicBoolean) field(OmFacade.class, "omActive").get(null)).set(false);
    }

    /**
     * The cache holds one URL and its script, shared by all facades.
     */
    private static void cacheScript(String url, String script) throws Exception {
        field(AbstractOmFacade.class, "lastOmSdkUrl").set(null, url);
        field(AbstractOmFacade.class, "lastOmSdk").set(null, script);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
