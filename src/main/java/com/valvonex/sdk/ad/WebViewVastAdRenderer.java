/*
 * Shows a VAST video ad. load() parses the VAST XML into a Vast, may start an OmFacade session and
 * creates the WebView on the UI thread, then reports LOADED or FAILED_TO_LOAD. start() reads a
 * page from assets, fills in the video and end-card URLs and loads it; the first page load counts
 * as the impression and RENDERED. The page's script calls VastJsBridge, which fires VAST trackers,
 * OmFacade video events and renderer events. lock guards adView, webView and context across UI
 * tasks and the JavaScript thread, and isDestroyed stops all tracking after destroyRenderer().
 */
package com.valvonex.sdk.ad;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Xml;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.model.Vast;
import com.valvonex.sdk.model.VastTrackerEvent;
import com.valvonex.sdk.om.OmFacade;
import com.valvonex.sdk.task.HttpTask;
import com.valvonex.sdk.task.UiTask;
import com.valvonex.sdk.util.Util;
import com.valvonex.sdk.util.Vlog;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Plays a VAST creative's video in a WebView page from assets and shows its companion end card
 * when the video ends. The page reports playback through the "ValvonexVastJsBridge" interface.
 */
public class WebViewVastAdRenderer extends AbstractAdRenderer implements AdRenderer {

    private final static String LOG_TAG = "WebViewVastAdRenderer";

    /**
     * The page loads with this as its base; the scheme is http only when Util reports that
     * cleartext traffic is permitted, otherwise https.
     */
    private final static String BASE_URL = (Util.isCleartextTrafficPermitted() ? "http"
            : "https") + "://adplatform.example";

    private final String requestId;
    private final String creative;
    private final boolean isOmEnabled;
    private final String omPartnerName;
    private final String omSdkUrl;
    /**
     * Not final because destroyRenderer()'s UI task sets context, adView and webView to null.
     */
    private Context context;
    private RelativeLayout adView;
    private WebView webView;
    /**
     * Volatile because load() writes it and the JavaScript bridge thread and UI tasks read it.
     */
    private volatile Vast vast = null;
    /**
     * Lets start() report FAILED_TO_RENDER without touching the WebView.
     */
    private final AtomicBoolean hasLoadFailed = new AtomicBoolean(false);
    /**
     * onPageFinished can fire more than once; this flag makes only the first one count.
     */
    private final AtomicBoolean hasRenderedEventFired = new AtomicBoolean(false);
    private final AtomicBoolean isDestroyed = new AtomicBoolean(false);
    /**
     * The tracking events already sent that are sent only once (start, quartiles, complete).
     */
    private final Set<String> sentEvents = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Starts at -1, not 0, so a first change to 0 counts as a mute, and no unmute is counted until
     * a volume of 0 has been seen.
     */
    private volatile float lastVolume = -1f;

    /**
     * Guards adView, webView and context, which the UI thread, the bridge thread and the caller's
     * thread all reach.
     */
    private final Object lock = new Object();

    public WebViewVastAdRenderer(Context context,
                                 String requestId,
                                 float width,
                                 float height,
                                 AdType adType,
                                 String creative,
                                 boolean isOmEnabled,
                                 String omPartnerName,
                                 String omSdkUrl,
                                 AdRendererListener adRendererListener,
                                 long customJsPassbackTimeout) {
        super(adRendererListener);
        this.requestId = requestId;
        this.creative = creative;
        this.isOmEnabled = isOmEnabled;
        this.omPartnerName = omPartnerName;
        this.omSdkUrl = omSdkUrl;
        this.context = context;

        // customJsPassbackTimeout is for custom JS display creatives; a VAST page has none.
        adView = new RelativeLayout(context);
        // An interstitial fills its parent; a banner is sized with Util.dipToPx from the given
        // width and height.
        RelativeLayout.LayoutParams adViewParams = new RelativeLayout.LayoutParams(
                adType == AdType.INTERSTITIAL ? RelativeLayout.LayoutParams.MATCH_PARENT : Util.dipToPx(context, width),
                adType == AdType.INTERSTITIAL ? RelativeLayout.LayoutParams.MATCH_PARENT : Util.dipToPx(context, height));
        // Centered so that a banner smaller than its container stays in the middle.
        adViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        adView.setLayoutParams(adViewParams);
        adView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void load() {
        // destroyRenderer() sets context to null, so calling load() after a destroy fails with
        // INTERNAL_SDK.
        if (context == null) {
            Vlog.w(LOG_TAG, "Cannot load ad because context is null");
            onEvent(new AdRendererEvent(AdRendererEvent.Type.FAILED_TO_LOAD, Reason.INTERNAL_SDK));
            return;
        }

        try {
            // A parse error is only logged: the assignment never happens, so vast stays null and
            // the check below reports INVALID_AD_CONTENT.
            vast = parseVast(creative);
        } catch (Exception e) {
            Vlog.w(LOG_TAG, "Exception parsing VAST creative: " + e);
        }
        // A creative with no MediaFile, or with only blank MediaFile text, has a null video URL
        // and is rejected.
        if (vast == null || vast.getVideoUrl() == null) {
            Vlog.w(LOG_TAG, "Cannot load ad because the VAST creative has no media file");
            hasLoadFailed.set(true);
            onEvent(new AdRendererEvent(AdRendererEvent.Type.FAILED_TO_LOAD, Reason.INVALID_AD_CONTENT));
            return;
        }

        try {
            // An OmFacade failure is logged and does not fail the load.
            if (isOmEnabled) {
                OmFacade.create(requestId, this, omPartnerName, omSdkUrl);
            }
        } catch (Exception e) {
            Vlog.i(LOG_TAG, "Exception creating OM: " + e);
        }

        // load() blocks on this UI task's result; a false result, which comes from an exception
        // while building the view, fails the load.
        boolean created = new UiTask<Boolean>(LOG_TAG + "_load_createWebView") {
            @Override
            protected Boolean run() {
                try {
                    synchronized (lock) {
                        webView = DefaultWebView.create(context);
                        // The interface is registered before any page loads, so the page's first
                        // script can already call it.
                        webView.addJavascriptInterface(new VastJsBridge(), "ValvonexVastJsBridge");
                        webView.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                super.onPageFinished(view, url);
                                onPageLoaded();
                            }
                        });
                    }
                    return true;
                } catch (Exception e) {
                    Vlog.w(LOG_TAG, "Exception creating WebView: " + e);
                    return false;
                }
            }
        }.await(1000, false);

        if (!created) {
            hasLoadFailed.set(true);
            onEvent(new AdRendererEvent(AdRendererEvent.Type.FAILED_TO_LOAD, Reason.INTERNAL_SDK));
            return;
        }
        onEvent(new AdRendererEvent(AdRendererEvent.Type.LOADED));
    }

    @Override
    public View getView() {
        return adView;
    }

    @Override
    public void start() {
        // A start() after a failed load reports FAILED_TO_RENDER, with no reason.
        if (hasLoadFailed.get()) {
            onEvent(new AdRendererEvent(AdRendererEvent.Type.FAILED_TO_RENDER));
            return;
        }

        new UiTask<Void>(LOG_TAG + "_start") {
            @Override
            protected Void run() {
                synchronized (lock) {
                    // Both views are null once destroyRenderer() has cleaned up; start() then does
                    // nothing.
                    if (adView == null || webView == null) {
                        return null;
                    }
                    // The placeholders in the page are replaced by HTML-escaped URLs, e.g. "a&b"
                    // becomes "a&amp;b"; a missing end card becomes an empty string.
                    String html = Util.readAsset(context, "valvonex/vast/vast.html");
                    if (TextUtils.isEmpty(html)) {
                        Vlog.i(LOG_TAG, "Cannot show VAST ad because its page could not be read from assets folder");
                        onEvent(new AdRendererEvent(AdRendererEvent.Type.FAILED_TO_RENDER, Reason.INTERNAL_SDK));
                        return null;
                    }
                    Uri endCardUrl = vast.getEndCardUrl();
                    html = html.replace("MACRO_VALVONEX_VAST_VIDEO_URL", TextUtils.htmlEncode(vast.getVideoUrl().toString()))
                            .replace("MACRO_VALVONEX_VAST_END_CARD_URL",
                                    endCardUrl == null ? "" : TextUtils.htmlEncode(endCardUrl.toString()));
                    if (isOmEnabled) {
                        // Done after URL substitution, so OmFacade gets the finished page.
                        html = OmFacade.injectOmSdk(requestId, html);
                    }
                    adView.addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT));
                    // Loading with a base URL gives the page an origin for its relative and media
                    // requests.
                    webView.loadDataWithBaseURL(BASE_URL, html, "text/html", "utf-8", null);
                }
                return null;
            }
        }.async();
    }

    @Override
    public void pause() {
        // Nothing to do: the page plays and pauses the video itself.
    }

    @Override
    public void resume() {
        // Nothing to do: the page plays and pauses the video itself.
    }

    @Override
    public void dismiss() {
        // Dismissing is a full teardown; the renderer cannot be shown again.
        destroyRenderer();
    }

    @Override
    public void destroyRenderer() {
        synchronized (lock) {
            // getAndSet makes teardown run once, even when dismiss() and destroyRenderer() are
            // both called.
            if (isDestroyed.getAndSet(true)) {
                return;
            }
            super.destroy();
            if (isOmEnabled) {
                OmFacade.destroy(requestId);
            }
        }

        // Views belong to the UI thread, so they are removed there; the lock means openUrl() sees
        // context as either usable or null.
        new UiTask<Void>(LOG_TAG + "_destroyRenderer") {
            @Override
            protected Void run() {
                synchronized (lock) {
                    if (adView != null) {
                        adView.removeAllViews();
                        adView = null;
                    }
                    if (webView != null) {
                        // The interface is removed before cleanup, so the page can no longer call
                        // into the renderer.
                        webView.removeJavascriptInterface("ValvonexVastJsBridge");
                        Util.cleanupWebView(webView);
                        webView = null;
                    }
                    context = null;
                }
                return null;
            }
        }.async(1000);
    }

    @Override
    public void destroyAd() {
        // Nothing to do: a VAST ad holds nothing beyond what destroyRenderer() releases.
    }

    /**
     * Called on the main thread when the page has loaded: the impression.
     */
    private void onPageLoaded() {
        // Ignores page loads after destroy and every page load after the first.
        if (isDestroyed.get() || hasRenderedEventFired.getAndSet(true)) {
            return;
        }
        // The impression is tracked once, before the OmFacade calls and the RENDERED event.
        track("impression", true);
        if (isOmEnabled) {
            OmFacade.onAdViewReady(requestId, webView);
            OmFacade.onAdLoaded(requestId, null);
            OmFacade.onAdShown(requestId);
        }
        onEvent(new AdRendererEvent(AdRendererEvent.Type.RENDERED));
    }

    /**
     * Pings the URLs of the event's trackers. An event sent once is skipped the second time, and
     * then this returns false.
     */
    private boolean track(String event, boolean once) {
        // For once-only events sentEvents.add returns false on a repeat, e.g. a second "start"
        // returns false and the bridge skips OmFacade and VIDEO_STARTED. Events such as "pause"
        // ping on every call, and after destroy every call returns false.
        if (isDestroyed.get() || (once && !sentEvents.add(event))) {
            return false;
        }
        // Every tracker with a matching name is pinged, so a VAST document with two Impression
        // URLs sends two GETs.
        for (VastTrackerEvent trackerEvent : vast.getTrackerEventList()) {
            if (event.equals(trackerEvent.getEvent())) {
                new HttpTask(trackerEvent.getUrl().toString(), HttpTask.RequestMethod.GET, null, null).run();
            }
        }
        return true;
    }

    private void openUrl(Uri url) {
        // The URL is null when the VAST document had no matching click-through element.
        if (url == null || isDestroyed.get()) {
            return;
        }
        // CLICKED is reported before the browser is launched, even if the launch then fails.
        onEvent(new AdRendererEvent(AdRendererEvent.Type.CLICKED));
        try {
            synchronized (lock) {
                if (context != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, url);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    context.startActivity(intent);
                }
            }
        } catch (ActivityNotFoundException e) {
            // Thrown by startActivity when no activity can handle the URL.
            Vlog.w(LOG_TAG, "Cannot open click-through because no web browser is installed");
        } catch (Exception e) {
            Vlog.w(LOG_TAG, "Exception opening click-through: " + e);
        }
    }

    /**
     * Reads the media file, impression, tracking, click and companion end card URLs of a VAST
     * document. The first MediaFile, ClickThrough and Companion StaticResource win.
     */
    private static Vast parseVast(String xml) throws Exception {
        // Trackers are collected in any number: Tracking elements use their event attribute,
        // Impression becomes "impression" and ClickTracking becomes "click". The other URL kinds
        // keep the first non-blank value.
        Vast vast = new Vast();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        // True between Companion tags, so StaticResource and CompanionClickThrough elements
        // outside a companion are ignored.
        boolean inCompanion = false;
        for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
            String name = parser.getName();
            // Checked before the START_TAG filter, so the end of a companion is seen; the
            // literal-first equals also handles text events, whose name is null.
            if (type == XmlPullParser.END_TAG && "Companion".equals(name)) {
                inCompanion = false;
            }
            if (type != XmlPullParser.START_TAG) {
                continue;
            }
            String event = "Tracking".equals(name) ? parser.getAttributeValue(null, "event")
                    : "Impression".equals(name) ? "impression" : "ClickTracking".equals(name) ? "click" : null;
            if ("Companion".equals(name)) {
                inCompanion = true;
            } else if (event != null) {
                // readUrl() consumes the element's text, so the loop continues after its end tag.
                Uri url = readUrl(parser);
                if (url != null) {
                    vast.getTrackerEventList().add(new VastTrackerEvent(event, url));
                }
            } else if ("MediaFile".equals(name) && vast.getVideoUrl() == null) {
                // A blank MediaFile leaves the URL null, so a later MediaFile can still fill it.
                vast.setVideoUrl(readUrl(parser));
            } else if ("ClickThrough".equals(name) && vast.getVideoClickthroughUrl() == null) {
                vast.setVideoClickthroughUrl(readUrl(parser));
            } else if (inCompanion && "StaticResource".equals(name) && vast.getEndCardUrl() == null) {
                vast.setEndCardUrl(readUrl(parser));
            } else if (inCompanion && "CompanionClickThrough".equals(name) && vast.getEndCardClickthroughUrl() == null) {
                vast.setEndCardClickthroughUrl(readUrl(parser));
            }
        }
        return vast;
    }

    private static Uri readUrl(XmlPullParser parser) throws Exception {
        // Reads the text of an element with no children, trimmed; blank text gives null, so that
        // URL is not recorded.
        String text = parser.nextText().trim();
        return text.isEmpty() ? null : Uri.parse(text);
    }

    /**
     * Called by the page (on the WebView's JavaScript thread) as the video plays. Volumes are 0..1.
     */
    public class VastJsBridge {
        @JavascriptInterface
        public void onVideoStarted(float duration, float volume) {
            // The volume is recorded on every call; only the first start fires OmFacade and
            // VIDEO_STARTED.
            lastVolume = volume;
            if (track("start", true)) {
                if (isOmEnabled) {
                    OmFacade.onVideoStarted(requestId, duration, volume);
                }
                onEvent(new AdRendererEvent(AdRendererEvent.Type.VIDEO_STARTED));
            }
        }

        @JavascriptInterface
        public void onVideoFirstQuartile() {
            // Each quartile is tracked once, and OmFacade hears of it only when that tracking went
            // ahead.
            if (track("firstQuartile", true) && isOmEnabled) {
                OmFacade.onVideoFirstQuartile(requestId);
            }
        }

        @JavascriptInterface
        public void onVideoMidpoint() {
            if (track("midpoint", true) && isOmEnabled) {
                OmFacade.onVideoMidpoint(requestId);
            }
        }

        @JavascriptInterface
        public void onVideoThirdQuartile() {
            if (track("thirdQuartile", true) && isOmEnabled) {
                OmFacade.onVideoThirdQuartile(requestId);
            }
        }

        @JavascriptInterface
        public void onVideoCompleted() {
            // VIDEO_COMPLETED fires at most once, together with the "complete" trackers.
            if (track("complete", true)) {
                if (isOmEnabled) {
                    OmFacade.onVideoComplete(requestId);
                }
                onEvent(new AdRendererEvent(AdRendererEvent.Type.VIDEO_COMPLETED));
            }
        }

        @JavascriptInterface
        public void onVideoPaused() {
            // Pause and resume are not limited to once, so every pause or resume pings its
            // trackers again.
            if (track("pause", false) && isOmEnabled) {
                OmFacade.onVideoPausedByUser(requestId);
            }
        }

        @JavascriptInterface
        public void onVideoResumed() {
            if (track("resume", false) && isOmEnabled) {
                OmFacade.onVideoResumedByUser(requestId);
            }
        }

        @JavascriptInterface
        public void onVideoBufferingStarted() {
            // Buffering has no VAST tracker here; only OmFacade is told.
            if (isOmEnabled && !isDestroyed.get()) {
                OmFacade.onVideoPausedDueToBuffering(requestId);
            }
        }

        @JavascriptInterface
        public void onVideoBufferingEnded() {
            if (isOmEnabled && !isDestroyed.get()) {
                OmFacade.onVideoResumedAfterBuffering(requestId);
            }
        }

        @JavascriptInterface
        public void onVolumeChanged(float volume) {
            // Mute and unmute are counted on crossings of 0 only: 0.6 then 0 gives "mute", 0 then
            // 0.3 gives "unmute", and 0.3 then 0.8 tracks nothing.
            float previousVolume = lastVolume;
            lastVolume = volume;
            if (volume == 0f && previousVolume != 0f) {
                track("mute", false);
            } else if (volume > 0f && previousVolume == 0f) {
                track("unmute", false);
            }
            if (isOmEnabled && !isDestroyed.get()) {
                OmFacade.onVideoVolumeChange(requestId, volume);
            }
        }

        @JavascriptInterface
        public void onVideoClicked() {
            // Click trackers ping on each click before the click-through opens; after destroy,
            // track() returns false and nothing opens.
            if (track("click", false)) {
                openUrl(vast.getVideoClickthroughUrl());
            }
        }

        @JavascriptInterface
        public void onEndCardClicked() {
            // End-card clicks open the end card's click-through without pinging any tracker.
            openUrl(vast.getEndCardClickthroughUrl());
        }
    }
}
