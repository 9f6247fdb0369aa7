package com.PelneFen.ChiefBluetooth;

/*
 *
 * The CBTDevice class describes the properties and behaviors common
 * to distinct bluetooth device models. It defines all of the properties and behaviors
 * necessary to rudimentarily connect, display, and process data from a given device.
 *
 */
public abstract class CBTDevice implements CBTDeviceInfo {
    private long lastDiscoveryTime;
    public long getLastDiscoveryTime() { return lastDiscoveryTime; }
    public void setLastDiscoveryTime(long newValue) { lastDiscoveryTime = newValue; }

    private CBTDeviceDelegate deviceDelegate;
    public CBTDeviceDelegate getDeviceDelegate() { return deviceDelegate; }
    private CBTDeviceConnectionDelegate deviceConnectionDelegate;
    public CBTDeviceConnectionDelegate getDeviceConnectionDelegate() { return  deviceConnectionDelegate; }
    /**
     * Neither delegate is null-checked here. The factory methods reject null delegates before
     * construction.
     */
    public CBTDevice(CBTDeviceDelegate deviceDelegate, CBTDeviceConnectionDelegate deviceConnectionDelegate) {
        this.deviceDelegate = deviceDelegate;
        this.deviceConnectionDelegate = deviceConnectionDelegate;
    }
    /**
     * Subclasses decide how the request is carried out. CBTBoschDevice routes it through the
     * shared device manager.
     */
    public abstract void connect();
    public abstract void disconnect();
    /**
     * Nothing is removed here; the caller acts on the result. Connecting and Disconnecting both
     * return false.
     */
    public boolean removeIfStale() {
        // A device is considered stale once it is disconnected.
        return (getConnectionState() == CBTConnectionState.Disconnected);
    }
}
