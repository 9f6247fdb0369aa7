/*
 * Read-only identity and connection state that CBTDeviceDelegate receives for a device.
 */
package com.PelneFen.ChiefBluetooth;

public interface CBTDeviceInfo {
    public String getDeviceId();
    public String getName();
    public CBTConnectionState getConnectionState();
}
