/*
 * Adapts a Leica SDK device to the CBTDevice contract. Connect, disconnect and the name, id and
 * state queries forward to the wrapped Device, and the SDK calls back into this object for
 * connection changes and incoming data. Those callbacks become calls on the base class's
 * delegates: connection events go to the connection delegate and distance readings go to the
 * device delegate. Each delegate is fetched at callback time and skipped when null.
 */
package com.PelneFen.ChiefBluetooth;

import ch.leica.sdk.Devices.Device;
import ch.leica.sdk.ErrorHandling.WrongDataException;
import ch.leica.sdk.Listeners.ReceivedDataListener;
import ch.leica.sdk.commands.ReceivedBleDataPacket;
import ch.leica.sdk.commands.ReceivedData;
import ch.leica.sdk.commands.ReceivedYetiDataPacket;

public class CBTLeicaDevice extends CBTDevice implements Device.ConnectionListener, ReceivedDataListener {

    /**
     * Incoming packets are matched against these dataId values, and only packets with one of these
     * two ids produce an update.
     */
    private static final String kDistanceDataId = "DS_DISTANCE";
    private static final String kBasicMeasurementsDataId = "IMU_BASIC_MEASUREMENTS";

    private Device device;

    public CBTLeicaDevice(Device device, CBTDeviceDelegate deviceDelegate, CBTDeviceConnectionDelegate deviceConnectionDelegate) {
        super(deviceDelegate, deviceConnectionDelegate);
        this.device = device;
        // Registering this object as both listeners routes the SDK's connection and data callbacks
        // to onConnectionStateChanged and onAsyncDataReceived.
        this.device.setConnectionListener(this);
        this.device.setReceiveDataListener(this);
    }

    @Override
    public void connect() {
        if (this.device == null) {
            return;
        }

        this.device.connect();
    }

    @Override
    public void disconnect() {
        if (this.device == null) {
            return;
        }

        this.device.disconnect();
    }

    // Queries
    @Override
    public String getName() {
        if (this.device == null) {
            // Without a wrapped device, the name and the id below are reported as empty strings
            // instead of null.
            return "";
        }

        return this.device.getDeviceName();
    }

    @Override
    public String getDeviceId() {
        if (this.device == null) {
            return "";
        }

        return this.device.getDeviceID();
    }

    @Override
    public CBTConnectionState getConnectionState() {
        // The default is Disconnected, so any SDK state other than connected also reports
        // Disconnected.
        CBTConnectionState connectionState = CBTConnectionState.Disconnected;

        if (this.device == null) {
            return connectionState;
        }

        switch (this.device.getConnectionState()) {
            case connected:
                connectionState = CBTConnectionState.Connected;
                break;
            case disconnected:
                connectionState = CBTConnectionState.Disconnected;
                break;
        }

        return connectionState;
    }

    // Device.ConnectionListener
    @Override
    public void onConnectionStateChanged(
            Device device,
            Device.ConnectionState connectionState) {

        if (device == null) {
            return;
        }

        // This is a reference comparison, so callbacks from any Device instance other than the
        // wrapped one are ignored.
        if (this.device != device) {
            return;
        }

        CBTDeviceConnectionDelegate deviceConnectionDelegate = this.getDeviceConnectionDelegate();
        if (deviceConnectionDelegate == null) {
            return;
        }

        // Only connected and disconnected reach the delegate, and other states are dropped
        // silently.
        switch (connectionState) {
            case connected:
                deviceConnectionDelegate.deviceDidConnect(this);
                break;
            case disconnected:
                deviceConnectionDelegate.deviceDidDisconnect(this);
                break;
        }
    }

    // ReceivedDataListener
    /**
     * Callback function that delivers valid data from Leica Devices as they are becoming available
     *
     * @param parsedData single received measurement
     */
    @Override
    public void onAsyncDataReceived(ReceivedData parsedData) {
        // Each packet branch sets the flag and the value together, and nothing is sent unless the
        // flag is still true at the end, so the 0.0 default is never delivered.
        boolean shouldEmitUpdate = false;
        float distanceMeters = 0.0f;

        if (parsedData.dataPacket instanceof ReceivedBleDataPacket) {
            ReceivedBleDataPacket bleDataPacket = (ReceivedBleDataPacket)parsedData.dataPacket;

            // For example, a BLE packet with any other dataId leaves the flag false, and the
            // method returns at the check below.
            if (kDistanceDataId.equals(bleDataPacket.dataId)) {
                shouldEmitUpdate = true;
                distanceMeters = bleDataPacket.getDistance();
            }
        } else if (parsedData.dataPacket instanceof ReceivedYetiDataPacket) {
            ReceivedYetiDataPacket yetiData = (ReceivedYetiDataPacket)parsedData.dataPacket;

            if (kBasicMeasurementsDataId.equals(yetiData.dataId)) {

                try {
                    // The flag is set before the read so the catch can clear it, which means a
                    // WrongDataException suppresses the update instead of propagating.
                    shouldEmitUpdate = true;
                    distanceMeters = yetiData.getBasicMeasurements().getDistance();
                } catch (WrongDataException e) {
                    shouldEmitUpdate = false;
                }
            }
        }

        if (!shouldEmitUpdate) {
            return;
        }

        CBTDeviceDelegate deviceDelegate = this.getDeviceDelegate();
        if (deviceDelegate == null) {
            return;
        }

        deviceDelegate.deviceDidUpdateWithValue(this, distanceMeters);
    }
}
