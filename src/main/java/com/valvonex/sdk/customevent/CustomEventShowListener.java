/*
 * Callbacks a custom event makes once its ad is shown, from the show outcome through clicks,
 * expansion, video progress and dismissal.
 */
package com.valvonex.sdk.customevent;

import com.valvonex.sdk.Reason;

public interface CustomEventShowListener {
    void onAdShown();

    void onAdFailedToShow(Reason reason);

    void onAdClicked();

    void onAdExpanded();

    void onAdCollapsed();

    void onAdVideoStarted();

    void onAdVideoCompleted();

    void onAdDismissed();
}
