package com.PelneFen.ChiefBluetooth;

/*
 *
 * Instances of this class should be properties of CBTDevice objects so they can update
 * their receiver with the current measurement value.
 *
 */

public interface CBTDeviceDelegate {
    /**
     * The device is passed as CBTDeviceInfo, exposing only its id, name and connection state.
     */
    public void deviceDidUpdateWithValue(CBTDeviceInfo deviceInfo, float value);
}
