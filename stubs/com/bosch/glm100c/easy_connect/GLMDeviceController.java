// Stand-in for the Bosch GLM laser meter SDK (com.bosch.glm100c.easy_connect), which no registry
// serves: only the members that this app calls. It keeps the connected device; measurements
// arrive as SYNC_CONTAINER_RECEIVED broadcasts with the float extra MEASUREMENT.
package com.bosch.glm100c.easy_connect;

import com.bosch.glm100c.easy_connect.bluetooth.BLEService;
import com.bosch.glm100c.easy_connect.bluetooth.MTBluetoothDevice;

public class GLMDeviceController {
    private MTBluetoothDevice device;

    public GLMDeviceController(BLEService service) {
    }

    public void init(BLEService connection, MTBluetoothDevice device) {
        this.device = device;
    }

    public void destroy() {
        device = null;
    }

    public MTBluetoothDevice getBTDevice() {
        return device;
    }
}
