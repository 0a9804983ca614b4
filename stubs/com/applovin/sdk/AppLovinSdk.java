// Stand-in for the AppLovin MAX SDK type AppLovinSdk.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The SDK entry point: one instance per process, initialized with a callback on the main thread.
 */
public class AppLovinSdk {

    private static AppLovinSdk instance = null;

    private String mediationProvider = null;

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public void setMediationProvider(String mediationProvider) {
        this.mediationProvider = mediationProvider;
    }

    /**
     * Reports the initialization on the main thread, after the caller returns.
     */
    public static void initializeSdk(Context context, final SdkInitializationListener listener) {
        // No setup is done and the context is ignored; the callback always follows, unlike the
        // SDK, which fetches its configuration first.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSdkInitialized(new AppLovinSdkConfiguration());
            }
        });
    }

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration config);
    }
}
