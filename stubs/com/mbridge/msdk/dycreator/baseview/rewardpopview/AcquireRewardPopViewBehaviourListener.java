// Stand-in for the other ad SDK's reward pop-view listener: what the pop-view tells the video view.
package com.mbridge.msdk.dycreator.baseview.rewardpopview;

public interface AcquireRewardPopViewBehaviourListener {
    void onReceivedSuccess(int reward);

    void onReceivedFail(String msg);

    void onOutOfContentClicked(float widthRange, float heightRange);
}
