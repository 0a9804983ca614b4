// Stand-in for the OM SDK type AdEvents: the loaded and impression events of a session.
package com.iab.omid.library.vrtcal.adsession;

import com.iab.omid.library.vrtcal.adsession.media.VastProperties;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class AdEvents {
    /** Sessions that already have their AdEvents. */
    private static final Set<AdSession> sessions = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<AdSession, Boolean>()));

    private final AdSession adSession;
    private boolean loaded = false;
    private boolean impressionOccurred = false;

    private AdEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static AdEvents createAdEvents(AdSession adSession) {
        if (adSession == null) {
            throw new IllegalArgumentException("AdSession cannot be null");
        }

        if (adSession.isFinished()) {
            throw new IllegalStateException("AdSession is finished");
        }

        if (!sessions.add(adSession)) {
            throw new IllegalStateException("AdEvents already exists for this AdSession");
        }

        return new AdEvents(adSession);
    }

    public void loaded() {
        checkSession();

        if (loaded) {
            throw new IllegalStateException("Loaded event can only be sent once");
        }

        loaded = true;
    }

    public void loaded(VastProperties vastProperties) {
        // The VAST properties are ignored here, while the OM SDK passes them on to the
        // verification scripts.
        loaded();
    }

    public void impressionOccurred() {
        checkSession();

        if (impressionOccurred) {
            throw new IllegalStateException("Impression event can only be sent once");
        }

        impressionOccurred = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isImpressionOccurred() {
        return impressionOccurred;
    }

    private void checkSession() {
        if (!adSession.isStarted()) {
            throw new IllegalStateException("AdSession is not started");
        }

        if (adSession.isFinished()) {
            throw new IllegalStateException("AdSession is finished");
        }
    }
}
