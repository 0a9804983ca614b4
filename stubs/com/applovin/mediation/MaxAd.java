// Stand-in for the AppLovin MAX SDK type MaxAd.
package com.applovin.mediation;

/**
 * The ad passed to the listener callbacks. Callers read nothing from it.
 */
public class MaxAd {
}
