/*
 * Renders an MRAID ad creative in a WebView held by a RelativeLayout, and moves that view through
 * the resize, expand, collapse and dismiss states. load() creates the WebView, reads an HTML
 * template from assets, puts the creative into it, and wires up a MraidFacade bridge and a
 * WebViewClient. start() then attaches the WebView and loads the HTML. After the first page
 * finish, the renderer reports RENDERED and starts timers that report host readiness and
 * visibility. Nearly all mutable state is shared between the UI thread, timer threads and the
 * content observer, and is guarded by the single lock object. destroyRenderer() releases
 * listeners, timers, the observer and the views, and does so only once.
 */
package com.valvonex.sdk.ad.mraid;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.valvonex.sdk.R;
import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexBanner;
import com.valvonex.sdk.ad.AbstractAdRenderer;
import com.valvonex.sdk.ad.AdRenderer;
import com.valvonex.sdk.ad.AdRendererEvent;
import com.valvonex.sdk.ad.AdRendererListener;
import com.valvonex.sdk.ad.AdType;
import com.valvonex.sdk.ad.DefaultWebView;
import com.valvonex.sdk.model.MraidPosition;
import com.valvonex.sdk.om.OmFacade;
import com.valvonex.sdk.task.BackgroundTask;
import com.valvonex.sdk.task.HttpTask;
import com.valvonex.sdk.task.TaskResult;
import com.valvonex.sdk.task.UiTask;
import com.valvonex.sdk.util.Config;
import com.valvonex.sdk.util.Util;
import com.valvonex.sdk.util.Vlog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Lifecycle outcomes such as LOADED, RENDERED, CLICKED, EXPANDED, COLLAPSED, DISMISSED and the
 * failures are all reported through onEvent as AdRendererEvent values. The load() then start()
 * order is required: start() only loads the HTML that load() prepared, and it assumes the WebView
 * already exists.
 */
public class MraidAdRenderer extends AbstractAdRenderer implements AdRenderer {

    private final static String LOG_TAG = "MraidAdRenderer";

    /**
     * Key for every OmFacade and MraidEventManager call, so that events from this ad reach only
     * the listeners registered for the same id.
     */
    private final String requestId;
    private final AdType adType;
    /**
     * Mutable, unlike originalContext. It is swapped to a pushed Activity and restored on pop by
     * mraidEventListener, and set to null by the teardown task in destroyRenderer(). Read it under
     * lock, because timers and UI tasks use it for startActivity, popups and orientation.
     */
    private Context context;
    private final Context originalContext;
    private RelativeLayout adView;
    private WebView webView;
    /**
     * Non-null only while an expand that loaded content from a URL is showing. Rotation handling
     * and OM size reports prefer it over webView while it exists.
     */
    private WebView expandedWebView;
    /**
     * Set by the first onPageFinished that passes its guards. Later page finishes, for example
     * from in-creative navigation, skip the render setup entirely.
     */
    private final AtomicBoolean hasLoaded = new AtomicBoolean(false);
    /**
     * Shared by the delayed onPageFinished path and the image-interception path. Whichever path
     * reaches getAndSet first fires RENDERED and the OM shown events, so they fire only once.
     */
    private final AtomicBoolean hasRenderedEventFired = new AtomicBoolean(false);
    /**
     * Set only by failAd(). It blocks the onPageFinished setup and makes start() report
     * FAILED_TO_RENDER instead of loading.
     */
    private final AtomicBoolean hasLoadFailed = new AtomicBoolean(false);
    private final AtomicBoolean hasRenderFailed = new AtomicBoolean(false);
    /**
     * Guards destroyAd() so the facade hears about dismissal once, even though dismissAd() and the
     * host may both call it.
     */
    private final AtomicBoolean isAdDestroyed = new AtomicBoolean(false);
    private MraidFacade mraidFacade = null;
    private MraidEventListener mraidEventListener;
    /**
     * Size in pixels. Interstitials use the full screen, and banners convert the requested dp
     * size. The value is used again to restore a banner after a collapse and as the host size
     * passed to onHostReady.
     */
    private final int defaultWidth;
    private final int defaultHeight;
    /**
     * The ValvonexBanner the adView was taken out of when it moved into a PopupWindow. Collapse
     * adds the adView back to it; null means the ad was never hosted in a banner.
     */
    private ValvonexBanner banner = null;
    private Button closeButton;
    private Timer hostAvailabilityTimer = null;
    private Timer exposureUpdateTimer = null;
    /**
     * Set by destroyRenderer(). It is separate from isAdDestroyed, which only tracks whether
     * destroyAd() has run.
     */
    private final AtomicBoolean isDestroyed = new AtomicBoolean(false);
    private MraidExposureTracker mraidExposureTracker = null;
    private final String creative;
    /**
     * HTML template with the creative macro already replaced. start() may wrap it again with OM
     * SDK injection before loading it.
     */
    private String mraidHtml = "";
    private PopupWindow popupWindow = null;
    /**
     * Orientation last seen by the adView size-change check. It starts as portrait, so a first
     * size change while in landscape already counts as a rotation.
     */
    private int lastOrientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Screen offsets passed to the current PopupWindow's showAtLocation, returned by
     * getAdPosition(). Both are null whenever no popup is showing.
     */
    private Integer popupWindowLeft = null;
    private Integer popupWindowTop = null;
    /**
     * Time of the last ACTION_DOWN on webView, in currentTimeMillis. A value of 0 means no tap
     * yet, so hasRecentUserInteraction() is false until the first touch.
     */
    private final AtomicLong lastTapActionDownTime = new AtomicLong(0L);
    /**
     * Ensures at most one image-looking request is fetched by hand. It stays set even when that
     * fetch fails, so later images go through the WebView's normal loading.
     */
    private final AtomicBoolean imageRequestIntercepted = new AtomicBoolean(false);

    private final Object lock = new Object();

    private boolean isOmEnabled = false;
    private String omPartnerName = null;
    private String omSdkUrl = null;

    /**
     * The scheme follows the cleartext policy. The same string is the base URL for
     * loadDataWithBaseURL and the prefix of MRAID_JS_URL, which shouldInterceptRequest compares
     * with equals, so any scheme mismatch would stop the asset mraid.js from being served.
     */
    private final static String BASE_URL = (Util.isCleartextTrafficPermitted() ? "http"
            : "https") + "://adplatform.example";

    private final static String MRAID_JS_URL = BASE_URL + "/mraid.js";
    private AudioManager audioManager = null;
    private ContentObserver contentObserver = null;
    private Button closeEventRegion = null;

    private final long customJsPassbackTimeout;

    public MraidAdRenderer(Context context,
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
        // Wires the volume observer, computes default sizes, builds the host layout and creates
        // the activity-stack listener. No WebView is created until load().
        super(adRendererListener);
        this.requestId = requestId;
        this.adType = adType;
        this.creative = creative;
        this.isOmEnabled = isOmEnabled;
        this.omPartnerName = omPartnerName;
        this.omSdkUrl = omSdkUrl;
        this.context = context;
        this.originalContext = context;
        this.customJsPassbackTimeout = customJsPassbackTimeout;

        // The observer is registered on all of Settings.System with descendants, so any system
        // setting change, not only volume, triggers a recompute that is pushed to the facade.
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        contentObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                Float volumePercent = null;
                try {
                    synchronized (lock) {
                        if (audioManager != null) {
                            // The float cast makes this a float division. For example, music
                            // volume 7 of a maximum of 15 gives 7 / 15 * 100 ≈ 46.7.
                            volumePercent = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                                    / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 100f;
                            if (mraidFacade != null) {
                                mraidFacade.onVolumeChanged(volumePercent);
                            }
                        }
                    }
                } catch (Exception e) {
                    synchronized (lock) {
                        if (mraidFacade != null) {
                            mraidFacade.onVolumeChanged(null);
                        }
                    }
                }
            }
        };
        Uri systemVolumeUri = Settings.System.CONTENT_URI;
        context.getApplicationContext().getContentResolver().registerContentObserver(systemVolumeUri,
                true, contentObserver);

        // Interstitials ignore the width and height arguments and take the full screen size in
        // pixels. Banners convert dp to pixels.
        defaultWidth = adType == AdType.INTERSTITIAL ? Util.getScreenWidthPx(context) : Util.dipToPx(context, width);
        defaultHeight = adType == AdType.INTERSTITIAL ? Util.getScreenHeightPx(context) : Util.dipToPx(context, height);

        // onSizeChanged runs on the UI thread, so the posted runnable runs there as well, 50 ms
        // later. It then compares screen width with height to decide the orientation.
        adView = new RelativeLayout(context) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (lock) {
                            Context context = MraidAdRenderer.this.context;
                            if (context == null || mraidFacade == null) {
                                return;
                            }
                            // For example, 1080x2340 gives portrait and 2340x1080 gives landscape.
                            // Only a change from lastOrientation notifies OM and the facade.
                            int newOrientation = Util.getScreenWidthPx(context) >
                                    Util.getScreenHeightPx(context) ? Configuration.ORIENTATION_LANDSCAPE :
                                    Configuration.ORIENTATION_PORTRAIT;
                            if (newOrientation != lastOrientation) {
                                ViewGroup activityContentView = Util.getActivityContent(context);
                                // Returns before updating lastOrientation, so the next size change
                                // tries the rotation notification again.
                                if (activityContentView == null) {
                                    return;
                                }
                                if (isOmEnabled) {
                                    OmFacade.onAdSizeChanged(requestId, expandedWebView != null ?
                                            expandedWebView : webView);
                                }
                                mraidFacade.onAdSizeChangedDueToDeviceRotation();
                                lastOrientation = newOrientation;
                            }
                        }
                    }
                }, 50);
            }
        };
        // Interstitials fill the parent. Banners use the fixed pixel size, centered; resize and
        // expand later clear the centering rule, and collapse adds it back.
        RelativeLayout.LayoutParams adViewParams =
                new RelativeLayout.LayoutParams(adType == AdType.INTERSTITIAL ? RelativeLayout.LayoutParams.MATCH_PARENT : defaultWidth,
                        adType == AdType.INTERSTITIAL ? RelativeLayout.LayoutParams.MATCH_PARENT : defaultHeight);
        adViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        adView.setLayoutParams(adViewParams);
        adView.setBackgroundColor(Color.TRANSPARENT);
        // Registered with MraidEventManager in load() and removed in destroyRenderer(). App-side
        // dismissal notifies the facade first, then reports DISMISSED, then destroys.
        mraidEventListener = new MraidEventListener() {
            @Override
            public void onAdDismissedByApp() {
                synchronized (lock) {
                    if (mraidFacade != null) {
                        mraidFacade.onAdDismissed();
                    }
                }
                MraidAdRenderer.this.onEvent(new AdRendererEvent(AdRendererEvent.Type.DISMISSED));
                MraidAdRenderer.this.destroy();
            }

            @Override
            public void onActivityStackPush(Activity activity) {
                synchronized (lock) {
                    // Later clicks, popups and orientation changes then act on the foreground
                    // Activity instead of the context the renderer was built with.
                    MraidAdRenderer.this.context = activity;
                }
            }

            @Override
            public void onActivityStackPop(Activity poppedActivity) {
                synchronized (lock) {
                    // Restores the constructor's context no matter which activity was popped.
                    MraidAdRenderer.this.context = originalContext;
                }
            }
        };
    }

    @Override
    public void load() {
        // With no context, nothing can be created, so loading fails immediately with INTERNAL_SDK.
        if (context == null) {
            Vlog.w(LOG_TAG, "Cannot load ad because context is null");
            onEvent(new AdRendererEvent(AdRendererEvent.Type.FAILED_TO_LOAD, Reason.INTERNAL_SDK));
            return;
        }

        try {
            if (isOmEnabled) {
                // An OM setup failure is only logged. The ad keeps loading, but later OmFacade
                // calls still run whenever isOmEnabled is true.
                OmFacade.create(requestId, this, omPartnerName, omSdkUrl);
            }
        }
        catch (Exception e) {
            Vlog.i(LOG_TAG, "Exception creating OM and injecting script: " + e);
        }

        // The WebView is created in its own UI task that is awaited before setup is scheduled. If
        // creation throws, webView stays null, and the setup task's dereference ends in the outer
        // catch with FAILED_TO_LOAD UNKNOWN.
        new UiTask<Void>(LOG_TAG + "_load_createWebView") {
            @Override
            protected Void run() {
                try {
                    webView = DefaultWebView.create(context);
                } catch (Exception e) {
                    Vlog.w(LOG_TAG, "Exception creating WebView: " + e);
                }
                return null;
            }
        }.await(1000, null);

        new UiTask<Void>(LOG_TAG + "_load_setUpWebView") {
            @Override
            protected Void run() {
                try {
                    synchronized (lock) {
                        // An empty or unreadable template ends loading with INTERNAL_SDK before
                        // any facade or listener is created.
                        String mraidJsHtml = Util.readAsset(context, "valvonex/mraid/mraid.html");
                        if (TextUtils.isEmpty(mraidJsHtml)) {
                            Vlog.i(LOG_TAG, "Cannot load MRAID ad because mraid resources " +
                                    "could not be read from assets folder");
                            onEvent(new AdRendererEvent(AdRendererEvent.Type.FAILED_TO_LOAD, Reason.INTERNAL_SDK));
                            return null;
                        }

                        mraidHtml = mraidJsHtml;
                        // Every occurrence of the macro is replaced with the raw creative markup.
                        mraidHtml = mraidHtml.replace("MACRO_VALVONEX_MRAID_AD", creative);
                        mraidFacade = new MraidFacade(context, requestId, webView, adType, MraidAdRenderer.this);
                        mraidExposureTracker = new MraidExposureTracker(requestId, mraidFacade);
                        // The facade is exposed to page JavaScript under this exact bridge name.
                        // The expanded WebView in expandAd() registers the same name.
                        webView.addJavascriptInterface(mraidFacade, "ValvonexMraidJsBridge");
                        // Runs inside the lock, so a concurrent destroyRenderer() cannot remove
                        // the listener halfway through registration.
                        if (mraidEventListener != null) {// must check every time because may be removed in destroyRenderer()
                            MraidEventManager.addListener(requestId, mraidEventListener);
                        }
                        // LOADED means the template is ready, not that the page has loaded; the
                        // page only loads once start() runs.
                        onEvent(new AdRendererEvent(AdRendererEvent.Type.LOADED));
                    }

                    // Records tap time for the click gate in shouldOverrideUrlLoading. Returning
                    // false leaves normal touch handling to the WebView.
                    webView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                                lastTapActionDownTime.set(System.currentTimeMillis());
                            }
                            return false;
                        }
                    });
                    webView.setWebViewClient(new WebViewClient() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void onPageFinished(WebView view, final String url) {
                            super.onPageFinished(view, url);

                            Vlog.d(LOG_TAG, "WebView onPagefinished() called");

                            // Guards against late callbacks after teardown, after failAd(), or
                            // before the facade exists.
                            if (isDestroyed.get()) {
                                Vlog.v(LOG_TAG,
                                        "Will not process onPageFinished() because renderer has already been destroyed");
                                return;
                            }

                            if (hasLoadFailed.get() || mraidFacade == null) {
                                return;
                            }

                            // Only the first qualifying page finish continues past this point.
                            if (hasLoaded.getAndSet(true)) {
                                return;
                            }

                            final ViewGroup activityContent = Util.getActivityContent(context);
                            // Without the activity content view, offsets cannot be measured, so
                            // rendering fails here instead of waiting for a host that will never
                            // be found.
                            if (activityContent == null) {
                                Vlog.w(LOG_TAG, "Could not find activity content view");
                                hasRenderFailed.set(true);
                                onEvent(new AdRendererEvent(AdRendererEvent.Type.FAILED_TO_RENDER));
                                return;
                            }

                            // The delay gives a custom-JS passback the chance to fail the render
                            // first. Both checks at the top of the runnable exit silently in that
                            // case.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (hasRenderFailed.get() || isDestroyed.get()) {
                                        return;
                                    }

                                    // RENDERED may already have fired from the image interception
                                    // path. Init still runs either way.
                                    if (!hasRenderedEventFired.getAndSet(true)) {
                                        if (isOmEnabled) {
                                            OmFacade.onAdViewReady(requestId, webView);
                                            OmFacade.onAdLoaded(requestId, null);
                                            OmFacade.onAdShown(requestId);
                                        }
                                        onEvent(new AdRendererEvent(AdRendererEvent.Type.RENDERED));
                                    }

                                    synchronized (lock) {
                                        if (mraidFacade != null) {
                                            mraidFacade.init(adType);
                                        }
                                    }

                                    new UiTask<Void>(LOG_TAG + "_onPageFinished_defaultView") {
                                        @Override
                                        protected Void run() {
                                            synchronized (lock) {
                                                if (isDestroyed.get()) {
                                                    return null;
                                                }

                                                // Starts after 200 ms and polls every 100 ms until
                                                // adView is shown and VISIBLE. The task then cancels
                                                // its own timer, which Timer allows from inside a
                                                // task, and reports offsets relative to the activity
                                                // content along with the default size.
                                                hostAvailabilityTimer = new Timer();
                                                hostAvailabilityTimer.schedule(new TimerTask() {
                                                    @Override
                                                    public void run() {
                                                        if (isDestroyed.get()) {
                                                            return;
                                                        }

                                                        Rect offsetRect = new Rect();
                                                        synchronized (lock) {
                                                            if (adView == null
                                                                    || !adView.isShown()
                                                                    || adView.getVisibility() != View.VISIBLE) {
                                                                return;
                                                            }
                                                            if (hostAvailabilityTimer != null) {
                                                                hostAvailabilityTimer.cancel();
                                                            }
                                                            try {
                                                                // If measuring throws, the empty Rect is kept, so
                                                                // the host is reported at offset 0,0.
                                                                offsetRect = Util.getOffsets(activityContent, adView);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                            if (mraidFacade != null) {
                                                                mraidFacade.onHostReady(offsetRect.left,
                                                                        offsetRect.top,
                                                                        defaultWidth, defaultHeight);
                                                            }
                                                        }
                                                    }
                                                }, 200, 100);

                                                // Starts after 500 ms and then every 200 ms until
                                                // destroyRenderer() cancels it. It sends the global
                                                // visible rectangle, which is all zeros whenever the
                                                // adView is not shown.
                                                exposureUpdateTimer = new Timer();
                                                exposureUpdateTimer.schedule(new TimerTask() {
                                                    @Override
                                                    public void run() {
                                                        Rect visibleRect = new Rect();
                                                        synchronized (adView) {
                                                            if (adView != null
                                                                    && adView.isShown()
                                                                    && adView.getVisibility() == View.VISIBLE) {
                                                                adView.getGlobalVisibleRect(visibleRect);
                                                            }
                                                        }
                                                        MraidEventManager.fireAdViewVisibilityUpdatedEvent(requestId, visibleRect);
                                                    }
                                                }, 500, 200);
                                            }
                                            return null;
                                        }
                                    }.async(100);
                                }
                            }, customJsPassbackTimeout);
                        }

                        // Load errors are only logged. A failing subresource never fails the ad.
                        @TargetApi(Build.VERSION_CODES.M)
                        @Override
                        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                            super.onReceivedError(view, request, error);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                Vlog.i(LOG_TAG, "WebView onReceivedError() called with URL " + request.getUrl() + " and description \"" + error.getDescription() + "\"");
                            } else {
                                Vlog.i(LOG_TAG, "WebView onReceivedError() called");
                            }
                        }

                        @Override
                        @SuppressWarnings("deprecation")
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            if (url.contains("valvonex://")) {
                                Vlog.i(LOG_TAG, "Custom JS no fill.  Failing ad.");
                                hasRenderFailed.set(true);
                                onEvent(new AdRendererEvent(AdRendererEvent.Type.FAILED_TO_RENDER, Reason.CUSTOM_JS_NO_FILL));
                            } else if (hasRecentUserInteraction()) {
                                try {
                                    synchronized (lock) {
                                        if (context != null) {
                                            context.startActivity(createViewIntent(url));
                                            onEvent(new AdRendererEvent(AdRendererEvent.Type.CLICKED));
                                        }
                                    }
                                } catch (ActivityNotFoundException e) {
                                    Vlog.w(LOG_TAG, "Cannot handle ad click because no web browser is installed");
                                } catch (Exception e) {
                                    Vlog.w(LOG_TAG, "Exception handling ad click: " + e.toString());
                                }
                            } else {
                                Vlog.v(LOG_TAG, "URL requested with no recent user interaction.  Will not open URL in web browser.");
                                return false;
                            }
                            return true;
                        }

                        @Override
                        @Nullable
                        @SuppressWarnings("deprecation")
                        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                            // The SDK's mraid.js is served from assets in place of a network
                            // fetch. A null response falls back to the default handling.
                            if (MRAID_JS_URL.equals(url)) {
                                WebResourceResponse resourceResponse = loadMraidJs();
                                return resourceResponse != null ? resourceResponse : super.shouldInterceptRequest(view, url);
                            }
                            // Until RENDERED fires, the first URL with a known image extension,
                            // all-lower or all-upper case, is fetched here. For example,
                            // ".../a.PNG?x" matches, but ".../a.Png" does not.
                            if (!hasRenderedEventFired.get()) {
                                if (url.contains(".jpg") || url.contains(".jpeg") || url.contains(".JPG") || url.contains(".JPEG")
                                        || url.contains(".gif") || url.contains(".GIF") || url.contains(".png") || url.contains(".PNG")) {
                                    if (!imageRequestIntercepted.getAndSet(true)) {
                                        Vlog.v(LOG_TAG, "Intercepted possible image with URL " + url);

                                        HttpURLConnection connection = null;
                                        try {
                                            connection = (HttpURLConnection) new URL(url).openConnection();
                                            // Both timeouts use the show-ad timeout, cast from
                                            // long to int milliseconds.
                                            connection.setConnectTimeout((int) Config.getShowAdTimeout());
                                            connection.setReadTimeout((int) Config.getShowAdTimeout());
                                            connection.setUseCaches(false);
                                            connection.setDefaultUseCaches(false);
                                            String mimeType = connection.getHeaderField("Content-Type");
                                            String encoding = connection.getContentEncoding();
                                            // On HTTP 200, the live input stream is handed to the
                                            // WebView, so the connection is not disconnected on
                                            // this path.
                                            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                                WebResourceResponse resourceResponse = new WebResourceResponse(mimeType,
                                                        encoding, connection.getInputStream());
                                                // setResponseHeaders exists only from Lollipop on.
                                                // The wildcard CORS header lets page scripts read
                                                // the image.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                    Map<String, String> headers = new HashMap<>();
                                                    headers.put("Access-Control-Allow-Origin", "*");
                                                    resourceResponse.setResponseHeaders(headers);
                                                }

                                                // A successful image download counts as rendered,
                                                // possibly before the customJsPassbackTimeout delay
                                                // has passed.
                                                if (mimeType.startsWith("image/")
                                                        && !hasRenderedEventFired.getAndSet(true)) {
                                                    Vlog.v(LOG_TAG, "Possible ad image downloaded successfully");
                                                    if (isOmEnabled) {
                                                        OmFacade.onAdViewReady(requestId, webView);
                                                        OmFacade.onAdLoaded(requestId, null);
                                                        OmFacade.onAdShown(requestId);
                                                    }
                                                    onEvent(new AdRendererEvent(AdRendererEvent.Type.RENDERED));
                                                }
                                                return resourceResponse;
                                            }
                                            // A non-200 status releases the connection, and the
                                            // request then falls through to default loading.
                                            connection.disconnect();

                                        } catch (Exception e) {
                                            Vlog.w(LOG_TAG, "Exception intercepting and fetching image for URL " + url);
                                            e.printStackTrace();

                                            if (connection != null) {
                                                connection.disconnect();
                                            }

                                        }
                                    }
                                }
                            }
                            return super.shouldInterceptRequest(view, url);
                        }
                    });
                } catch (Exception e) {
                    Vlog.w(LOG_TAG, "Exception creating WebView: " + e.getMessage());
                    onEvent(new AdRendererEvent(AdRendererEvent.Type.FAILED_TO_LOAD, Reason.UNKNOWN));
                }

                return null;
            }
        }.async();
    }

    @Override
    public View getView() {
        // Returns null after the destroyRenderer() teardown task has run.
        return adView;
    }

    @Override
    public void start() {
        // An ad already failed by failAd() is turned into a render failure without loading
        // anything.
        if (hasLoadFailed.get()) {
            hasRenderFailed.set(true);
            onEvent(new AdRendererEvent(AdRendererEvent.Type.FAILED_TO_RENDER));
            return;
        }

        new UiTask<Void>(LOG_TAG + "_start") {
            @Override
            protected Void run() {
                synchronized (lock) {
                    if (adView != null && webView != null) {
                        adView.addView(webView);
                        if (isOmEnabled) {
                            // OM injection rewrites the stored HTML, so the injected version is
                            // what gets loaded.
                            mraidHtml = OmFacade.injectOmSdk(requestId, mraidHtml);
                        }
                        // The base URL makes the page origin match MRAID_JS_URL, which is what the
                        // interception in shouldInterceptRequest relies on.
                        webView.loadDataWithBaseURL(BASE_URL, mraidHtml, "text/html", "utf-8", null);
                    }

                    return null;
                }
            }
        }.async();
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void dismiss() {
        dismissAd();
    }

    @Override
    public void destroyRenderer() {

        synchronized (lock) {
            // getAndSet makes teardown run once, even when dismiss paths and the host both call
            // it.
            if (isDestroyed.getAndSet(true)) {
                return;
            }

            super.destroy();

            if (isOmEnabled) {
                OmFacade.destroy(requestId);
            }

            if (mraidExposureTracker != null) {
                mraidExposureTracker.destroy();
                mraidExposureTracker = null;
            }

            if (mraidFacade != null) {
                mraidFacade.destroy();
                mraidFacade = null;
            }

            // Removing the listener and nulling the field means load() will not register it again
            // if it runs later.
            MraidEventManager.removeListener(requestId, mraidEventListener);
            mraidEventListener = null;

            if (hostAvailabilityTimer != null) {
                hostAvailabilityTimer.cancel();
                hostAvailabilityTimer = null;
            }
            if (exposureUpdateTimer != null) {
                exposureUpdateTimer.cancel();
                exposureUpdateTimer = null;
            }

            // Unregistering needs the context, which the UI task below sets to null only
            // afterwards. If the context is already null, the observer stays registered.
            if (context != null) {
                context.getApplicationContext().getContentResolver().unregisterContentObserver(contentObserver);
            }
            contentObserver = null;
            audioManager = null;
        }

        // View teardown runs on the UI thread after the non-view resources are released. Popup,
        // views and WebViews are cleared before the context is set to null.
        new UiTask<Void>(LOG_TAG + "_destroyRenderer") {
            @Override
            protected Void run() {
                synchronized (lock) {
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                        popupWindow = null;
                    }
                    popupWindowLeft = null;
                    popupWindowTop = null;
                    if (adView != null) {
                        adView.removeAllViews();
                        adView = null;
                    }

                    closeButton = null;
                    closeEventRegion = null;
                    banner = null;
                    if (expandedWebView != null) {
                        Util.cleanupWebView(expandedWebView);
                        expandedWebView = null;
                    }
                    if (webView != null) {
                        // The WebView is detached from whatever parent it has, banner host or
                        // popup content, before cleanup.
                        if (webView.getParent() != null && webView.getParent() instanceof ViewGroup) {
                            ((ViewGroup) webView.getParent()).removeView(webView);
                        }
                        Util.cleanupWebView(webView);
                        webView = null;
                    }

                    context = null;
                    return null;
                }
            }
        }.async(1000);
    }

    @Override
    public void destroyAd() {
        // Only the first call reaches the facade.
        if (isAdDestroyed.getAndSet(true)) {
            return;
        }

        synchronized (lock) {
            if (mraidFacade != null) {
                mraidFacade.onAdDismissed();
            }
        }
    }

    /**
     * Moves the adView into a PopupWindow of the given pixel size at the given screen offset. The
     * two alignment arguments are RelativeLayout rule verbs placing a 50 dp transparent close
     * area, which calls collapseResizedAd().
     */
    public void resizeAd(final int offsetX,
                         final int offsetY,
                         final int width,
                         final int height,
                         final int closeButtonAlignmentRelativeToHost,
                         final int closeButtonAlignmentRelativeToAd) {

        new UiTask<Void>(LOG_TAG + "_resizeAd") {
            @Override
            protected Void run() {
                synchronized (lock) {
                    // A detached or destroyed adView makes the resize a silent no-op.
                    if (context == null
                            || adView == null
                            || adView.getLayoutParams() == null
                            || adView.getParent() == null) {
                        return null;
                    }

                    ViewGroup.LayoutParams existingLayoutParams = adView.getLayoutParams();

                    existingLayoutParams.width = width;
                    existingLayoutParams.height = height;
                    if (existingLayoutParams instanceof RelativeLayout.LayoutParams) {
                        RelativeLayout.LayoutParams relativeLayoutParams =
                                (RelativeLayout.LayoutParams) existingLayoutParams;
                        // addRule with 0 removes centering, which is restored only when the ad
                        // collapses back into a banner.
                        relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                    }

                    adView.setLayoutParams(existingLayoutParams);

                    closeEventRegion = new Button(context);
                    RelativeLayout.LayoutParams closeEventRegionParams = new RelativeLayout.LayoutParams(
                            Util.dipToPx(context, 50), Util.dipToPx(context, 50));
                    closeEventRegionParams.addRule(closeButtonAlignmentRelativeToHost);
                    closeEventRegionParams.addRule(closeButtonAlignmentRelativeToAd);
                    closeEventRegion.setLayoutParams(closeEventRegionParams);
                    closeEventRegion.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    closeEventRegion.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            collapseResizedAd();
                        }
                    });
                    adView.addView(closeEventRegion);
                    if (isOmEnabled) {
                        OmFacade.onCloseButtonAdded(requestId, closeEventRegion);
                    }

                    // The adView has to leave the banner before it can become popup content. The
                    // banner reference is kept so collapse can put it back.
                    if (adView.getParent() instanceof ValvonexBanner) {
                        banner = (ValvonexBanner) adView.getParent();
                        banner.removeView(adView);
                    }

                    ViewGroup activityContentContainer = Util.getActivityContent(context);

                    if (popupWindow != null) {
                        popupWindow.dismiss();
                        popupWindow = null;
                    }
                    popupWindow = new PopupWindow(width, height);
                    // Clipping is disabled so the popup may extend past the screen edges. For
                    // example, offset 20,100 with 600x300 places the popup at (20,100), and
                    // getAdPosition() reports those offsets.
                    popupWindow.setClippingEnabled(false);
                    popupWindow.setContentView(adView);
                    popupWindow.showAtLocation(activityContentContainer, Gravity.TOP | Gravity.LEFT, offsetX, offsetY);
                    popupWindowLeft = offsetX;
                    popupWindowTop = offsetY;

                    if (mraidFacade != null) {
                        mraidFacade.onAdResized();
                    }

                    if (isOmEnabled) {
                        OmFacade.onAdSizeChanged(requestId, webView);
                    }

                    return null;
                }
            }
        }.async();
    }

    /**
     * When url is non-empty, the content is fetched synchronously on the calling thread before any
     * UI work. An empty or failed fetch reports onAdFailedToExpand and leaves the ad unchanged. An
     * empty url expands the existing webView in place.
     */
    public void expandAd(final String url,
                         final int width,
                         final int height,
                         final boolean useCustomClose,
                         final boolean allowOrientationChange,
                         final String forceOrientation) {
        final StringBuilder expandedContent = new StringBuilder();
        if (!TextUtils.isEmpty(url)) {
            BackgroundTask<String> backgroundTask = new HttpTask(url, HttpTask.RequestMethod.GET,
                    null, null);
            backgroundTask.run();
            TaskResult<String> expandTaskResult = backgroundTask.waitForResult();
            backgroundTask.destroy();

            if (expandTaskResult.isOk()) {
                expandedContent.append(expandTaskResult.getValue());
            }

            if (expandedContent.length() == 0) {
                synchronized (lock) {
                    if (mraidFacade != null) {
                        mraidFacade.onAdFailedToExpand("Content of expand URL is empty");
                    }
                    return;
                }
            }
        }

        new UiTask<Void>(LOG_TAG + "_expandAd") {
            @Override
            protected Void run() {
                try {
                    synchronized (lock) {
                        if (context == null
                                || adView == null
                                || adView.getLayoutParams() == null
                                || adView.getParent() == null
                                || mraidFacade == null) {
                            // If any guard fails, the method returns here and EXPANDED is never
                            // reported.
                            return null;
                        }

                        // Banner refresh is paused while the ad is expanded. collapseExpandedAd()
                        // resumes it.
                        MraidEventManager.fireShouldPauseBannerRefreshEvent(requestId);

                        // Two-part expand: the new WebView shares the facade bridge, and the
                        // original webView is swapped out of the adView for it.
                        if (expandedContent.length() > 0) {
                            expandedWebView = DefaultWebView.create(context);
                            expandedWebView.addJavascriptInterface(mraidFacade, "ValvonexMraidJsBridge");
                            expandedWebView.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    super.onPageFinished(view, url);

                                    Vlog.d(LOG_TAG, "Expanded WebView onPageFinished() called");

                                    synchronized (lock) {
                                        if (mraidFacade == null) {
                                            return;
                                        }
                                        if (webView != null) {
                                            // Order matters here: the original view is told it
                                            // expanded, then the facade is re-pointed and
                                            // initialized on the new view, and only then is the
                                            // new view told it expanded.
                                            mraidFacade.onAdExpanded(webView);
                                        }
                                        mraidFacade.setWebView(expandedWebView);
                                        mraidFacade.init(adType);
                                        if (expandedWebView != null) {
                                            mraidFacade.onAdExpanded(expandedWebView);
                                        }

                                        new UiTask<Void>(LOG_TAG + "_onPageFinished_expandediew") {
                                            @Override
                                            protected Void run() {
                                                synchronized (lock) {
                                                    if (expandedWebView != null && mraidFacade != null) {
                                                        // The expanded host always reports offset 0,0 and
                                                        // the default size, 200 ms after its page finishes.
                                                        mraidFacade.onHostReady(expandedWebView, 0, 0, defaultWidth, defaultHeight);
                                                    }
                                                    return null;
                                                }
                                            }
                                        }.async(200);
                                    }
                                }
                            });
                            // Relative resources in the fetched content resolve against the SDK's
                            // MRAID asset folder.
                            expandedWebView.loadDataWithBaseURL("file:///android_asset/valvonex/mraid/", expandedContent.toString(),
                                    "text/html", "utf-8", "");

                            adView.removeAllViews();
                            adView.addView(expandedWebView);
                        }

                        setOrientationRules(allowOrientationChange, forceOrientation);

                        ViewGroup.LayoutParams existingLayoutParams = adView.getLayoutParams();

                        existingLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                        existingLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                        if (existingLayoutParams instanceof RelativeLayout.LayoutParams) {
                            RelativeLayout.LayoutParams relativeLayoutParams =
                                    (RelativeLayout.LayoutParams) existingLayoutParams;
                            relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                        }

                        adView.setLayoutParams(existingLayoutParams);


                        LayoutInflater inflater = LayoutInflater.from(context);
                        closeButton = (Button) inflater.inflate(
                                R.layout.close_button, adView, false);

                        // With custom close, the button is transparent and has no text, but it
                        // still covers its area and still collapses the ad on click.
                        if (useCustomClose) {
                            closeButton.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            closeButton.setText("");
                        }

                        closeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                collapseExpandedAd();
                            }
                        });
                        adView.addView(closeButton);
                        if (isOmEnabled) {
                            OmFacade.onCloseButtonAdded(requestId, closeButton);
                        }


                        ((RelativeLayout.LayoutParams) closeButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        ((RelativeLayout.LayoutParams) closeButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                        if (adView.getParent() instanceof ValvonexBanner) {
                            banner = (ValvonexBanner) adView.getParent();
                            banner.removeView(adView);
                        }

                        ViewGroup activityContentContainer = Util.getActivityContent(context);

                        if (popupWindow != null) {
                            popupWindow.dismiss();
                            popupWindow = null;
                        }
                        // A full-screen popup at 0,0 shows the expanded ad over the activity
                        // content.
                        popupWindow = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        popupWindow.setContentView(adView);
                        popupWindow.showAtLocation(activityContentContainer, Gravity.TOP | Gravity.LEFT, 0, 0);
                        popupWindowLeft = 0;
                        popupWindowTop = 0;

                        if (isOmEnabled) {
                            OmFacade.onAdViewReplaced(requestId, expandedWebView);
                        }

                        // An in-place expand has no page finish to trigger onAdExpanded, so the
                        // facade is notified here instead.
                        if (expandedContent.length() == 0) {
                            if (mraidFacade != null) {
                                mraidFacade.onAdExpanded();
                            }
                        }
                    }
                    onEvent(new AdRendererEvent(AdRendererEvent.Type.EXPANDED));
                } catch (Exception e) {
                    Vlog.w(LOG_TAG, "Exception expanding ad: " + e.toString());
                }
                return null;
            }
        }.async();
    }

    /**
     * Reports COLLAPSED and points the facade back at the original webView before the views are
     * restored. Orientation is unlocked, because allowOrientationChange=true always results in
     * UNSPECIFIED.
     */
    public void collapseExpandedAd() {
        onEvent(new AdRendererEvent(AdRendererEvent.Type.COLLAPSED));
        synchronized (lock) {
            if (mraidFacade != null) {
                mraidFacade.setWebView(webView);
            }
        }
        MraidEventManager.fireExpandedAdCollapsedByAdEvent(requestId);

        setOrientationRules(true, "portrait");

        new UiTask<Void>(LOG_TAG + "_collapsedExpandedAd") {
            @Override
            protected Void run() {
                synchronized (lock) {
                    if (adView == null
                            || adView.getLayoutParams() == null
                            || adView.getParent() == null || webView == null) {
                        return null;
                    }
                    // Clearing the adView also drops the close button and any expanded WebView
                    // before the original webView is put back.
                    adView.removeAllViews();
                    if (isOmEnabled) {
                        OmFacade.onCloseButtonRemoved(requestId, closeButton);
                    }
                    adView.addView(webView);

                    if (expandedWebView != null) {
                        Util.cleanupWebView(expandedWebView);
                        expandedWebView = null;
                    }
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                        popupWindow = null;
                    }
                    popupWindowLeft = null;
                    popupWindowTop = null;

                    // Back in a banner, the adView regains its default size and centering. With no
                    // banner, the adView just leaves the dismissed popup.
                    if (banner != null) {
                        banner.addView(adView);
                        RelativeLayout.LayoutParams bannerAdLayoutParams =
                                (RelativeLayout.LayoutParams) adView.getLayoutParams();
                        bannerAdLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        bannerAdLayoutParams.width = defaultWidth;
                        bannerAdLayoutParams.height = defaultHeight;
                        adView.setLayoutParams(bannerAdLayoutParams);
                    }

                    if (isOmEnabled) {
                        OmFacade.onAdViewReplaced(requestId, webView);
                    }

                    if (mraidFacade != null) {
                        mraidFacade.onAdCollapsed();
                    }
                }
                // Runs even after teardown fields are set to null, but not when the guard above
                // returned early.
                MraidEventManager.fireShouldResumeBannerRefreshEvent(requestId);

                return null;
            }
        }.async();
    }

    /**
     * Undoes resizeAd(): it drops the close region, puts webView back, dismisses the popup and
     * restores banner sizing. Orientation and the facade's WebView are left as they are.
     */
    public void collapseResizedAd() {
        new UiTask<Void>(LOG_TAG + "_collapsedResizedAd") {
            @Override
            protected Void run() {
                synchronized (lock) {
                    if (adView == null
                            || adView.getLayoutParams() == null
                            || adView.getParent() == null || webView == null) {
                        return null;
                    }
                    adView.removeAllViews();
                    if (isOmEnabled) {
                        OmFacade.onCloseButtonRemoved(requestId, closeEventRegion);
                    }
                    adView.addView(webView);
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                        popupWindow = null;
                    }
                    popupWindowLeft = null;
                    popupWindowTop = null;

                    if (banner != null) {
                        banner.addView(adView);
                        RelativeLayout.LayoutParams bannerAdLayoutParams =
                                (RelativeLayout.LayoutParams) adView.getLayoutParams();
                        bannerAdLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        bannerAdLayoutParams.width = defaultWidth;
                        bannerAdLayoutParams.height = defaultHeight;
                        adView.setLayoutParams(bannerAdLayoutParams);
                        if (isOmEnabled) {
                            OmFacade.onAdSizeChanged(requestId, webView);
                        }
                    }

                    if (mraidFacade != null) {
                        mraidFacade.onAdCollapsed();
                    }
                }
                return null;
            }
        }.async();
    }

    /**
     * Order: notify the facade once, broadcast ad-initiated dismissal, report DISMISSED, then
     * destroy.
     */
    public void dismissAd() {
        destroyAd();

        MraidEventManager.fireAdDismissedByAdEvent(requestId);
        onEvent(new AdRendererEvent(AdRendererEvent.Type.DISMISSED));
        destroy();
    }

    public void dismissExpandedAd() {
        onEvent(new AdRendererEvent(AdRendererEvent.Type.COLLAPSED));
        try {
            // Blocks the calling thread for 100 ms between COLLAPSED and dismissal. An interrupt
            // is only printed, and dismissal still runs.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        dismissAd();
    }

    public void failAd() {
        // Only the first call reports FAILED_TO_LOAD with INVALID_AD_CONTENT.
        if (!hasLoadFailed.get()) {
            hasLoadFailed.set(true);
            onEvent(new AdRendererEvent(AdRendererEvent.Type.FAILED_TO_LOAD, Reason.INVALID_AD_CONTENT));
        }
    }

    public void openUrl(String url) {
        // CLICKED is reported before the launch attempt, so it counts even if no browser is found.
        // Unlike shouldOverrideUrlLoading, no recent tap is required here.
        onEvent(new AdRendererEvent(AdRendererEvent.Type.CLICKED));
        try {
            synchronized (lock) {
                if (context != null) {
                    context.startActivity(createViewIntent(url));
                }
            }
        } catch (ActivityNotFoundException e) {
            Vlog.w(LOG_TAG, "Cannot handle mraid.open() because no web browser is installed");
        } catch (Exception e) {
            Vlog.w(LOG_TAG, "Exception handling mraid.open(): " + e.toString());
        }
    }

    /**
     * Returns all zeros when detached or destroyed. While a popup shows, its recorded offsets are
     * used; otherwise the offsets are measured relative to the activity content.
     */
    public MraidPosition getAdPosition() {
        synchronized (lock) {
            MraidPosition position = new MraidPosition(0, 0, 0, 0);
            if (context == null || adView == null || adView.getParent() == null) {
                return position;
            }
            if (popupWindow != null) {
                position = new MraidPosition(popupWindowLeft == null ? 0 : popupWindowLeft,
                        popupWindowTop == null ? 0 : popupWindowTop,
                        adView.getWidth(),
                        adView.getHeight());
            } else {
                ViewGroup activityContentView = Util.getActivityContent(context);
                if (activityContentView == null) {
                    return position;
                }
                try {
                    Rect offsetRect = Util.getOffsets(activityContentView, adView);
                    position = new MraidPosition(offsetRect.left,
                            offsetRect.top,
                            adView.getWidth(),
                            adView.getHeight());

                } catch (Exception e) {
                    return position;
                }
            }
            return position;
        }
    }

    /**
     * The rules event is always fired. The Activity orientation is changed only for
     * non-interstitial ads whose current context is an Activity.
     */
    public void setOrientationRules(boolean allowOrientationChange, String forceOrientation) {
        MraidEventManager.fireOrientationRulesChangedEvent(requestId, allowOrientationChange, forceOrientation);

        if (adType == AdType.INTERSTITIAL) {
            return;
        }

        final Activity activity;
        synchronized (lock) {
            if (context != null && (context instanceof Activity)) {
                activity = (Activity) context;
            } else {
                return;
            }
        }

        if (!allowOrientationChange) {
            switch (forceOrientation) {
                case "landscape":
                    // A reverse-landscape request is kept as it is, so forcing landscape does not
                    // flip an already reversed screen.
                    if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    } else {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                    break;
                case "portrait":
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                // Any value other than landscape or portrait unlocks orientation.
                default:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    break;
            }
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    public boolean hasRecentUserInteraction() {
        // For example, a tap at 10000 ms checked at 10800 gives 800 < 1000, which is true, while a
        // check at 11000 gives false.
        return System.currentTimeMillis() - lastTapActionDownTime.get() < 1000L;
    }

    private static Intent createViewIntent(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // With no component, the system resolves the handler, which can be any browsable activity.
        intent.setComponent(null);
        return intent;
    }

    private WebResourceResponse loadMraidJs() {
        // Injects the limited script into the page first, through Util.runJs with 500L, before
        // serving the full mraid.js.
        String limitedMraidJs = Util.readAsset(context, "valvonex/mraid/limited_mraid.js");
        Util.runJs(webView, limitedMraidJs, 500L);

        String mraidJs = Util.readAsset(context, "valvonex/mraid/mraid.js");
        try {
            // Any exception while building the stream returns null, so the caller falls back to
            // default request handling.
            InputStream targetStream = new ByteArrayInputStream(mraidJs.getBytes(Charset.forName("UTF-8")));
            return new WebResourceResponse("application/javascript", "utf-8", targetStream);
        } catch (Exception e) {
            return null;
        }
    }
}
