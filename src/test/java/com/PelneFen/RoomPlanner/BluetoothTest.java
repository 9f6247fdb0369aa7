/*
 * Drives the activity's Bluetooth calls and CBTDeviceManager directly, then checks the texts sent
 * to the BluetoothManager object, whose device entries json() builds. SDK devices are handed to
 * onAvailableDeviceFound and fed data through sendToLeicaDevice. The other meter comes from the
 * platform's discovery broadcast in boschMeterFound, and its readings come from a
 * SYNC_CONTAINER_RECEIVED broadcast. Timing tests sleep or poll in real time, because their
 * expected results only appear seconds later.
 */
package com.PelneFen.RoomPlanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import ch.leica.sdk.Devices.Device;
import ch.leica.sdk.Listeners.ReceivedDataListener;
import ch.leica.sdk.commands.ReceivedBleDataPacket;
import ch.leica.sdk.commands.ReceivedData;
import ch.leica.sdk.commands.ReceivedYetiDataPacket;
import com.PelneFen.ChiefBluetooth.CBTDeviceFactory;
import com.PelneFen.ChiefBluetooth.CBTDeviceManager;
import com.bosch.glm100c.easy_connect.bluetooth.MTBluetoothDevice;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BluetoothTest extends AppTestCase {
    private static final String kBoschAddress = "00:11:22:33:44:55";

    /**
     * Matches the sent text exactly: keys name, id and status in that order, with status unquoted.
     * For example, json("X", "a", 0) gives {"name":"X","id":"a","status":0}, and any change in key
     * order or spacing fails the string comparisons.
     */
    private static String json(String name, String id, int status) {
        return "{\"name\":\"" + name + "\",\"id\":\"" + id + "\",\"status\":" + status + "}";
    }

    /** Plays the laser meter's part: the platform's discovery finds it. */
    private static void boschMeterFound() {
        // The name is set on the shadow because the found-device message carries it; the broadcast
        // then looks like the platform's own discovery result.
        BluetoothDevice meter = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(kBoschAddress);
        shadowOf(meter).setName("GLM 50 C");
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, meter));
        // Runs the main looper so the receiver hears the broadcast before the caller checks the
        // messages.
        idle();
    }

    /**
     * Hands a packet straight to the object the manager keeps for the address, with no real link.
     * An unknown address gives a NullPointerException, and an object that is not a
     * ReceivedDataListener gives a ClassCastException.
     */
    private static void sendToLeicaDevice(String deviceId, Object packet) {
        ((ReceivedDataListener) CBTDeviceManager.shared().deviceForAddress(deviceId)).onAsyncDataReceived(new ReceivedData(packet));
    }

    @Test
    public void scanAddsLeicaAndBoschDevicesAndStopEndsBothScans() throws Exception {
        RoomPlannerActivity activity = start();

        activity.startBluetoothScan();
        // A second start must not break the scan: discovery stays on, and each device found later
        // is added only once.
        activity.startBluetoothScan();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // Only the first error's text is checked, not how many errors were sent.
        assertTrue(sent("BluetoothManager", "EncounteredError").get(0).contains("licence"));
        CBTDeviceManager.shared().onAvailableDeviceFound(new Device("DISTO D2 4711", "leica-1"));
        boschMeterFound();

        assertEquals(Arrays.asList(json("DISTO D2 4711", "leica-1", 0), json("GLM 50 C", kBoschAddress, 0)),
                sent("BluetoothManager", "AddedDevice"));
        // Discovery is checked only after the reset, so a reset that restarted discovery would
        // leave it on and fail here.
        activity.stopBluetoothScan();
        Thread.sleep(3100); // past the next 3 s scan reset
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void knownDeviceConnectsWhenFound() throws Exception {
        RoomPlannerActivity activity = start();
        // Only the id field is given; leica-1 is registered and leica-2 is not, so the second
        // device found must not connect.
        activity.registerKnownBluetoothDevices("[{\"id\":\"leica-1\"}]");
        activity.startBluetoothScan();

        CBTDeviceManager.shared().onAvailableDeviceFound(new Device("DISTO X4", "leica-1"));
        CBTDeviceManager.shared().onAvailableDeviceFound(new Device("DISTO X3", "leica-2"));

        // No connectToBluetoothDevice call is made, yet exactly one ConnectedToDevice message is
        // expected, with status 2.
        assertEquals(Collections.singletonList(json("DISTO X4", "leica-1", 2)), sent("BluetoothManager", "ConnectedToDevice"));
    }

    @Test
    public void connectMeasureAndDisconnectLeicaAndBoschDevices() throws Exception {
        RoomPlannerActivity activity = start();
        activity.startBluetoothScan();
        CBTDeviceManager.shared().onAvailableDeviceFound(new Device("DISTO D2 4711", "leica-1"));
        boschMeterFound();

        // The first argument is left empty; the device is chosen by the second, either the SDK id
        // or the discovered address.
        activity.connectToBluetoothDevice("", "leica-1");
        activity.connectToBluetoothDevice("", kBoschAddress);
        idle();
        // 1.23456f is rounded to three places and given a unit, giving 1.235m; the Yeti packet's
        // 2.5f gives 2.500m.
        sendToLeicaDevice("leica-1", new ReceivedBleDataPacket("DS_DISTANCE", 1.23456f));
        sendToLeicaDevice("leica-1", new ReceivedYetiDataPacket("IMU_BASIC_MEASUREMENTS", new ReceivedYetiDataPacket.BasicMeasurements(2.5f)));
        // setPackage keeps the broadcast to this app's receivers; 0.75f becomes 0.750m, which
        // comes third because it is sent last.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("SYNC_CONTAINER_RECEIVED")
                .putExtra("MEASUREMENT", 0.75f).setPackage(activity.getPackageName()));
        idle();
        activity.disconnectFromBluetoothDevice("", "leica-1");
        activity.disconnectFromBluetoothDevice("", kBoschAddress);
        idle();

        // Both devices are reported in call order; the status is 0 when attempting, 2 once
        // connected and while disconnecting, and 0 again after.
        assertEquals(Arrays.asList(json("DISTO D2 4711", "leica-1", 0), json("GLM 50 C", kBoschAddress, 0)),
                sent("BluetoothManager", "AttemptConnectionToDevice"));
        assertEquals(Arrays.asList(json("DISTO D2 4711", "leica-1", 2), json("GLM 50 C", kBoschAddress, 2)),
                sent("BluetoothManager", "ConnectedToDevice"));
        assertEquals(Arrays.asList("1.235m", "2.500m", "0.750m"), sent("BluetoothManager", "UpdateDistanceMeasurement"));
        assertEquals(Arrays.asList(json("DISTO D2 4711", "leica-1", 2), json("GLM 50 C", kBoschAddress, 2)),
                sent("BluetoothManager", "AttemptDisconnectionFromDevice"));
        assertEquals(Arrays.asList(json("DISTO D2 4711", "leica-1", 0), json("GLM 50 C", kBoschAddress, 0)),
                sent("BluetoothManager", "DisconnectedFromDevice"));
    }

    @Test
    public void onlyDistancePacketsSendAMeasurement() throws Exception {
        start();
        // The device is added with no scan or connect, so the packet filter is tested on its own.
        CBTDeviceManager.shared().onAvailableDeviceFound(new Device("DISTO D2 4711", "leica-1"));

        // Each packet lacks something: an angle type, the measuring Yeti type with null
        // measurements, another Yeti type with a value, and a plain string that is not a packet at
        // all.
        sendToLeicaDevice("leica-1", new ReceivedBleDataPacket("DS_ANGLE", 0.5f));
        sendToLeicaDevice("leica-1", new ReceivedYetiDataPacket("IMU_BASIC_MEASUREMENTS", null));
        sendToLeicaDevice("leica-1", new ReceivedYetiDataPacket("IMU_QUATERNION", new ReceivedYetiDataPacket.BasicMeasurements(1f)));
        sendToLeicaDevice("leica-1", "an unknown packet");

        assertEquals(Collections.emptyList(), sent("BluetoothManager", "UpdateDistanceMeasurement"));
    }

    @Test
    public void deviceThatDoesNotConnectIn8SecondsFailsAndIsRemoved() throws Exception {
        RoomPlannerActivity activity = start();
        CBTDeviceManager.shared().onAvailableDeviceFound(new Device("DISTO D2 out of range", "leica-9") {
            // Doing nothing here means the device never connects, so only the timeout can end the
            // attempt.
            @Override public void connect() { }
        });
        // Taken before the connect call, so the check below gives a lower bound on the wait.
        long attempt = System.currentTimeMillis();

        activity.connectToBluetoothDevice("", "leica-9");
        // await also runs the main looper, and its 10 s deadline leaves room above the 8 s wait.
        await(() -> !sent("BluetoothManager", "RemovedDevice").isEmpty());

        // A removal reported early fails this check.
        assertTrue(System.currentTimeMillis() - attempt >= 8000);
        assertEquals(Collections.singletonList(json("DISTO D2 out of range", "leica-9", 0)), sent("BluetoothManager", "FailedToConnectToDevice"));
        // The device must be gone from the manager, not only reported as removed.
        assertNull(CBTDeviceManager.shared().deviceForAddress("leica-9"));
    }

    @Test
    public void staleRemovalDropsOnlyDisconnectedDevicesUnseenPastTheThreshold() throws Exception {
        RoomPlannerActivity activity = start();
        CBTDeviceManager devices = CBTDeviceManager.shared();
        devices.onAvailableDeviceFound(new Device("DISTO stale", "leica-1"));
        devices.onAvailableDeviceFound(new Device("DISTO stale but connected", "leica-2"));
        devices.onAvailableDeviceFound(new Device("DISTO fresh", "leica-3"));
        // leica-2 is connected, so it and leica-1 differ only in connection once both times are
        // set 11 s back.
        activity.connectToBluetoothDevice("", "leica-2");
        long elevenSecondsAgo = System.currentTimeMillis() - 11000;
        devices.deviceForAddress("leica-1").setLastDiscoveryTime(elevenSecondsAgo);
        devices.deviceForAddress("leica-2").setLastDiscoveryTime(elevenSecondsAgo);

        devices.startStaleDeviceTimer();
        Thread.sleep(200); // the timer ticks at once, and hands the removal to the main looper
        // Nothing arrives during the sleep alone; the removal appears only once await runs the
        // looper.
        assertEquals(Collections.emptyList(), sent("BluetoothManager", "RemovedDevice"));
        await(() -> !sent("BluetoothManager", "RemovedDevice").isEmpty());

        assertEquals(Collections.singletonList(json("DISTO stale", "leica-1", 0)), sent("BluetoothManager", "RemovedDevice"));
        // The connected stale device and the fresh one both remain.
        assertNotNull(devices.deviceForAddress("leica-2"));
        assertNotNull(devices.deviceForAddress("leica-3"));
    }

    @Test
    public void factoryMakesLeicaDevicesOnlyOfDistoNamesAndNeverFromNulls() throws Exception {
        start();
        CBTDeviceManager manager = CBTDeviceManager.shared();
        BluetoothDevice meter = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(kBoschAddress);

        assertNotNull(CBTDeviceFactory.createLeicaDevice(new Device("DISTO X4", "1"), (device, value) -> { }, manager));
        // The name check is case-sensitive: the lower-case form of the same name gives null.
        assertNull(CBTDeviceFactory.createLeicaDevice(new Device("disto x4", "1"), (device, value) -> { }, manager));
        // A null listener or a null device gives null rather than an exception.
        assertNull(CBTDeviceFactory.createLeicaDevice(new Device("DISTO X4", "1"), null, manager));
        assertNull(CBTDeviceFactory.createLeicaDevice(null, (device, value) -> { }, manager));
        assertNotNull(CBTDeviceFactory.createBoschDevice(new MTBluetoothDevice(meter), (device, value) -> { }, manager));
        assertNull(CBTDeviceFactory.createBoschDevice(null, (device, value) -> { }, manager));
        // The MTBluetoothDevice factory also gives null for a null device or a null manager.
        assertNull(CBTDeviceFactory.createBoschDevice(new MTBluetoothDevice(meter), (device, value) -> { }, null));
    }

    @Test
    public void scanConditionsReportTheFirstFailingOneInOrder() throws Exception {
        RoomPlannerActivity activity = start();
        // Every condition is made to fail first: both features off, the adapter disabled, location
        // off and none of the three permissions granted.
        PackageManager packages = activity.getPackageManager();
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, false);
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        BluetoothAdapter.getDefaultAdapter().disable();
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);

        // Each later step clears one condition, and the expected code moves to the next one that
        // still fails; 0 comes only when every condition holds.
        assertEquals(4, activity.checkConditionsForBluetoothScan());
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        assertEquals(3, activity.checkConditionsForBluetoothScan());
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertEquals(5, activity.checkConditionsForBluetoothScan());
        BluetoothAdapter.getDefaultAdapter().enable();
        assertEquals(1, activity.checkConditionsForBluetoothScan());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(9, activity.checkConditionsForBluetoothScan());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
        assertEquals(10, activity.checkConditionsForBluetoothScan());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_ADMIN);
        assertEquals(6, activity.checkConditionsForBluetoothScan());
        // Location mode is the last condition to fail, so turning it on gives 0.
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        assertEquals(0, activity.checkConditionsForBluetoothScan());
    }

    @Test
    public void reopenedActivityStartsStopsAndStillHearsTheBoschService() throws Exception {
        start();
        // The first activity is fully destroyed, so anything it left registered would show up as
        // an extra message below.
        controller.pause().stop().destroy();

        RoomPlannerActivity reopened = start();
        reopened.startBluetoothScan();
        boschMeterFound();
        controller.pause().stop().destroy();

        // Exactly one AddedDevice is expected: the reopened activity hears discovery, and the
        // destroyed one adds no copy.
        assertEquals(Collections.singletonList(json("GLM 50 C", kBoschAddress, 0)), sent("BluetoothManager", "AddedDevice"));
    }
}
