// Stand-in for the AppLovin MAX SDK type MaxAdapterInitializationParameters.
package com.applovin.mediation.adapter.parameters;

/**
 * The parameters the MAX host passes to an adapter's initialize. The adapter reads nothing from them.
 */
public class MaxAdapterInitializationParameters {
}
