/*
 * Immutable position and size of an ad in px, as four ints fixed in the constructor; they are
 * stored as given, with no range check, and only read back through the getters.
 */
package com.valvonex.sdk.model;

/**
 * An ad's position and size in px.
 */
public class MraidPosition {
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public MraidPosition(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
