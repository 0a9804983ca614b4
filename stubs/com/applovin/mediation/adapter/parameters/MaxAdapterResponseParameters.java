// Stand-in for the AppLovin MAX SDK type MaxAdapterResponseParameters.
package com.applovin.mediation.adapter.parameters;

import android.os.Bundle;

import java.util.Map;

/**
 * The parameters the MAX host passes to an adapter's load and show calls.
 */
public class MaxAdapterResponseParameters {

    private final Bundle serverParameters;
    private final String thirdPartyAdPlacementId;
    private final Map<String, Object> localExtraParameters;

    /**
     * Built directly from three values here; in the SDK this is an interface the host implements,
     * with more getters.
     */
    public MaxAdapterResponseParameters(Bundle serverParameters, String thirdPartyAdPlacementId,
                                        Map<String, Object> localExtraParameters) {
        this.serverParameters = serverParameters;
        this.thirdPartyAdPlacementId = thirdPartyAdPlacementId;
        this.localExtraParameters = localExtraParameters;
    }

    public Bundle getServerParameters() {
        return serverParameters;
    }

    public String getThirdPartyAdPlacementId() {
        return thirdPartyAdPlacementId;
    }

    public Map<String, Object> getLocalExtraParameters() {
        return localExtraParameters;
    }
}
