// Stand-in for the AppLovin MAX SDK type MaxAdFormat.
package com.applovin.mediation;

/**
 * Only BANNER and MREC here; the SDK has more formats, such as LEADER and INTERSTITIAL.
 */
public enum MaxAdFormat {
    BANNER,
    MREC
}
