// Stand-in for the other ad SDK's campaign, only the member that MBridgeVideoView$6 uses.
// It keeps the video complete time it is given so that a caller can read it.
package com.mbridge.msdk.foundation.entity;

public class CampaignEx {
    private int videoCompleteTime;

    public void setVideoCompleteTime(int videoCompleteTime) {
        this.videoCompleteTime = videoCompleteTime;
    }

    public int getVideoCompleteTime() {
        return videoCompleteTime;
    }
}
