/*
 * Gesture phases, each with a fixed integer code that toJson writes as the state field.
 */
package com.PelneFen.RoomPlanner;

public enum NativeGestureState {
    Began(0),
    Changed(1),
    Ended(2),
    Recognized(3),
    Cancelled(4);

    private int state;

    NativeGestureState(int state) {
        this.state = state;
    }

    public int getState() {
        return this.state;
    }
}
