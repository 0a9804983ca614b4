// Stand-in for the other ad SDK's video view (a plain class, not an Android View), only the
// members that MBridgeVideoView$6 uses. It keeps the cover state and whether g() ran so that a
// caller can read them; l() returns what a caller put in position.
package com.mbridge.msdk.video.module;

import com.mbridge.msdk.foundation.entity.CampaignEx;
import com.mbridge.msdk.video.module.a.a_2;

public class MBridgeVideoView {
    public boolean Q;
    public CampaignEx b;
    public String aa;
    public String aF;
    public a_2 e;
    public a_2 D;
    // The value the reward is taken from.
    public int position;
    public boolean cover;
    // Whether the view went on after the pop-view.
    public boolean resumed;

    public void setCover(boolean cover) {
        this.cover = cover;
    }

    public int l() {
        return position;
    }

    public void g() {
        resumed = true;
    }
}
