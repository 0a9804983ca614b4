// Stand-in for the OM SDK type Partner: the integrating partner, passed on to verification scripts.
package com.iab.omid.library.vrtcal.adsession;

public final class Partner {
    private Partner() {
    }

    public static Partner createPartner(String name, String version) {
        // Name and version are unchecked and dropped; the OM SDK rejects a null or empty one.
        return new Partner();
    }
}
