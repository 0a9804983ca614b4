/*
 * Holds process-wide SDK settings in static fields: two fixed 5000 ms timeouts, plus a COPPA flag
 * and an ad server URL that setters can change at any time.
 */
package com.valvonex.sdk.util;

/**
 * SDK settings: fixed timeouts, the app's COPPA setting fetched at init, and the ad server URL.
 */
public class Config {
    private static final long INIT_SDK_TIMEOUT = 5000L;
    private static final long SHOW_AD_TIMEOUT = 5000L;

    /**
     * volatile, so a value set on one thread is seen by readers on any other; false until
     * setCoppaApplies is called.
     */
    private static volatile boolean coppaApplies = false;
    private static volatile String adServerUrl = "https://adplatform.example";

    public static long getInitSdkTimeout() {
        return INIT_SDK_TIMEOUT;
    }

    public static long getShowAdTimeout() {
        return SHOW_AD_TIMEOUT;
    }

    public static boolean getCoppaApplies() {
        return coppaApplies;
    }

    public static void setCoppaApplies(boolean coppaApplies) {
        Config.coppaApplies = coppaApplies;
    }

    public static String getAdServerUrl() {
        return adServerUrl;
    }

    public static void setAdServerUrl(String adServerUrl) {
        Config.adServerUrl = adServerUrl;
    }
}
