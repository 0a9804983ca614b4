// Stand-in for the AppLovin MAX SDK type MaxError.
package com.applovin.mediation;

public class MaxError {

    /**
     * Only a message here; the SDK's MaxError also carries an error code.
     */
    private final String message;

    public MaxError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "MaxError: " + message;
    }
}
