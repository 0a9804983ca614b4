// Stand-in for the AppLovin MAX SDK type MediationAdapterBase.
package com.applovin.mediation.adapters;

import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.sdk.AppLovinSdk;

/**
 * The base class of a mediation adapter, built by the MAX host with its SDK instance.
 */
public abstract class MediationAdapterBase implements MaxAdapter {

    private final AppLovinSdk wrappingSdk;

    /**
     * Only stores the SDK instance, which nothing reads; the SDK's base class also offers logging
     * helpers.
     */
    public MediationAdapterBase(AppLovinSdk wrappingSdk) {
        this.wrappingSdk = wrappingSdk;
    }
}
