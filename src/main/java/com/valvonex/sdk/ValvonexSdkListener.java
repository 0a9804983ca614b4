/*
 * How ValvonexSdk.init ended; exactly one method is called per init.
 */
package com.valvonex.sdk;

/**
 * Told how ValvonexSdk.init ended. May be called from a background thread.
 */
public interface ValvonexSdkListener {
    void onSdkInitialized();

    void onSdkFailedToInitialize(Reason reason);
}
