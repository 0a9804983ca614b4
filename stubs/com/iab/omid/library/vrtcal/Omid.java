// Stand-in for the OM SDK type Omid: activates measurement for the process.
package com.iab.omid.library.vrtcal;

import android.content.Context;

public final class Omid {
    private static volatile boolean active = false;

    private Omid() {
    }

    public static void activate(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Application Context cannot be null");
        }

        active = true;
    }

    public static boolean isActive() {
        return active;
    }
}
