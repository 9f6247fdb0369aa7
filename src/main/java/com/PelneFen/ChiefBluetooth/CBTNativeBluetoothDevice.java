/*
 * Base for devices backed by an Android BluetoothDevice. The name and the hardware address come
 * from that device. The connection state is held locally and changes only through didConnect or
 * didDisconnect, which also notify the connection delegate.
 */
package com.PelneFen.ChiefBluetooth;

import android.bluetooth.BluetoothDevice;

public abstract class CBTNativeBluetoothDevice extends CBTDevice {

    private BluetoothDevice device;
    private CBTConnectionState connectionState;

    public CBTNativeBluetoothDevice(
            BluetoothDevice device,
            CBTDeviceDelegate deviceDelegate,
            CBTDeviceConnectionDelegate deviceConnectionDelegate) {
        super(deviceDelegate, deviceConnectionDelegate);

        this.device = device;
        // A new instance reports Disconnected until didConnect is called.
        this.connectionState = CBTConnectionState.Disconnected;
    }

    // Specialized callbacks
    @Override
    public String getName() {
        // A null platform name is reported as an empty string.
        if (this.getDevice().getName() == null) {
            return "";
        }

        return this.getDevice().getName();
    }

    @Override
    public String getDeviceId() {
        // The hardware address serves as the device identifier
        return this.getDevice().getAddress();
    }

    @Override
    public CBTConnectionState getConnectionState() {
        return this.connectionState;
    }

    private void setConnectionState(CBTConnectionState connectionState) {
        if (connectionState == this.connectionState) {
            return;
        }

        this.connectionState = connectionState;
    }

    // Bluetooth callbacks
    public BluetoothDevice getDevice() {
        return this.device;
    }

    public void didConnect() {
        this.setConnectionState(CBTConnectionState.Connected);
        // The state is updated before the delegate is notified, so a delegate that calls
        // getConnectionState during the callback sees Connected, and didDisconnect follows the
        // same order.
        CBTDeviceConnectionDelegate deviceConnectionDelegate = this.getDeviceConnectionDelegate();
        if (deviceConnectionDelegate != null) {
            deviceConnectionDelegate.deviceDidConnect(this);
        }
    }

    public void didDisconnect() {
        this.setConnectionState(CBTConnectionState.Disconnected);
        CBTDeviceConnectionDelegate deviceConnectionDelegate = this.getDeviceConnectionDelegate();
        if (deviceConnectionDelegate != null) {
            deviceConnectionDelegate.deviceDidDisconnect(this);
        }
    }
}
