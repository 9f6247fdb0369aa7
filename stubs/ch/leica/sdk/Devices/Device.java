// Stand-in for the Leica DISTO SDK (ch.leica.sdk), which no registry serves: only the members
// that this app calls. A device stand-in: connect() and disconnect() change its state at once and
// report it to its connection listener; measurements are handed to its data listener.
package ch.leica.sdk.Devices;

import ch.leica.sdk.Listeners.ReceivedDataListener;

public class Device {
    public enum ConnectionState { disconnected, connected }

    public interface ConnectionListener {
        void onConnectionStateChanged(Device device, ConnectionState connectionState);
    }

    private final String deviceName;
    private final String deviceID;
    private ConnectionState connectionState = ConnectionState.disconnected;
    private ConnectionListener connectionListener;
    private ReceivedDataListener receivedDataListener;

    public Device(String deviceName, String deviceID) {
        this.deviceName = deviceName;
        this.deviceID = deviceID;
    }

    public String getDeviceName() { return deviceName; }

    public String getDeviceID() { return deviceID; }

    public ConnectionState getConnectionState() { return connectionState; }

    public void setConnectionListener(ConnectionListener listener) { connectionListener = listener; }

    public void setReceiveDataListener(ReceivedDataListener listener) { receivedDataListener = listener; }

    public void connect() { changeState(ConnectionState.connected); }

    public void disconnect() { changeState(ConnectionState.disconnected); }

    private void changeState(ConnectionState newState) {
        connectionState = newState;
        if (connectionListener != null)
            connectionListener.onConnectionStateChanged(this, newState);
    }
}
