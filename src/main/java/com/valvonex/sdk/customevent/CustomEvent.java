/*
 * Base type of the banner and interstitial custom events, giving both a destroy call.
 */
package com.valvonex.sdk.customevent;

/**
 * An ad network's custom event, created by the ad engine through its public static getInstance(String data).
 */
public interface CustomEvent {
    void destroy();
}
