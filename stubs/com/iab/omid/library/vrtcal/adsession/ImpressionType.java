// Stand-in for the OM SDK type ImpressionType.
package com.iab.omid.library.vrtcal.adsession;

/**
 * The OM SDK has more values, such as VIEWABLE and ONE_PIXEL.
 */
public enum ImpressionType {
    BEGIN_TO_RENDER
}
