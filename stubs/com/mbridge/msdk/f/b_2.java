// Stand-in for the other ad SDK's switch that MBridgeVideoView$6 reads: b() returns a static
// switch that a caller sets.
package com.mbridge.msdk.f;

public final class b_2 {
    public static boolean on;

    public static boolean b() {
        return on;
    }
}
