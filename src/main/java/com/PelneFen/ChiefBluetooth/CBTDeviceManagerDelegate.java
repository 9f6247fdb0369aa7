package com.PelneFen.ChiefBluetooth;

import android.app.Activity;

/**
 * Interface for classes that receive events from a CBTDeviceManager
 */
public interface CBTDeviceManagerDelegate
{
    // Called when the CBTDeviceManager wants to add a new device.
    // Override to configure the device instance, add it to a list, etc.
    void deviceManagerDidAddDevice(CBTDeviceInfo deviceInfo);

    // Called when the CBTDeviceManager wants to remove a device.
    // Override to remove the device from a list, etc.
    void deviceManagerDidRemoveDevice(CBTDeviceInfo deviceInfo);

    // Reports if an error arises from the Leica SDK or Bosch SDK.
    void deviceManagerDidEncounterError(String error);

    // Notifies the delegate that the device manager will attempt to connect to a device.
    void deviceManagerDidAttemptConnectionToDevice(CBTDeviceInfo deviceInfo);

    // Notifies the delegate that a connection with the device failed.
    void deviceManagerDidFailToConnectToDevice(CBTDeviceInfo deviceInfo);

    // Notifies the delegate that the device connected successfully.
    void deviceManagerDidConnectToDevice(CBTDeviceInfo deviceInfo);

    // Notifies the delegate that the device manager will attempt to disconnect from a device.
    void deviceManagerDidAttemptDisconnectionFromDevice(CBTDeviceInfo deviceInfo);

    // Notifies the delegate that the device manager has disconnected from a device.
    void deviceManagerDidDisconnectFromDevice(CBTDeviceInfo deviceInfo);

    // Returns a reference to the activity that the CBTDeviceManager is running in
    // (generally the main activity).
    Activity getActivity();
}
