// Stand-in for the AppLovin MAX SDK type MaxAdapter.
package com.applovin.mediation.adapter;

import android.app.Activity;

import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;

/**
 * A mediation adapter, as the MAX host sees it.
 */
public interface MaxAdapter {

    void initialize(MaxAdapterInitializationParameters parameters, Activity activity,
                    OnCompletionListener onCompletionListener);

    String getSdkVersion();

    String getAdapterVersion();

    void onDestroy();

    /**
     * Only DOES_NOT_APPLY here; the SDK also has statuses such as INITIALIZED_SUCCESS and
     * INITIALIZED_FAILURE.
     */
    enum InitializationStatus {
        DOES_NOT_APPLY
    }

    interface OnCompletionListener {
        void onCompletion(InitializationStatus status, String errorMessage);
    }
}
