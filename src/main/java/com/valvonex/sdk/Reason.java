/*
 * The cause passed to failure callbacks of SDK init, ad load and ad show.
 */
package com.valvonex.sdk;

/**
 * Why an SDK call, an ad load or an ad show failed.
 */
public enum Reason {
    INTERNAL_SDK,
    INVALID_AD_CONTENT,
    CUSTOM_EVENT_ERROR,
    INVALID_PARAM,
    CUSTOM_JS_NO_FILL,
    NETWORK_ERROR,
    NO_FILL,
    UNKNOWN
}
