/*
 * Holds the parsed parts of a video ad: the video, its tracking events, click-through targets, an
 * end card, and whether sound starts on. It is a plain mutable holder with no checks, and every
 * field except the list and the sound flag starts null.
 */
package com.valvonex.sdk.model;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Vast {
    private Uri videoUrl;
    /**
     * Starts as an empty list, so the getter returns an empty list rather than null until a setter
     * replaces it.
     */
    private List<VastTrackerEvent> trackerEventList = new ArrayList<>();
    private Uri videoClickthroughUrl;
    private Uri endCardUrl;
    private Uri endCardClickthroughUrl;
    private Boolean isSoundOn = false;

    public Vast() {
        //Left empty
    }

    public Uri getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(Uri videoUrl) {
        this.videoUrl = videoUrl;
    }

    public List<VastTrackerEvent> getTrackerEventList() {
        // Returns the held list itself, so changes made by the caller change this object.
        return trackerEventList;
    }

    public void setTrackerEventList(List<VastTrackerEvent> trackerEventList) {
        this.trackerEventList = trackerEventList;
    }

    public Uri getVideoClickthroughUrl() {
        return videoClickthroughUrl;
    }

    public void setVideoClickthroughUrl(Uri videoClickthroughUrl) {
        this.videoClickthroughUrl = videoClickthroughUrl;
    }

    public Uri getEndCardUrl() {
        return endCardUrl;
    }

    public void setEndCardUrl(Uri endCardUrl) {
        this.endCardUrl = endCardUrl;
    }

    public Uri getEndCardClickthroughUrl() {
        return endCardClickthroughUrl;
    }

    public void setEndCardClickthroughUrl(Uri endCardClickthroughUrl) {
        this.endCardClickthroughUrl = endCardClickthroughUrl;
    }

    public Boolean getIsSoundOn() {
        return isSoundOn;
    }

    public void setIsSoundOn(Boolean isSoundOn) {
        this.isSoundOn = isSoundOn;
    }
}
