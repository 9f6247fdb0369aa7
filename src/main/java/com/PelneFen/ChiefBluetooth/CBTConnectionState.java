/*
 * Names the four states a device connection can be in and gives each one a fixed integer code from
 * 0 to 3, independent of declaration order.
 */
package com.PelneFen.ChiefBluetooth;

import android.util.Log;

public enum CBTConnectionState {
    Disconnected,
    Disconnecting,
    Connected,
    Connecting;

    public int toInt() {
        int result = -1;
        switch (this) {
            case Disconnected:
                result = 0;
                break;
            case Disconnecting:
                result = 1;
                break;
            case Connected:
                result = 2;
                break;
            case Connecting:
                result = 3;
                break;
            // Unreachable for the four current constants. If a state is added without a case, this
            // branch logs an error and the method returns -1.
            default:
                Log.e("ConnectionState", "Unhandled connection state.");
        }
        return result;
    }

};
