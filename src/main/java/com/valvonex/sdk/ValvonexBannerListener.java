/*
 * A banner's events; onAdLoaded comes after the ad has been shown, and onAdFailed covers both load
 * and show failures.
 */
package com.valvonex.sdk;

public interface ValvonexBannerListener {
    void onAdLoaded(ValvonexBanner valvonexBanner);

    void onAdFailed(ValvonexBanner valvonexBanner, Reason reason);

    void onAdClicked(ValvonexBanner valvonexBanner);

    void onAdExpanded(ValvonexBanner valvonexBanner);

    void onAdCollapsed(ValvonexBanner valvonexBanner);

    void onAdVideoStarted(ValvonexBanner valvonexBanner);

    void onAdVideoCompleted(ValvonexBanner valvonexBanner);
}
