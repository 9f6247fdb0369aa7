// Stand-in for the Bosch GLM laser meter SDK (com.bosch.glm100c.easy_connect), which no registry
// serves: only the members that this app calls. A found laser meter.
package com.bosch.glm100c.easy_connect.bluetooth;

import android.bluetooth.BluetoothDevice;

public class MTBluetoothDevice {
    private final BluetoothDevice device;

    public MTBluetoothDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
