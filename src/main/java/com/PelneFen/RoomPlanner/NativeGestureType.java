/*
 * Gesture kinds, each with a fixed integer code that toJson writes as the type field.
 */
package com.PelneFen.RoomPlanner;

public enum NativeGestureType {
    Tap(0),
    DoubleTap(1),
    LongPress(2),
    Pan(3),
    Pinch(4),
    Swipe(5);

    private int type;

    NativeGestureType(int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }
}
