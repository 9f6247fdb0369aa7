// Stand-in for the Bosch GLM laser meter SDK (com.bosch.glm100c.easy_connect), which no registry
// serves: only the members that this app calls. Discovery goes through the platform
// BluetoothAdapter; connect() and disconnect() stand in for the laser meter and report at once.
package com.bosch.glm100c.easy_connect.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import com.bosch.glm100c.easy_connect.exc.BluetoothNotSupportedException;

import java.util.ArrayList;
import java.util.List;

public class BLEService extends Service {
    private final IBinder binder = new BLELocalBinder();
    private final List<MTBluetoothDevice> visibleDevices = new ArrayList<>();
    private MTBluetoothDevice currentDevice;

    public class BLELocalBinder extends Binder {
        public BLEService getService() {
            return BLEService.this;
        }
    }

    private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice found = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (found == null)
                return;
            for (MTBluetoothDevice device : visibleDevices)
                if (device.getDevice().getAddress().equals(found.getAddress()))
                    return;
            visibleDevices.add(new MTBluetoothDevice(found));
            sendBroadcast(new Intent("DEVICE_LIST_UPDATED").setPackage(getPackageName()));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND), RECEIVER_EXPORTED);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(foundReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void startDiscovery() throws BluetoothNotSupportedException {
        adapter().startDiscovery();
    }

    public void cancelDiscovery() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null)
            adapter.cancelDiscovery();
    }

    public List<MTBluetoothDevice> getVisibleDevices() {
        return new ArrayList<>(visibleDevices);
    }

    public void connect(MTBluetoothDevice device) throws BluetoothNotSupportedException {
        adapter();
        currentDevice = device;
        sendConnectionStatus(1, device);
        sendConnectionStatus(2, device);
    }

    public void disconnect() {
        MTBluetoothDevice device = currentDevice;
        currentDevice = null;
        if (device != null)
            sendConnectionStatus(0, device);
    }

    public boolean isConnected() {
        return currentDevice != null;
    }

    public BLEService getConnection() {
        return isConnected() ? this : null;
    }

    public MTBluetoothDevice getCurrentDevice() {
        return currentDevice;
    }

    private static BluetoothAdapter adapter() throws BluetoothNotSupportedException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            throw new BluetoothNotSupportedException("This device has no Bluetooth adapter.");
        return adapter;
    }

    private void sendConnectionStatus(int status, MTBluetoothDevice device) {
        sendBroadcast(new Intent("CONNECTION_STATUS_UPDATE")
                .putExtra("CONNECTION_STATUS", status)
                .putExtra("DEVICE", device.getDevice().getName())
                .putExtra("DEVICE_ID", device.getDevice().getAddress())
                .setPackage(getPackageName()));
    }
}
