// Stand-in for the OM SDK type AdSession: one ad's measurement session and its views.
package com.iab.omid.library.vrtcal.adsession;

import android.view.View;

import com.iab.omid.library.vrtcal.Omid;

import java.util.ArrayList;
import java.util.List;

public final class AdSession {
    private final List<View> friendlyObstructions = new ArrayList<>();
    private View adView = null;
    private boolean started = false;
    private boolean finished = false;

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        if (!Omid.isActive()) {
            throw new IllegalStateException("Method called before OM SDK activation");
        }

        // The configuration and context are neither checked nor kept, while the OM SDK rejects
        // null ones.
        return new AdSession();
    }

    public void registerAdView(View view) {
        checkView(view);
        adView = view;
    }

    /**
     * A second start is ignored.
     */
    public void start() {
        checkNotFinished();
        started = true;
    }

    /**
     * A second finish is ignored.
     */
    public void finish() {
        finished = true;
    }

    public void addFriendlyObstruction(View view, FriendlyObstructionPurpose purpose, String detailedReason) {
        checkView(view);

        if (!friendlyObstructions.contains(view)) {
            friendlyObstructions.add(view);
        }
    }

    public void removeFriendlyObstruction(View view) {
        checkView(view);
        friendlyObstructions.remove(view);
    }

    public View getAdView() {
        return adView;
    }

    public List<View> getFriendlyObstructions() {
        return new ArrayList<>(friendlyObstructions);
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isFinished() {
        return finished;
    }

    private void checkView(View view) {
        if (view == null) {
            throw new IllegalArgumentException("View cannot be null");
        }

        checkNotFinished();
    }

    private void checkNotFinished() {
        if (finished) {
            throw new IllegalStateException("AdSession is finished");
        }
    }
}
