/*
 * Immutable pair of a tracking event name and its Uri, both kept as given; this class neither
 * checks the name nor looks inside the Uri.
 */
package com.valvonex.sdk.model;

import android.net.Uri;

/**
 * One tracking event of a VAST creative: the event's name (a Tracking element's event attribute,
 * or "impression" and "click") and the URL to ping when it happens.
 */
public class VastTrackerEvent {
    private final String event;
    private final Uri url;

    public VastTrackerEvent(String event, Uri url) {
        this.event = event;
        this.url = url;
    }

    public String getEvent() {
        return event;
    }

    public Uri getUrl() {
        return url;
    }
}
