// Stand-in for the OM SDK type AdSessionConfiguration: the properties of a session.
package com.iab.omid.library.vrtcal.adsession;

public final class AdSessionConfiguration {
    private AdSessionConfiguration() {
    }

    /**
     * Nothing is checked; the OM SDK rejects null types and a NONE impression owner.
     */
    public static AdSessionConfiguration createAdSessionConfiguration(CreativeType creativeType,
                                                                      ImpressionType impressionType,
                                                                      Owner impressionOwner,
                                                                      Owner mediaEventsOwner,
                                                                      boolean isolateVerificationScripts) {
        // The stand-in runs no verification scripts, which are what these properties are for.
        return new AdSessionConfiguration();
    }
}
