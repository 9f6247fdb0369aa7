// Stand-in for the Bosch GLM laser meter SDK (com.bosch.glm100c.easy_connect), which no registry
// serves: only the members that this app calls.
package com.bosch.glm100c.easy_connect.exc;

public class BluetoothNotSupportedException extends Exception {
    public BluetoothNotSupportedException(String message) {
        super(message);
    }
}
