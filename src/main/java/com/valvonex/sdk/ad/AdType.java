/*
 * The two ad formats; AdEngine matches custom events against them and renderers size their views
 * by them.
 */
package com.valvonex.sdk.ad;

public enum AdType {
    BANNER,
    INTERSTITIAL
}
