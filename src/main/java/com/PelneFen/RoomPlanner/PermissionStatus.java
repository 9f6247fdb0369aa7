/*
 * Permission outcomes, each with an integer code that is sent as the result field: -1 denied, 0
 * undetermined, 1 granted.
 */
package com.PelneFen.RoomPlanner;

public enum PermissionStatus {
    Denied(-1),
    Undetermined(0),
    Granted(1);

    private int value;

    PermissionStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
