/*
 * Wraps a Bosch MTBluetoothDevice as a CBTNativeBluetoothDevice. The superclass gets the device
 * returned by getDevice(), while connect and disconnect requests go to the shared CBTDeviceManager
 * instead of being handled here.
 */
package com.PelneFen.ChiefBluetooth;

import com.bosch.glm100c.easy_connect.bluetooth.MTBluetoothDevice;

/*
 *
 * A Bosch device whose connect/disconnect requests are routed through the shared
 * CBTDeviceManager.
 *
 */
public class CBTBoschDevice extends CBTNativeBluetoothDevice {
    /**
     * Kept so that the manager receives the Bosch wrapper itself rather than the device handed to
     * the superclass.
     */
    private MTBluetoothDevice mtBluetoothDevice;
    public CBTBoschDevice(MTBluetoothDevice nativeDevice, CBTDeviceDelegate deviceDelegate, CBTDeviceConnectionDelegate deviceConnectionDelegate) {
        super(nativeDevice.getDevice(), deviceDelegate, deviceConnectionDelegate);
        mtBluetoothDevice = nativeDevice;
    }

    @Override
    public void connect() {
        CBTDeviceManager.shared().connectToMTBluetoothDevice(mtBluetoothDevice);
    }
    @Override
    public void disconnect() {
        CBTDeviceManager.shared().disconnectFromMTBluetoothDevice(mtBluetoothDevice);
    }
}
