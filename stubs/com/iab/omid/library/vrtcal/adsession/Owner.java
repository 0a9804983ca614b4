// Stand-in for the OM SDK type Owner: who fires a kind of event.
package com.iab.omid.library.vrtcal.adsession;

/**
 * The OM SDK also has JAVASCRIPT.
 */
public enum Owner {
    NATIVE,
    NONE
}
