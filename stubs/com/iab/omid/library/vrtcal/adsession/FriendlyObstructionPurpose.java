// Stand-in for the OM SDK type FriendlyObstructionPurpose.
package com.iab.omid.library.vrtcal.adsession;

/**
 * The OM SDK also has VIDEO_CONTROLS, NOT_VISIBLE and OTHER.
 */
public enum FriendlyObstructionPurpose {
    CLOSE_AD
}
