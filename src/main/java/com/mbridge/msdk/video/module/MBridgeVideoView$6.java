/*
 * Handles the outcome of the video view's reward pop-up. Success and failure both clear Q, call
 * setCover(false) when b_2.b() is true, call g() and report to q_2 with status 1 or 2. Success
 * also passes a computed time to setVideoCompleteTime and to listener e.
 */
package com.mbridge.msdk.video.module;

import com.mbridge.msdk.dycreator.baseview.rewardpopview.AcquireRewardPopViewBehaviourListener;
import com.mbridge.msdk.f.b_2;
import com.mbridge.msdk.foundation.same.report.q_2;
import com.mbridge.msdk.video.module.a.a_2;

final class MBridgeVideoView$6 implements AcquireRewardPopViewBehaviourListener {
    final MBridgeVideoView videoView;

    MBridgeVideoView$6(MBridgeVideoView mbridgevideoview) {
        this.videoView = mbridgevideoview;
    }

    public final void onReceivedSuccess(int reward) {
        this.videoView.Q = false;
        if (b_2.b()) {
            this.videoView.setCover(false);
        }
        // The parameter is reused to hold l() minus reward. For example, l() of 30 and reward of 5
        // gives 25, which is both stored and sent with code 130.
        reward = this.videoView.l() - reward;
        this.videoView.b.setVideoCompleteTime(reward);
        this.videoView.g();
        a_2 listener = this.videoView.e;
        if (listener != null) {
            listener.a(130, reward);
        }
        q_2.a(this.videoView.b, this.videoView.aa, this.videoView.aF, 1, "");
    }

    public final void onReceivedFail(String msg) {
        this.videoView.Q = false;
        if (b_2.b()) {
            this.videoView.setCover(false);
        }
        this.videoView.g();
        q_2.a(this.videoView.b, this.videoView.aa, this.videoView.aF, 2, msg);
    }

    /**
     * The tap coordinates are ignored. Only code 105 is forwarded, and only when D is set.
     */
    public final void onOutOfContentClicked(float widthRange, float heightRange) {
        if (this.videoView.D != null) {
            this.videoView.D.a(105, "");
        }
    }
}
