/*
 * Interstitial events: the load outcome from loadAd, then shown, failed to show, clicked and
 * dismissed from showAd.
 */
package com.valvonex.sdk;

public interface ValvonexInterstitialListener {
    void onAdLoaded(ValvonexInterstitial valvonexInterstitial);

    void onAdFailedToLoad(ValvonexInterstitial valvonexInterstitial, Reason reason);

    void onAdShown(ValvonexInterstitial valvonexInterstitial);

    void onAdFailedToShow(ValvonexInterstitial valvonexInterstitial, Reason reason);

    void onAdClicked(ValvonexInterstitial valvonexInterstitial);

    void onAdDismissed(ValvonexInterstitial valvonexInterstitial);
}
