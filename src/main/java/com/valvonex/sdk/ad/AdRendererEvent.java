/*
 * Immutable event that a renderer sends to its AdRendererListener: a Type plus an optional Reason,
 * which is null when the one-argument constructor builds it.
 */
package com.valvonex.sdk.ad;

import com.valvonex.sdk.Reason;

public class AdRendererEvent {
    public enum Type {
        LOADED,
        FAILED_TO_LOAD,
        RENDERED,
        FAILED_TO_RENDER,
        CLICKED,
        EXPANDED,
        COLLAPSED,
        DISMISSED,
        VIDEO_STARTED,
        VIDEO_COMPLETED
    }

    private final Type type;
    private final Reason reason;

    public AdRendererEvent(Type type) {
        this(type, null);
    }

    public AdRendererEvent(Type type, Reason reason) {
        this.type = type;
        this.reason = reason;
    }

    public Type getType() {
        return type;
    }

    public Reason getReason() {
        return reason;
    }
}
