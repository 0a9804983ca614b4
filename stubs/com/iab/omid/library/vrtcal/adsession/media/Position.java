// Stand-in for the OM SDK type Position: where a video ad plays relative to content.
package com.iab.omid.library.vrtcal.adsession.media;

/**
 * Only one constant, unlike the OM SDK.
 */
public enum Position {
    STANDALONE
}
