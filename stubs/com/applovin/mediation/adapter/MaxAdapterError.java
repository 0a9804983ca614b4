// Stand-in for the AppLovin MAX SDK type MaxAdapterError.
package com.applovin.mediation.adapter;

/**
 * An error an adapter reports to the MAX host.
 */
public class MaxAdapterError {

    public static final MaxAdapterError INVALID_CONFIGURATION = new MaxAdapterError(1, "Invalid configuration");
    public static final MaxAdapterError NO_FILL = new MaxAdapterError(2, "No fill");

    private final int code;
    private final String message;

    public MaxAdapterError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
