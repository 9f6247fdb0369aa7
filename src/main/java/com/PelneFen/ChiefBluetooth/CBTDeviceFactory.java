/*
 * Builds CBTDevice wrappers for Bosch and Leica devices. If the native device or either delegate
 * is null, each method returns null instead of throwing, so callers must check the result.
 */
package com.PelneFen.ChiefBluetooth;

import ch.leica.sdk.Devices.Device;

import com.bosch.glm100c.easy_connect.bluetooth.MTBluetoothDevice;

public class CBTDeviceFactory {

    // Returns null if the device cannot be created.
    public static CBTDevice createBoschDevice(MTBluetoothDevice newDevice, CBTDeviceDelegate deviceDelegate, CBTDeviceConnectionDelegate deviceConnectionDelegate) {
        CBTDevice result = null;
        if ((newDevice != null) && (deviceDelegate != null) && (deviceConnectionDelegate != null)) {
            result = new CBTBoschDevice(newDevice, deviceDelegate, deviceConnectionDelegate);
        }
        return result;
    }

    public static CBTDevice createLeicaDevice(Device newDevice, CBTDeviceDelegate deviceDelegate, CBTDeviceConnectionDelegate deviceConnectionDelegate) {
        CBTDevice result = null;
        if ((newDevice != null) && (deviceDelegate != null) && (deviceConnectionDelegate != null)) {
            // A Leica device whose name does not contain "DISTO" is rejected with null. The check
            // is case-sensitive, so a name such as "disto X" is rejected too.
            if (!newDevice.getDeviceName().contains("DISTO")) return null;
            result = new CBTLeicaDevice(newDevice, deviceDelegate, deviceConnectionDelegate);
        }
        return result;
    }
}
