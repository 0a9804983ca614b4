// Stand-in for the OM SDK type CreativeType.
package com.iab.omid.library.vrtcal.adsession;

/**
 * The OM SDK has more values, such as NATIVE_DISPLAY and AUDIO.
 */
public enum CreativeType {
    HTML_DISPLAY,
    VIDEO
}
