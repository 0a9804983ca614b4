// Stand-in for the AppLovin MAX SDK type MaxAdapterError.
package com.applovin.mediation.adapter;

/**
 * An error an adapter reports to the MAX host.
 */
public class MaxAdapterError {

    public static final MaxAdapterError INVALID_CONFIGURATION = new MaxAdapterError("Invalid configuration");
    public static final MaxAdapterError NO_FILL = new MaxAdapterError("No fill");

    /**
     * Only a message here; the SDK's adapter errors also carry an error code.
     */
    private final String message;

    public MaxAdapterError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
