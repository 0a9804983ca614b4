/*
 * Runs the SDK end to end under Robolectric against a local ad server loaded from an inventory
 * file. Every listener reports through print, which echoes the callback and appends it to the
 * shared callbacks list. The Wait.until conditions poll that list, so each step starts only after
 * the callback it depends on has been recorded. The run acts as the ad page by taking the
 * JavaScript bridge objects registered on the shadowed WebViews and calling them directly. It
 * clicks views located with the depth-first find helper, then prints the server's tracking hits
 * and destroys the ads before stopping the server.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.applovin.mediation.ads.MaxAdView;
import com.iab.omid.library.vrtcal.Omid;
import com.valvonex.sdk.Reason;
import com.valvonex.sdk.ValvonexBanner;
import com.valvonex.sdk.ValvonexBannerListener;
import com.valvonex.sdk.ValvonexInterstitial;
import com.valvonex.sdk.ValvonexInterstitialListener;
import com.valvonex.sdk.ValvonexSdk;
import com.valvonex.sdk.ValvonexSdkListener;
import com.valvonex.sdk.ad.WebViewVastAdRenderer;
import com.valvonex.sdk.ad.mraid.MraidFacade;
import com.valvonex.sdk.testing.PageLoadingShadowWebView;
import com.valvonex.sdk.testing.Wait;
import com.valvonex.sdk.util.Config;

import adserver.AdServer;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * An app's Activity initializes the SDK on the stand-in ad server, shows four banners and an
 * interstitial, and prints each callback, then the tracking hits that the server recorded. It
 * plays the ad page's part: the creatives' bridge calls and the user's taps.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = PageLoadingShadowWebView.class)
public class AppExample {
    /**
     * Listeners may run on other threads (the SDK listener is called from the init task) while the
     * test thread polls this list, so it is a copy-on-write list that can be read and appended
     * concurrently.
     */
    private final List<String> callbacks = new CopyOnWriteArrayList<>();

    /**
     * The only place listeners record anything, so entries appear in arrival order; showBanner
     * relies on the list size growing by one per callback.
     */
    private void print(String callback) {
        System.out.println(callback);
        callbacks.add(callback);
    }

    @Test
    public void run() throws Exception {
        AdServer server = AdServer.start(new File("examples/inventory/inventory.json"));
        // Must come before ValvonexSdk.init and any ad load, because init builds its request URL
        // from Config.getAdServerUrl().
        Config.setAdServerUrl(server.getBaseUrl());
        // setup() drives the activity through its creation lifecycle so that it can take a content
        // view and host the banners.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(layout);

        ValvonexSdk.init(activity, 1001, new ValvonexSdkListener() {
            @Override
            public void onSdkInitialized() {
                print("SDK: onSdkInitialized");
            }

            @Override
            public void onSdkFailedToInitialize(Reason reason) {
                print("SDK: onSdkFailedToInitialize " + reason);
            }
        });
        // Either init callback satisfies this wait, so the run goes on to load ads even when init
        // reported a failure.
        Wait.until(() -> !callbacks.isEmpty());
        System.out.println("OM active: " + Omid.isActive());

        // Display zone (MRAID): the creative asks for its position, then opens a URL on a click.
        ValvonexBanner display = showBanner(layout, 2001);
        // find returns the first WebView inside the banner, and the shadow returns whatever object
        // was registered under that bridge name; the cast holds only if the display renderer
        // registered an MraidFacade.
        MraidFacade mraid = (MraidFacade) shadowOf(find(display, WebView.class))
                .getJavascriptInterface("ValvonexMraidJsBridge");
        // Calls the bridge as the creative's JavaScript would, with no page script involved.
        System.out.println("creative 2001: getCurrentPosition() = " + mraid.getCurrentPosition());
        mraid.openUrl(server.getBaseUrl() + "/files/landing.html");
        // Checks whether the HTML last passed to loadDataWithBaseURL contains the OM marker text,
        // i.e. whether the OM script was injected into the page.
        System.out.println("creative 2001: OM script in page = " + shadowOf(find(display, WebView.class))
                .getLastLoadDataWithBaseURL().data.contains("omsdkStandIn"));
        // Two-part expand from a URL, with the Close button; then the creative collapses it.
        mraid.expandAd(server.getBaseUrl() + "/files/expand.html", 320, 480, false, true, "none");
        // Collapse is requested only after the expanded callback is recorded, so the two callbacks
        // are observed in order.
        Wait.until(() -> callbacks.contains("banner 2001: onAdExpanded"));
        mraid.collapseExpandedAd();
        Wait.until(() -> callbacks.contains("banner 2001: onAdCollapsed"));

        // Video zone (VAST): the page reports the video playing to its end, and a tap.
        ValvonexBanner video = showBanner(layout, 2002);
        WebViewVastAdRenderer.VastJsBridge vast = (WebViewVastAdRenderer.VastJsBridge)
                shadowOf(find(video, WebView.class)).getJavascriptInterface("ValvonexVastJsBridge");
        // The calls follow a full playback in order: start, the three quartile points, completion,
        // then the click.
        vast.onVideoStarted(10f, 1f);
        vast.onVideoFirstQuartile();
        vast.onVideoMidpoint();
        vast.onVideoThirdQuartile();
        vast.onVideoCompleted();
        vast.onVideoClicked();
        // Robolectric keeps the log output, so reading the entries for this tag shows which of the
        // bridge calls above were forwarded as OM events.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WebViewVideoOmFacade")) {
            if (item.msg.startsWith("OM event for onVideo")) {
                System.out.println("creative 2002: " + item.msg);
            }
        }

        // AppLovin banner, tapped; then the waterfall zone, whose first entry fails.
        ValvonexBanner appLovin = showBanner(layout, 2003);
        // Clicks the MaxAdView found inside banner 2003 directly, in place of a user tap.
        find(appLovin, MaxAdView.class).performClick();
        // showBanner returns after the first callback, so this line waits only until the waterfall
        // zone reports either a load or a failure.
        ValvonexBanner waterfall = showBanner(layout, 2005);

        ValvonexInterstitial interstitial = new ValvonexInterstitial(activity);
        interstitial.setAdListener(new ValvonexInterstitialListener() {
            @Override
            public void onAdLoaded(ValvonexInterstitial valvonexInterstitial) {
                print("interstitial: onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(ValvonexInterstitial valvonexInterstitial, Reason reason) {
                print("interstitial: onAdFailedToLoad " + reason);
            }

            @Override
            public void onAdShown(ValvonexInterstitial valvonexInterstitial) {
                print("interstitial: onAdShown");
            }

            @Override
            public void onAdFailedToShow(ValvonexInterstitial valvonexInterstitial, Reason reason) {
                print("interstitial: onAdFailedToShow " + reason);
            }

            @Override
            public void onAdClicked(ValvonexInterstitial valvonexInterstitial) {
                print("interstitial: onAdClicked");
            }

            @Override
            public void onAdDismissed(ValvonexInterstitial valvonexInterstitial) {
                print("interstitial: onAdDismissed");
            }
        });
        interstitial.loadAd(2004);
        // showAd reports onAdFailedToShow unless a load has succeeded, so it must wait for
        // onAdLoaded first.
        Wait.until(() -> callbacks.contains("interstitial: onAdLoaded"));
        interstitial.showAd();
        // Takes the most recently shown dialog, clicks the first Button in its view tree, and then
        // waits for the dismissed callback that the click should produce.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class).performClick();
        Wait.until(() -> callbacks.contains("interstitial: onAdDismissed"));

        // The tracking hit for the shown interstitial can be recorded after the dismissed
        // callback, so the list is printed only once that hit is present.
        Wait.until(() -> server.getTrackingHits().contains("/track/2004/used"));
        System.out.println("Tracking hits:");
        for (String hit : server.getTrackingHits()) {
            System.out.println("  " + hit);
        }
        // Each destroy releases the banner's AdEngine; the server is stopped last so nothing still
        // running loses its endpoint.
        for (ValvonexBanner banner : List.of(display, video, appLovin, waterfall)) {
            banner.destroy();
        }
        interstitial.destroy();
        server.stop();
    }

    /**
     * Adds the banner to the layout before loading, because ValvonexBanner shows the ad into
     * itself as soon as it loads. The listener prefixes every entry with "banner <zoneId>: " so
     * waits elsewhere can match one zone.
     */
    private ValvonexBanner showBanner(LinearLayout layout, final int zoneId) throws InterruptedException {
        final String name = "banner " + zoneId + ": ";
        ValvonexBanner banner = new ValvonexBanner(layout.getContext());
        layout.addView(banner);
        banner.setAdListener(new ValvonexBannerListener() {
            @Override
            public void onAdLoaded(ValvonexBanner valvonexBanner) {
                print(name + "onAdLoaded");
            }

            @Override
            public void onAdFailed(ValvonexBanner valvonexBanner, Reason reason) {
                print(name + "onAdFailed " + reason);
            }

            @Override
            public void onAdClicked(ValvonexBanner valvonexBanner) {
                print(name + "onAdClicked");
            }

            @Override
            public void onAdExpanded(ValvonexBanner valvonexBanner) {
                print(name + "onAdExpanded");
            }

            @Override
            public void onAdCollapsed(ValvonexBanner valvonexBanner) {
                print(name + "onAdCollapsed");
            }

            @Override
            public void onAdVideoStarted(ValvonexBanner valvonexBanner) {
                print(name + "onAdVideoStarted");
            }

            @Override
            public void onAdVideoCompleted(ValvonexBanner valvonexBanner) {
                print(name + "onAdVideoCompleted");
            }
        });
        // The size is taken before loadAd so that a callback fired during loadAd still counts. For
        // example, with 3 entries recorded, count is 3 and the wait ends at the 4th entry, whether
        // that is onAdLoaded or onAdFailed.
        final int count = callbacks.size();
        banner.loadAd(zoneId);
        Wait.until(() -> callbacks.size() > count);
        return banner;
    }

    /**
     * The first view of the type in the tree, depth first.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        // A match on the starting view itself wins, so calling find on a view that already has the
        // requested type returns that view.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The instanceof test in the loop condition ends the loop at once for views that are not
        // groups; children are searched in index order, each one fully before the next.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        // Returns null when no view in the tree matches, so callers that dereference the result
        // assume the view exists.
        return null;
    }
}
