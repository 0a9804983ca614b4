/*
 * Identifies one request to a zone by a zone number and a string id, and records its creation time
 * so callers can test its age. Equality and hashing use only the zone and the id, so two tokens
 * with the same pair match whatever their creation times.
 */
package com.valvonex.sdk.model;

import android.text.TextUtils;

import java.util.UUID;

/**
 * Tracks a request to one zone.
 */
public class RequestToken {
    private Integer zoneId;
    private String id;
    private long timestamp;

    public RequestToken(Integer zoneId) {
        this(zoneId, UUID.randomUUID().toString());
    }

    public RequestToken(Integer zoneId, String id) {
        // A null zone becomes 0, so equals and hashCode never unbox null.
        this.zoneId = (zoneId == null) ? 0 : zoneId;
        this.id = TextUtils.isEmpty(id) ? UUID.randomUUID().toString() : id;
        this.timestamp = System.currentTimeMillis();
    }

    public String getId() {
        return id;
    }

    public boolean hasExpired(long timeMillis) {
        // The comparison is strictly greater: a token made at 1000 ms and checked at 6000 ms with
        // 5000 gives false.
        return System.currentTimeMillis() - timestamp > timeMillis;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (obj.getClass() != RequestToken.class)) {
            return false;
        }
        final RequestToken other = (RequestToken) obj;
        return
                zoneId.equals(other.zoneId) &&
                        id.equals(other.id);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 7;
        result = prime * result + zoneId;
        result = prime * result + id.hashCode();
        return result;
    }
}
