/*
 * Loads VALVONEX ad content from a custom event's JSON server extras and shows it in a host
 * ViewGroup. loadBannerAd parses the JSON, resolves the zone type, and builds an AdRenderer
 * through AdRendererFactory with a listener, then calls load. LOADED and FAILED_TO_LOAD go to the
 * load listener. showBannerAd must follow a load that created a renderer: it stores the container
 * and show listener, then starts rendering, and on RENDERED the renderer's view is added to the
 * container on the main thread. destroy posts cleanup to the main thread, which clears the view,
 * the renderer and the listener.
 */
package com.valvonex.sdk.customevent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ad.AdRenderer;
import com.valvonex.sdk.ad.AdRendererEvent;
import com.valvonex.sdk.ad.AdRendererFactory;
import com.valvonex.sdk.ad.AdRendererListener;
import com.valvonex.sdk.ad.AdType;
import com.valvonex.sdk.ad.ZoneType;
import com.valvonex.sdk.util.Vlog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom event banner that renders VALVONEX ad content with an AdRenderer and adds the rendered view to the banner view.
 * Load results go to the load listener. Render and interaction events go to the show listener,
 * which exists only after showBannerAd.
 */
public class ValvonexCustomEventBanner implements CustomEventBanner {
    private static final String LOG_TAG = "ValvonexCustomEventBanner";

    /**
     * Stays null until loadBannerAd gets a renderer from the factory. showBannerAd calls start on
     * it without a check, so it needs a load that reached adRenderer.load().
     */
    private AdRenderer adRenderer = null;
    private String requestId;
    private ViewGroup bannerView = null;
    /**
     * Set only by showBannerAd. Show-side renderer events that arrive before that, or after
     * destroy has run, are dropped by the null checks in the listener.
     */
    private CustomEventShowListener customEventShowListener = null;

    /**
     * The constructor is private, so instances come only from getInstance, which returns a new
     * object on every call.
     */
    private ValvonexCustomEventBanner() { }

    public static ValvonexCustomEventBanner getInstance(String data) {
        return new ValvonexCustomEventBanner();
    }

    @Override
    public void loadBannerAd(Context context,
                             final CustomEventLoadListener customEventLoadListener,
                             String serverExtras,
                             Map<String, Object> localExtras,
                             String requestToken) {
        // null if the valvonexRequestId extra is absent; it is passed to the renderer as is.
        requestId = (String)localExtras.get("valvonexRequestId");

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(serverExtras);
        }
        catch (JSONException e) {
            Vlog.w(LOG_TAG, "Cannot parse custom event data " + serverExtras);
            customEventLoadListener.onAdFailedToLoad(Reason.INTERNAL_SDK);
            return;
        }

        // The null check below covers any zoneType value that getByValue cannot map.
        ZoneType zoneType = ZoneType.getByValue(jsonObject.optString("zoneType"));

        if (zoneType == null) {
            Vlog.w(LOG_TAG, "Cannot load custom event because zone type cannot be determined");
            customEventLoadListener.onAdFailedToLoad(Reason.INTERNAL_SDK);
            return;
        }

        // Load events go to customEventLoadListener, which is captured when the listener is
        // created. Show events read the field each time an event arrives, so a show listener set
        // later by showBannerAd is picked up.
        AdRendererListener adRendererListener = new AdRendererListener() {
            @Override
            public void onEvent(AdRendererEvent event) {
                Vlog.v(LOG_TAG, "Renderer onEvent() called, with event " + event.getType());

                switch (event.getType()) {
                    case LOADED:
                        customEventLoadListener.onAdLoaded();
                        break;
                    case FAILED_TO_LOAD:
                        customEventLoadListener.onAdFailedToLoad(event.getReason());
                        break;
                    case RENDERED:
                        // Make sure that this happens on the main thread
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Posts on the main looper run in order, so a destroy posted
                                // before this runnable has already cleared bannerView, and the add
                                // is skipped.
                                if (bannerView != null) {
                                    bannerView.addView(adRenderer.getView());
                                }
                                if (customEventShowListener != null) {
                                    customEventShowListener.onAdShown();
                                }
                            }
                        });
                        break;
                    case FAILED_TO_RENDER:
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdFailedToShow(event.getReason());
                        }
                        break;
                    case CLICKED:
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdClicked();
                        }
                        break;
                    case EXPANDED:
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdExpanded();
                        }
                        break;
                    case COLLAPSED:
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdCollapsed();
                        }
                        break;
                    case VIDEO_STARTED:
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdVideoStarted();
                        }
                        break;
                    case VIDEO_COMPLETED:
                        if (customEventShowListener != null) {
                            customEventShowListener.onAdVideoCompleted();
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        // Missing keys fall back to these defaults: an empty creative, a width and height of 320,
        // OM disabled with empty partner and URL, and a passback timeout of 0.
        String creative = jsonObject.optString("creative", "");
        float adWidth = (float)jsonObject.optDouble("adWidth", 320);
        float adHeight = (float)jsonObject.optDouble("adHeight", 320);
        boolean isOmEnabled = jsonObject.optBoolean("isOmEnabled", false);
        String omPartnerName = jsonObject.optString("omPartnerName", "");
        String omSdkUrl = jsonObject.optString("omSdkUrl", "");
        long customJsPassbackTimeout = jsonObject.optLong("customJsPassbackTimeout", 0);

        this.adRenderer = AdRendererFactory.getAdRenderer(
                context,
                requestId,
                zoneType,
                AdType.BANNER,
                creative,
                adWidth,
                adHeight,
                isOmEnabled,
                omPartnerName,
                omSdkUrl,
                adRendererListener,
                customJsPassbackTimeout);

        // A null renderer is reported as INVALID_AD_CONTENT, unlike the JSON and zone type
        // failures above, which report INTERNAL_SDK.
        if (this.adRenderer == null) {
            Vlog.w(LOG_TAG, "AdRendererFactory returned null for zone type " + zoneType);
            customEventLoadListener.onAdFailedToLoad(Reason.INVALID_AD_CONTENT);
            return;
        }

        // The load result comes back asynchronously as a LOADED or FAILED_TO_LOAD event through
        // adRendererListener.
        adRenderer.load();
    }

    @Override
    public void showBannerAd(ViewGroup bannerView,
                             CustomEventShowListener customEventShowListener) {
        // The container and listener are stored before start so that events raised by start,
        // including RENDERED, find them set.
        this.bannerView = bannerView;
        this.customEventShowListener = customEventShowListener;
        adRenderer.start();
    }

    @Override
    public void destroy() {
        Vlog.v(LOG_TAG, "Destroying ValvonexCustomEventBanner");
        // Cleanup is posted to the main thread so that view removal happens on the UI thread and
        // runs after any RENDERED runnable already queued.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (bannerView != null) {
                    bannerView.removeAllViews();
                    bannerView = null;
                }

                if (adRenderer != null) {
                    adRenderer.destroyRenderer();
                    adRenderer = null;
                }

                customEventShowListener = null;
            }
        });
    }
}
