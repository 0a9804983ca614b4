/*
 * Acts as the MAX mediation host around AppLovinValvonexCustomEvent: the adapter gets the same
 * kind of server parameters and local extras a host would pass, and each listener prints its
 * calls. Three boolean fields are set inside listener callbacks and polled by Wait.until, which
 * orders the steps: banner load, interstitial load, show, close, then destroy. The same parameters
 * object and listener are used for both loading and showing the interstitial. The interstitial is
 * closed by searching the latest dialog for a view whose text matches "Close". After onDestroy the
 * main looper is drained before the banner's remaining child count and the server's tracking hits
 * are printed.
 */
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.sdk.AppLovinSdk;
import com.valvonex.sdk.customevent.AppLovinValvonexCustomEvent;
import com.valvonex.sdk.testing.Wait;
import com.valvonex.sdk.util.Config;

import adserver.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * Does what the MAX host does with the adapter, against the stand-in ad server: creates it,
 * initializes it, loads a banner (zone 2003) and puts its view on screen, loads and shows an
 * interstitial (zone 2004) and closes it, then destroys the adapter. Each listener call is printed.
 * Run with: mvn -B test -Dtest=MaxHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class MaxHostExample {
    /**
     * Set from the listener callbacks and polled by Wait.until to move to the next step.
     */
    private boolean bannerLoaded = false;
    private boolean interstitialLoaded = false;
    private boolean interstitialHidden = false;

    @Test
    public void run() throws Exception {
        AdServer server = AdServer.start(new File("examples/inventory/inventory.json"));
        Config.setAdServerUrl(server.getBaseUrl());
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        AppLovinValvonexCustomEvent adapter = new AppLovinValvonexCustomEvent(AppLovinSdk.getInstance(activity));
        // The initialization result is only printed; nothing waits for it before the banner load
        // starts.
        adapter.initialize(new MaxAdapterInitializationParameters(), activity,
                (status, errorMessage) -> System.out.println("initialize: " + status));

        // The same server parameters and local extras go into the banner and the interstitial
        // requests; only the zone string differs.
        Bundle serverParameters = new Bundle();
        serverParameters.putString("app_id", "1001");
        Map<String, Object> localExtras = Map.of("VALVONEX_REQUEST_TOKEN", "example-token");

        adapter.loadAdViewAd(new MaxAdapterResponseParameters(serverParameters, "2003", localExtras),
                MaxAdFormat.BANNER, activity, new MaxAdViewAdapterListener() {
                    @Override
                    public void onAdViewAdLoaded(View adView) {
                        // The returned view is treated as a ViewGroup with at least one child, and
                        // is attached to the activity's content view so the banner is on screen.
                        System.out.println("banner: onAdViewAdLoaded " + adView.getClass().getSimpleName()
                                + " holding " + ((ViewGroup) adView).getChildAt(0).getClass().getSimpleName());
                        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(adView);
                        bannerLoaded = true;
                    }

                    @Override
                    public void onAdViewAdLoadFailed(MaxAdapterError error) {
                        System.out.println("banner: onAdViewAdLoadFailed " + error.getMessage());
                    }

                    @Override
                    public void onAdViewAdDisplayed() {
                        System.out.println("banner: onAdViewAdDisplayed");
                    }

                    @Override
                    public void onAdViewAdClicked() {
                        System.out.println("banner: onAdViewAdClicked");
                    }

                    @Override
                    public void onAdViewAdExpanded() {
                        System.out.println("banner: onAdViewAdExpanded");
                    }

                    @Override
                    public void onAdViewAdCollapsed() {
                        System.out.println("banner: onAdViewAdCollapsed");
                    }
                });
        // The banner must be attached before the interstitial starts, because the child count
        // printed after onDestroy is read from this view.
        Wait.until(() -> bannerLoaded);

        MaxAdapterResponseParameters interstitialParameters =
                new MaxAdapterResponseParameters(serverParameters, "2004", localExtras);
        MaxInterstitialAdapterListener interstitialListener = new MaxInterstitialAdapterListener() {
            @Override
            public void onInterstitialAdLoaded() {
                System.out.println("interstitial: onInterstitialAdLoaded");
                interstitialLoaded = true;
            }

            @Override
            public void onInterstitialAdLoadFailed(MaxAdapterError error) {
                System.out.println("interstitial: onInterstitialAdLoadFailed " + error.getMessage());
            }

            @Override
            public void onInterstitialAdDisplayed() {
                System.out.println("interstitial: onInterstitialAdDisplayed");
            }

            @Override
            public void onInterstitialAdDisplayFailed(MaxAdapterError error) {
                System.out.println("interstitial: onInterstitialAdDisplayFailed " + error.getMessage());
            }

            @Override
            public void onInterstitialAdClicked() {
                System.out.println("interstitial: onInterstitialAdClicked");
            }

            @Override
            public void onInterstitialAdHidden() {
                System.out.println("interstitial: onInterstitialAdHidden");
                interstitialHidden = true;
            }
        };
        adapter.loadInterstitialAd(interstitialParameters, activity, interstitialListener);
        // showInterstitialAd is called only after the loaded callback, with the same parameters
        // and listener used for the load.
        Wait.until(() -> interstitialLoaded);
        adapter.showInterstitialAd(interstitialParameters, activity, interstitialListener);

        // The user closes the stand-in's full-screen dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // findViewsWithText collects every matching view in the dialog's tree, and get(0) throws
        // if no close view exists.
        ArrayList<View> closeButtons = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(closeButtons, "Close", View.FIND_VIEWS_WITH_TEXT);
        closeButtons.get(0).performClick();
        Wait.until(() -> interstitialHidden);

        // idleMainLooper runs the tasks queued on the main looper, so any teardown the adapter
        // posted there has run before the banner's child count is read.
        adapter.onDestroy();
        ShadowLooper.idleMainLooper();
        // Reads the first child of the content view, the banner view attached at load time, and
        // prints how many views it still holds.
        System.out.println("after onDestroy: banner holds " + ((ViewGroup) ((ViewGroup) activity
                .findViewById(android.R.id.content)).getChildAt(0)).getChildCount() + " views");
        System.out.println("tracking hits: " + server.getTrackingHits());
        server.stop();
    }
}
