// Stand-in for the other ad SDK's video view event listener, as MBridgeVideoView$6 calls it.
package com.mbridge.msdk.video.module.a;

public interface a_2 {
    void a(int event, Object value);
}
