// Stand-in for the OM SDK type VastProperties: playback properties sent with the loaded event.
package com.iab.omid.library.vrtcal.adsession.media;

public final class VastProperties {
    private VastProperties() {
    }

    /**
     * Arguments dropped; the OM SDK keeps them.
     */
    public static VastProperties createVastPropertiesForNonSkippableMedia(boolean isAutoPlay, Position position) {
        // The stand-in runs no verification scripts, which are what these properties are for.
        return new VastProperties();
    }
}
