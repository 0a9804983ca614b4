/*
 * Maps the zone type strings the ad server sends to enum constants, which getByValue finds by
 * exact, case-sensitive match.
 */
package com.valvonex.sdk.ad;

/**
 * The kind of content a zone serves, as the ad server names it.
 */
public enum ZoneType {
    DISPLAY("display"),
    VIDEO("video");

    private final String value;

    ZoneType(String value) {
        this.value = value;
    }

    /**
     * The zone type with this value, or null for any other value.
     */
    public static ZoneType getByValue(String value) {
        for (ZoneType zoneType : values()) {
            // Called on the constant's own string, so a null value matches nothing and the method
            // gives null.
            if (zoneType.value.equals(value)) {
                return zoneType;
            }
        }
        return null;
    }
}
