// Stand-in for the AppLovin MAX SDK type AppLovinSdkConfiguration.
package com.applovin.sdk;

/**
 * The configuration handed to the initialization callback. Callers read nothing from it.
 */
public class AppLovinSdkConfiguration {
}
