// Stand-in for the OM SDK type MediaEvents: the video playback events of a session.
package com.iab.omid.library.vrtcal.adsession.media;

import com.iab.omid.library.vrtcal.adsession.AdSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public final class MediaEvents {
    /** Sessions that already have their MediaEvents. */
    private static final Set<AdSession> sessions = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<AdSession, Boolean>()));

    // Playback stages, in the only order they may be reached.
    private static final int NOT_STARTED = 0;
    private static final int STARTED = 1;
    private static final int FIRST_QUARTILE = 2;
    private static final int MIDPOINT = 3;
    private static final int THIRD_QUARTILE = 4;
    private static final int ENDED = 5;

    private final AdSession adSession;
    private final List<String> events = new ArrayList<>();
    private int stage = NOT_STARTED;

    private MediaEvents(AdSession adSession) {
        this.adSession = adSession;
    }

    public static MediaEvents createMediaEvents(AdSession adSession) {
        if (adSession == null) {
            throw new IllegalArgumentException("AdSession cannot be null");
        }

        if (adSession.isFinished()) {
            throw new IllegalStateException("AdSession is finished");
        }

        if (adSession.isStarted()) {
            throw new IllegalStateException("AdSession is started");
        }

        if (!sessions.add(adSession)) {
            throw new IllegalStateException("MediaEvents already exists for this AdSession");
        }

        // The session's configuration is not checked here, so a session whose media events owner
        // is not NATIVE still gets MediaEvents. The OM SDK refuses such a session.
        return new MediaEvents(adSession);
    }

    public void start(float duration, float volume) {
        checkSession();

        if (duration <= 0f) {
            throw new IllegalArgumentException("Invalid duration " + duration);
        }

        checkVolume(volume);

        if (stage != NOT_STARTED) {
            throw new IllegalStateException("Media start can only be sent once");
        }

        stage = STARTED;
        events.add("start");
    }

    public void firstQuartile() {
        progress("firstQuartile", FIRST_QUARTILE);
    }

    public void midpoint() {
        progress("midpoint", MIDPOINT);
    }

    public void thirdQuartile() {
        progress("thirdQuartile", THIRD_QUARTILE);
    }

    public void complete() {
        progress("complete", ENDED);
    }

    public void skipped() {
        progress("skipped", ENDED);
    }

    public void pause() {
        playing("pause");
    }

    public void resume() {
        playing("resume");
    }

    public void bufferStart() {
        playing("bufferStart");
    }

    public void bufferFinish() {
        playing("bufferFinish");
    }

    public void volumeChange(float volume) {
        checkVolume(volume);
        playing("volumeChange");
    }

    /**
     * Names of the events received, in order.
     */
    public List<String> getEvents() {
        return new ArrayList<>(events);
    }

    /**
     * Moves playback forward to stage; it must have started and not yet reached stage.
     */
    private void progress(String event, int stage) {
        checkSession();

        // This order check is extra. The OM SDK's quartile and end calls check only the session's
        // state, not playback order, so an out-of-order call throws here but not there.
        if (this.stage == NOT_STARTED || this.stage >= stage) {
            throw new IllegalStateException("Media event " + event + " out of order");
        }

        this.stage = stage;
        events.add(event);
    }

    /**
     * Records an event allowed only between start and the end of playback.
     */
    private void playing(String event) {
        checkSession();

        if (stage == NOT_STARTED || stage == ENDED) {
            throw new IllegalStateException("Media event " + event + " out of order");
        }

        events.add(event);
    }

    private void checkSession() {
        if (!adSession.isStarted()) {
            throw new IllegalStateException("AdSession is not started");
        }

        if (adSession.isFinished()) {
            throw new IllegalStateException("AdSession is finished");
        }
    }

    private static void checkVolume(float volume) {
        if (volume < 0f || volume > 1f) {
            throw new IllegalArgumentException("Invalid volume " + volume);
        }
    }
}
