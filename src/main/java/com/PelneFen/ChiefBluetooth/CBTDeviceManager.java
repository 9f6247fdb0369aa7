/*
 * Keeps one list of CBTDevice objects found through two discovery sources, the Leica DeviceManager
 * callbacks and the BLEService broadcasts, and reports additions, removals, connection attempts
 * and errors to a CBTDeviceManagerDelegate. A delegate with an activity must be set before
 * initialize(), which sets up the SDK and starts and binds the service; startScanning() then runs
 * one timer that restarts both discoveries every 3 seconds and another that drops devices not seen
 * for more than 10 seconds. Every discovery stamps the device's last discovery time, and devices
 * whose ids were registered as known are connected as soon as they are added. connectToDevice arms
 * an 8-second timer per device id in attemptedConnections; unless deviceDidConnect cancels it
 * first, it reports a failed connection and removes the device on the UI thread.
 */
package com.PelneFen.ChiefBluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import ch.leica.sdk.Devices.Device;
import ch.leica.sdk.Devices.DeviceManager;
import ch.leica.sdk.ErrorHandling.ErrorObject;
import ch.leica.sdk.ErrorHandling.IllegalArgumentCheckedException;
import ch.leica.sdk.ErrorHandling.PermissionException;
import ch.leica.sdk.LeicaSdk;
import ch.leica.sdk.Listeners.ErrorListener;

import com.bosch.glm100c.easy_connect.GLMDeviceController;
import com.bosch.glm100c.easy_connect.bluetooth.BLEService;
import com.bosch.glm100c.easy_connect.bluetooth.MTBluetoothDevice;
import com.bosch.glm100c.easy_connect.exc.BluetoothNotSupportedException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * Acts as the connection delegate of every device it creates and as the Leica SDK's discovery and
 * error listener, so device events from both sources pass through one instance.
 */
public class CBTDeviceManager implements CBTDeviceConnectionDelegate,
        DeviceManager.FoundAvailableDeviceListener, ErrorListener
{
    private static final String TAG = "BluetoothManager";

    // Initialization flag:
    private boolean initialized;

    // Singleton instance:
    private static CBTDeviceManager sharedInstance = null;

    // Delegate objects:
    private CBTDeviceManagerDelegate deviceManagerDelegate;
    /**
     * Handed to every device the factories create, and used directly to deliver Bosch measurement
     * values.
     */
    private CBTDeviceDelegate deviceDelegate;

    /**
     * Period of ResetScanTimerTask; each tick stops and restarts both discoveries.
     */
    private static final long kResetScanInterval = 3000; // 3 seconds
    /**
     * Serves both as the age beyond which a device is stale and as the stale timer's period. A
     * device can therefore outlive it by up to one period: seen at 0.1 s, it is checked at 10 s
     * with delta 9.9 (kept) and removed at 20 s.
     */
    private static final long kStaleDeviceThreshold = 10000; // 10 seconds.

    /**
     * Bound to the looper of the thread that constructed this manager; the stale-device task posts
     * its work here.
     */
    private Handler handler;
    private Timer scanTimer; // timer to keep scans going indefinitely.
    private Timer staleDeviceTimer; // timer to remove devices that haven't been discovered recently.

    // Bosch-related things:
    private BLEService bleService = null;
    /**
     * Non-null only while the service reports a connection; it is rebuilt on each connected
     * broadcast and is read to match measurement broadcasts to a device.
     */
    private GLMDeviceController glmDeviceController = null;

    /**
     * Every discovered or connected device, unique by getDeviceId because addDevice ignores
     * duplicates; deviceForAddress scans it linearly.
     */
    private ArrayList<CBTDevice> devices;
    /**
     * Filled by registerKnownDevices; addDevice with connectIfKnown connects any device whose id
     * is listed here.
     */
    private ArrayList<String> knownDeviceIds;

    // Map from device unique ID to timer between attempting connection
    // and removing device from list if unsuccessful.
    private Map <String, Timer> attemptedConnections;

    // Get the singleton instance:
    public static CBTDeviceManager shared()
    {
        // Created on first call on the caller's thread, so the shared instance's handler uses that
        // thread's looper.
        if (sharedInstance == null)
            sharedInstance = new CBTDeviceManager();

        return sharedInstance;
    }

    /**
     * Public, so instances outside shared() can also exist, each with its own lists, timers and
     * handler.
     */
    public CBTDeviceManager()
    {
        initialized = false;

        devices = new ArrayList<>();
        knownDeviceIds = new ArrayList<>();
        attemptedConnections = new HashMap<>();

        // new Handler() throws on a thread without a looper, so one is prepared first; messages
        // for that handler run only while that looper is looping.
        if (Looper.myLooper() == null)
        {
            Looper.prepare();
        }

        handler = new Handler();
    }

    public Handler getHandler() { return handler; }

    // Sets the delegate object that receives device updates.
    public void setDeviceDelegate(CBTDeviceDelegate deviceDelegate)
    {
        this.deviceDelegate = deviceDelegate;
    }

    // Sets the delegate object for the CBTDeviceManager.
    public void setDeviceManagerDelegate(CBTDeviceManagerDelegate deviceManagerDelegate)
    {
        this.deviceManagerDelegate = deviceManagerDelegate;
    }

    /**
     * Fetched on each call for the current activity; every caller checks the result for null.
     */
    private DeviceManager getLeicaDeviceManager()
    {
        return DeviceManager.getInstance(getActivity());
    }

    /**
     * Checks conditions for BLE: whether Bluetooth and BLE are supported and enabled,
     * whether the location and Bluetooth permissions are granted and whether
     * location services are enabled.
     * @return result indicating whether everything is in order.
     */
    public static CBTCheckConditionResult checkConditions(Activity activity)
    {
        // The checks run in a fixed order and the first failure is returned, so Bluetooth being
        // off is reported before any missing permission.
        if (activity == null)
            return CBTCheckConditionResult.NoActivity;

        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH))
            return CBTCheckConditionResult.BluetoothNotSupported;

        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            return CBTCheckConditionResult.BluetoothLeNotSupported;

        // A fresh BLEService object is created only to query the adapter state; it is not the
        // bound service instance.
        if (!(new BLEService()).isBluetoothEnabled())
            return CBTCheckConditionResult.BluetoothNotEnabled;

        // Runtime permission checks apply from API 23; on older versions these permissions are
        // granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            int hasLocationPerm = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            if (hasLocationPerm == PackageManager.PERMISSION_DENIED)
                return CBTCheckConditionResult.CoarseLocationPermissionDenied;

            int hasBluetoothPerm = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.BLUETOOTH);
            if (hasBluetoothPerm == PackageManager.PERMISSION_DENIED)
                return CBTCheckConditionResult.BluetoothPermissionDenied;

            int hasBluetoothAdminPerm = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.BLUETOOTH_ADMIN);
            if (hasBluetoothAdminPerm == PackageManager.PERMISSION_DENIED)
                return CBTCheckConditionResult.BluetoothAdminPermissionDenied;
        }

        // LOCATION_MODE is read on every version, and a missing setting gets its own result rather
        // than being treated as off.
        try
        {
            int mode = Settings.Secure.getInt(activity.getContentResolver(),
                    Settings.Secure.LOCATION_MODE);
            if (mode == Settings.Secure.LOCATION_MODE_OFF)
                return CBTCheckConditionResult.LocationServicesNotEnabled;
        }
        catch (Settings.SettingNotFoundException e)
        {
            return CBTCheckConditionResult.LocationSettingNotFound;
        }

        return CBTCheckConditionResult.Success;
    }

    /**
     * Merges the service's visible devices into devices by comparing stored ids with the Bluetooth
     * address: listed ones get a fresh discovery time, and new ones are wrapped by the factory and
     * added with auto-connect for known ids. Nothing is removed here; removeStaleDevices handles
     * removal.
     */
    private void refreshBLEServiceDevices()
    {
        // Returns until onServiceConnected has supplied the bound service.
        if (bleService == null) return;

        for (MTBluetoothDevice foundDevice : bleService.getVisibleDevices())
        {
            CBTDevice existingDevice = deviceForAddress(foundDevice.getDevice().getAddress());
            if (existingDevice != null)
                existingDevice.setLastDiscoveryTime(System.currentTimeMillis());
            else
            {
                CBTDevice device = CBTDeviceFactory.createBoschDevice(
                        foundDevice, deviceDelegate, this);
                // Stamped before addDevice, so removeStaleDevices never sees an unset time for a
                // new device.
                device.setLastDiscoveryTime(System.currentTimeMillis());

                addDevice( device, true);
            }
        }
    }

    // Conditionally creates a glm-device-controller based on connection state.
    private void setupGLMDeviceController()
    {
        // An existing controller is destroyed and the recursive call builds a fresh one for the
        // current connection and device. The recursion goes at most one level deep, because the
        // field is null after destroy and the connected check is repeated.
        if (bleService.isConnected())
        {
            if (glmDeviceController == null)
            {
                glmDeviceController = new GLMDeviceController(bleService);
                glmDeviceController.init(bleService.getConnection(),
                        bleService.getCurrentDevice());
            }
            else
            {
                // re-initialize the glm-device-controller:
                destroyGLMDeviceController();
                setupGLMDeviceController();
            }
        }
        else
        {
            // destroy the glm device controller.
            destroyGLMDeviceController();
        }
    }

    /**
     * Can be called repeatedly; a null field means there is no controller.
     */
    private void destroyGLMDeviceController()
    {
        if (glmDeviceController != null)
        {
            glmDeviceController.destroy();
            glmDeviceController = null;
        }
    }

    /**
     * startService keeps the service running apart from the binding. bindService delivers the
     * instance later through serviceConnection, so bleService stays null until onServiceConnected
     * runs.
     */
    private void initializeBoschBLEService()
    {
        Intent intent = new Intent(getActivity().getApplicationContext(), BLEService.class);
        getActivity().getApplicationContext().startService(intent);
        Intent serviceIntent = new Intent(getActivity().getApplicationContext(), BLEService.class);
        if (!getActivity().getApplicationContext().bindService(serviceIntent,
                serviceConnection, Context.BIND_AUTO_CREATE))
        {
            Log.e(TAG, "Couldn't bind to the BLE Service");
        }

        // The receiver below dispatches on these three action strings, so they must match the ones
        // it compares.
        IntentFilter filter = new IntentFilter("DEVICE_LIST_UPDATED");
        registerBLEServiceReceiver(filter);
        registerBLEServiceReceiver(new IntentFilter("CONNECTION_STATUS_UPDATE"));
        registerBLEServiceReceiver(new IntentFilter("SYNC_CONTAINER_RECEIVED"));
    }

    // Registers the BLE service broadcast receiver so that it only receives this app's broadcasts.
    private void registerBLEServiceReceiver(IntentFilter filter)
    {
        // The three-argument overload with the export flag exists from API 33; older versions use
        // the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getActivity().registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            getActivity().registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Unregisters from the current activity, which must be the activity the receiver was
     * registered on. The service binding made on the application context is not undone here.
     */
    private void finalizeBoschBLEService()
    {
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    private void initializeLeicaSDK()
    {
        // The SDK state is global, so a later initialize() after finalize(), or a second manager,
        // skips this whole block, including listener registration.
        if (LeicaSdk.isInit) return;

        LeicaSdk.InitObject initObject = new LeicaSdk.InitObject("commands.json");

        try
        {
            LeicaSdk.init(getActivity().getApplicationContext(), initObject);
            LeicaSdk.setLogLevel(2);

            LeicaSdk.setScanConfig(true, true, true, true);

            PackageManager pm = getActivity().getPackageManager();
            // BLE scanning in the SDK is switched on only when the hardware reports BLE support.
            LeicaSdk.scanConfig.setBleAdapterOn(  pm.hasSystemFeature( PackageManager.FEATURE_BLUETOOTH_LE ) );

            ArrayList<String> licenses = new ArrayList<>();
            licenses.add("YOUR_LEICA_SDK_LICENSE_KEY");
            LeicaSdk.setLicenses(licenses);

            DeviceManager deviceManager = getLeicaDeviceManager();
            // Registering this object as listener routes SDK discoveries to onAvailableDeviceFound
            // and SDK errors to onError.
            if (deviceManager != null)
            {
                deviceManager.registerReceivers(getActivity());
                deviceManager.setFoundAvailableDeviceListener(this);
                deviceManager.setErrorListener(this);
            }
        }
        catch (JSONException e)
        {
            // All three failure types are reported through the delegate in the same way;
            // initialize() still marks the manager as initialized afterwards.
            if (deviceManagerDelegate != null)
                deviceManagerDelegate.deviceManagerDidEncounterError(e.getMessage());
        }
        catch (IllegalArgumentCheckedException e)
        {
            if (deviceManagerDelegate != null)
                deviceManagerDelegate.deviceManagerDidEncounterError(e.getMessage());
        }
        catch (IOException e)
        {
            if (deviceManagerDelegate != null)
                deviceManagerDelegate.deviceManagerDidEncounterError(e.getMessage());
        }
    }

    /**
     * Precondition: a delegate with a non-null activity must be set first, because every step
     * reads getActivity(). Repeated calls do nothing until finalize() has run.
     */
    public void initialize()
    {
        if (!initialized)
        {
            initializeLeicaSDK();
            initializeBoschBLEService();

            initialized = true;
        }
    }

    // Unregisters the Bosch broadcast receiver.
    @Override
    public void finalize()
    {
        if (!initialized)
            return;

        finalizeBoschBLEService();
        // A later activity initializes again and registers its own receivers.
        initialized = false;
    }

    // Timer that continues to refresh (re-scan).
    class ResetScanTimerTask extends TimerTask
    {
        /**
         * Runs on the Timer's background thread, not on the handler's looper.
         */
        @Override public void run()
        {
            resetLeicaScan();
            resetBoschScan();
        }

        private void resetLeicaScan()
        {
            DeviceManager deviceManager = getLeicaDeviceManager();
            if (deviceManager != null)
            {
                try
                {
                    // Stopping before finding restarts the SDK scan on every tick; a
                    // PermissionException is passed to the delegate and the next tick tries again.
                    deviceManager.stopFindingDevices();
                    deviceManager.findAvailableDevices   ( getActivity().getApplicationContext() );
                }
                catch (PermissionException e)
                {
                    if (deviceManagerDelegate != null)
                        deviceManagerDelegate.deviceManagerDidEncounterError(e.getMessage());
                }
            }
        }

        private void resetBoschScan()
        {
            // Until the service is bound, each tick restarts only the Leica scan.
            if (bleService == null) return;

            // Cancel followed by start restarts discovery each tick; a start failure goes to the
            // delegate.
            bleService.cancelDiscovery();
            try
            {
                bleService.startDiscovery();
            }
            catch (BluetoothNotSupportedException e)
            {
                if (deviceManagerDelegate != null)
                    deviceManagerDelegate.deviceManagerDidEncounterError(e.getMessage());
            }
        }
    }

    // Sets a timer to repeatedly scan for devices.
    public void startScanTimer()
    {
        // Stop any other scan timer...
        stopScanTimer();

        // Runs once on the calling thread, then the timer runs the same task object at once and
        // every kResetScanInterval.
        TimerTask resetScanTimerTask = new ResetScanTimerTask();
        resetScanTimerTask.run();

        scanTimer = new Timer();
        scanTimer.schedule(resetScanTimerTask, 0, kResetScanInterval);
    }

    // Stops the scan timer. Cancels Leica SDK and Bosch BLE scanning.
    public void stopScanTimer()
    {
        // Both discoveries are stopped even when no timer is active.
        DeviceManager deviceManager = getLeicaDeviceManager();
        if (deviceManager != null)
            deviceManager.stopFindingDevices();

        if (bleService != null)
            bleService.cancelDiscovery();

        if (scanTimer == null)
            return;

        scanTimer.cancel();
        scanTimer = null;
    }

    class RemoveStaleDevicesTimerTask extends TimerTask
    {
        /**
         * Hands the removal to the manager's looper, where the broadcasts also change the device
         * list and call the delegate.
         */
        @Override public void run()
        {
            handler.post(new Runnable()
            {
                @Override public void run()
                {
                    removeStaleDevices();
                }
            });
        }
    }

    // Timer that continues to remove stale devices.
    public void startStaleDeviceTimer()
    {
        // Stop any other stale device timer...
        stopStaleDeviceTimer();

        // Create timer task to remove stale devices:
        staleDeviceTimer = new Timer();
        // The first run comes at once and then every kStaleDeviceThreshold.
        staleDeviceTimer.schedule(new RemoveStaleDevicesTimerTask(), 0, kStaleDeviceThreshold);
    }

    // Stops the stale device timer.
    public void stopStaleDeviceTimer()
    {
        if (staleDeviceTimer == null)
            return;

        staleDeviceTimer.cancel();
        staleDeviceTimer = null;
    }

    /**
     * Requires initialize(); otherwise it only reports an error.
     */
    public void startScanning()
    {
        if (!initialized)
        {
            // Notify of the error:
            if (deviceManagerDelegate != null)
                deviceManagerDelegate.deviceManagerDidEncounterError("CBTDeviceManager has" +
                        " not been initialized.");

            return;
        }

        ArrayList <CBTDevice> connectedDevices = new ArrayList<>();
        for (CBTDevice device  : devices)
        {
            if (device.getConnectionState() == CBTConnectionState.Connected)
                connectedDevices.add(device);
        }

        // Devices that are not connected leave the list without deviceManagerDidRemoveDevice.
        // Connected ones are re-added with connectIfKnown false, so the delegate receives
        // deviceManagerDidAddDevice for them again.
        devices.clear();

        for (CBTDevice device : connectedDevices)
            addDevice(device, false);

        // The scan timer starts before the stale-device timer; both replace any timers already
        // running.
        startScanTimer();
        startStaleDeviceTimer();
    }

    public void stopScanning()
    {
        // Leaves the device list as it is; only discovery and stale removal stop.
        stopScanTimer();
        stopStaleDeviceTimer();
    }

    // Called when a device is discovered (whether or not the device is already
    // known).
    @Override
    public void onAvailableDeviceFound(Device device)
    {
        if (device == null) return;

        // The SDK device id is the lookup key, so a rediscovered device only refreshes its time.
        CBTDevice existingDevice = deviceForAddress(device.getDeviceID());
        if (existingDevice != null)
        {
            existingDevice.setLastDiscoveryTime(System.currentTimeMillis());

            return;
        }

        // The factory can return null, and such a device is ignored.
        CBTDevice cbtDevice = CBTDeviceFactory.createLeicaDevice(device, deviceDelegate, this);
        if (cbtDevice != null)
        {
            cbtDevice.setLastDiscoveryTime(System.currentTimeMillis());

            addDevice(cbtDevice, true);
        }
    }

    @Override
    public void onError(ErrorObject errorObject, Device device)
    {
        // Only the error message reaches the delegate; the device argument is not used.
        if (deviceManagerDelegate != null)
            deviceManagerDelegate.deviceManagerDidEncounterError(errorObject.getErrorMessage());
    }

    /**
     * Every Bosch path checks for null the bleService that is set and cleared here.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // A null binder leaves bleService null, so Bosch scanning and connecting stay
            // inactive.
            BLEService.BLELocalBinder binder = (BLEService.BLELocalBinder) service;
            if (binder == null) return;

            bleService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // After the service disconnects, Bosch paths do nothing until it is bound again.
            bleService = null;
        }

        @Override
        public void onNullBinding(ComponentName name)
        {
            // Only logs; bleService stays null.
            Log.e(TAG, "Couldn't bind to the BLE Service");
        }

        @Override
        public void onBindingDied(ComponentName name)
        {
            Log.d(TAG, "Binding to BLE Service died");
        }
    };

// Handles connection status, device list and measurement broadcasts from the BLE service:
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        private final static String kReceiverTag = "CBTDevMngrBrdcstRcvr";

        // Runs on the main thread of the activity it was registered on. Each branch looks the
        // device up in devices, so broadcasts about unlisted devices are dropped.
        @Override public void onReceive(Context context, Intent intent)
        {
            if (intent != null &&
                    "CONNECTION_STATUS_UPDATE".equals(intent.getAction()))
            {
                // Status values: 0 = not connected, 1 = connecting, 2 = connected, 3 = timed out.
                int connectionStatus = intent.getIntExtra("CONNECTION_STATUS", 0);
                String currentDeviceName = intent.getStringExtra("DEVICE");
                String currentDeviceId = intent.getStringExtra("DEVICE_ID");
                Log.d(kReceiverTag, "ACTION_CONNECTION_STATUS_UPDATE status: " + connectionStatus +
                    ", deviceName: " + currentDeviceName +
                    ", deviceId: " + currentDeviceId);

                // A device missing from the list, for example one dropped by startScanning, is
                // ignored.
                CBTDevice device = deviceForAddress(currentDeviceId);
                if (device == null) return;

                // Only devices created by the Bosch factory react to this broadcast.
                if (!(device instanceof CBTBoschDevice)) return;

                CBTBoschDevice boschDevice = (CBTBoschDevice) device;

                if (connectionStatus == 2)
                {
                    Log.d(kReceiverTag, "ACTION_CONNECTION_STATUS_UPDATE: connected to '" +
                            currentDeviceName + "'");

                    // Rebuilds glmDeviceController for the newly connected device before the
                    // device is told it connected; the measurement branch needs it to map readings
                    // to a device.
                    setupGLMDeviceController();

                    boschDevice.didConnect();
                }
                else if (connectionStatus == 1)
                {
                    Log.d(kReceiverTag, "ACTION_CONNECTION_STATUS_UPDATE: connecting to '" +
                            currentDeviceName + "'");
                }
                else if (connectionStatus == 3
                        || connectionStatus == 0)
                {
                    if (connectionStatus == 3)
                    {
                        Log.d(kReceiverTag, "ACTION_CONNECTION_STATUS_UPDATE: connection to '" +
                                currentDeviceName + "' timed out");
                    }
                    else
                    {
                        Log.d(kReceiverTag, "ACTION_CONNECTION_STATUS_UPDATE: not connected to device '" +
                                currentDeviceName + "'");
                    }

                    // didDisconnect fires only for a device that reached Connected, so a failed or
                    // timed-out attempt produces no disconnect event and is handled by the
                    // connection timeout timer.
                    if (boschDevice.getConnectionState() == CBTConnectionState.Connected)
                        boschDevice.didDisconnect();
                }

            }
            else if (intent != null &&
                    "DEVICE_LIST_UPDATED".equals(intent.getAction()))
            {
                Log.d(kReceiverTag, "ACTION_DEVICE_LIST_UPDATED");

                // Refreshes discovery times and adds new devices from the service's current
                // visible list.
                refreshBLEServiceDevices();
            }
            else if (intent != null &&
                    "SYNC_CONTAINER_RECEIVED".equals(intent.getAction()))
            {
                // Requires extras to be present; a missing MEASUREMENT extra reads as 0.0f.
                if (intent.getExtras() != null && !intent.getExtras().isEmpty())
                {
                    final float boschDistance = intent.getFloatExtra("MEASUREMENT", 0.0f);
                    Log.d(kReceiverTag, "Bosch distance: " + boschDistance);

                    // Let the CBTDevice delegate know about the measurement.
                    if (deviceDelegate != null && glmDeviceController != null)
                    {
                        // Get the device:
                        MTBluetoothDevice currentDevice = glmDeviceController.getBTDevice();
                        // The reading goes to the controller's current device, found by its
                        // Bluetooth address; if any link in that chain is missing, the value is
                        // dropped.
                        if (currentDevice == null) return;

                        BluetoothDevice bluetoothDevice = currentDevice.getDevice();
                        if (bluetoothDevice == null) return;

                        CBTDevice device = deviceForAddress(bluetoothDevice.getAddress());

                        if (device != null)
                            deviceDelegate.deviceDidUpdateWithValue(device, boschDistance);
                    }
                }
            }
            else
            {
                Log.w(TAG, "Unknown intent or intent is null: ignore");
            }
        }
    };

    /**
     * Runs on the UI thread when a connection attempt times out: it reports the failure, removes
     * the device only if it is not Connected, and clears the attempt's timer entry.
     */
    class RemoveUnavailableDeviceRunner implements Runnable
    {
        private final CBTDevice deviceToRemove;
        RemoveUnavailableDeviceRunner(CBTDevice deviceToRemove)
        {
            this.deviceToRemove = deviceToRemove;
        }

        @Override public void run()
        {
            if (deviceManagerDelegate != null)
                deviceManagerDelegate.deviceManagerDidFailToConnectToDevice(deviceToRemove);
            // removeUnavailableDevice keeps a device that connected meanwhile, though the failure
            // has already been reported above.
            removeUnavailableDevice(deviceToRemove.getDeviceId());

            Timer timer = attemptedConnections.remove(deviceToRemove.getDeviceId());
            // A connect that came after the timeout fired has already removed and cancelled it.
            if (timer != null)
                timer.cancel();
        }
    }

    /**
     * Runs on the Timer thread and moves to the UI thread through the delegate's activity. With no
     * delegate or activity the timeout does nothing and its entry stays in attemptedConnections.
     */
    class RemoveUnavailableDeviceTimerTask extends TimerTask
    {
        private final CBTDevice deviceToRemove;
        RemoveUnavailableDeviceTimerTask(CBTDevice deviceToRemove)
        {
            this.deviceToRemove = deviceToRemove;
        }

        @Override public void run()
        {
            if (deviceManagerDelegate == null) return;

            Activity activity = deviceManagerDelegate.getActivity();
            if (activity != null)
                activity.runOnUiThread(new RemoveUnavailableDeviceRunner(deviceToRemove));
        }
    }

    /**
     * Connects through the bound service and does nothing before binding; the outcome is not
     * returned here but reaches the receiver's connection-status branch.
     */
    public void connectToMTBluetoothDevice(MTBluetoothDevice device)
    {
        if (device == null)
            return;

        if (bleService != null)
        {
            try
            {
                bleService.connect(device);
            }
            catch (BluetoothNotSupportedException e)
            {
                if (deviceManagerDelegate != null)
                    deviceManagerDelegate.deviceManagerDidEncounterError(e.getMessage());
            }
        }
    }

    public void disconnectFromMTBluetoothDevice(MTBluetoothDevice device)
    {
        if (device == null)
            return;

        if (bleService != null)
        {
            // Disconnects only when the given device equals the service's current device;
            // otherwise nothing happens.
            MTBluetoothDevice currentDevice = bleService.getCurrentDevice();
            if (currentDevice == null)
                return;

            if (currentDevice.equals(device))
                bleService.disconnect();
        }
    }

    /**
     * Ignores unknown ids and devices already Connected or Connecting. Any earlier timer is
     * replaced, so only the newest attempt can expire: an attempt at 0 s followed by a retry at 5
     * s times out at 13 s, not at 8 s.
     */
    public void connectToDevice(String deviceId)
    {
        CBTDevice device = deviceForAddress(deviceId);
        if (device == null ||
                device.getConnectionState() == CBTConnectionState.Connected ||
                device.getConnectionState() == CBTConnectionState.Connecting)
        {
            return;
        }

        Timer timer = attemptedConnections.get(deviceId);
        if (timer != null)
        {
            timer.cancel();
            attemptedConnections.remove(deviceId);
        }

        timer = new Timer();
        // Time allowed for deviceDidConnect to arrive before the device counts as unavailable.
        int timeout = 8000; // ms until timeout.
        timer.schedule(new RemoveUnavailableDeviceTimerTask(device), timeout);

        // Stored before connect() so that a deviceDidConnect callback triggered by that call finds
        // the timer and cancels it.
        attemptedConnections.put(deviceId, timer);

        // The delegate hears of the attempt before the device starts connecting.
        if (deviceManagerDelegate != null)
            deviceManagerDelegate.deviceManagerDidAttemptConnectionToDevice(device);

        device.connect();
    }

    /**
     * Unlike connecting, disconnecting arms no timer; the outcome arrives through
     * deviceDidDisconnect.
     */
    public void disconnectFromDevice(String deviceId)
    {
        Log.d(TAG, "CBTDeviceManager.disconnectFromDevice");
        CBTDevice device = deviceForAddress(deviceId);
        if (device == null) return;

        if (device.getConnectionState() == CBTConnectionState.Disconnected ||
                device.getConnectionState() == CBTConnectionState.Disconnecting)
        {
            return;
        }

        if (deviceManagerDelegate != null)
            deviceManagerDelegate.deviceManagerDidAttemptDisconnectionFromDevice(device);

        device.disconnect();
    }

    /**
     * Linear search comparing each listed device's id with the given one; returns null when
     * nothing matches.
     */
    public CBTDevice deviceForAddress(String deviceId)
    {
        CBTDevice device;
        for (int i = 0; i < devices.size(); i++)
        {
            device = devices.get(i);
            if (device.getDeviceId().equals(deviceId))
                return device;
        }

        return null;
    }

    /**
     * Devices whose id is already listed are ignored. Auto-connect for known ids calls the device
     * directly, so no timeout timer and no attempt notification are set up as in connectToDevice.
     */
    public void addDevice(CBTDevice device, boolean connectIfKnown)
    {
        if (device == null) return;

        if (deviceForAddress(device.getDeviceId()) != null)
            return; // we already know about the device.

        devices.add(device);
        if (deviceManagerDelegate != null)
            deviceManagerDelegate.deviceManagerDidAddDevice(device);

        if (connectIfKnown &&
                knownDeviceIds.contains(device.getDeviceId()))
        {
            device.connect();
        }
    }

    /**
     * A connected device is disconnected first, then it leaves the list and the delegate is told.
     */
    public void removeDevice(CBTDevice device)
    {
        if (device == null)
            return;

        if (device.getConnectionState() == CBTConnectionState.Connected)
            device.disconnect();

        devices.remove(device);
        if (deviceManagerDelegate != null)
            deviceManagerDelegate.deviceManagerDidRemoveDevice(device);
    }

    /**
     * A Connected device is kept. Any other device is told to disconnect, whatever its state, and
     * is then removed with a notification.
     */
    public void removeUnavailableDevice(String deviceId)
    {
        Log.d(TAG, "Removing unavailable device.");

        CBTDevice device = deviceForAddress(deviceId);
        if (device == null) return;

        if (device.getConnectionState() != CBTConnectionState.Connected)
        {
            device.disconnect();
            devices.remove(device);

            if (deviceManagerDelegate != null)
                deviceManagerDelegate.deviceManagerDidRemoveDevice(device);
        }
    }

    /**
     * Replaces the whole set, and null just clears it. Only later addDevice calls with
     * connectIfKnown act on it; devices already listed are not connected.
     */
    public void registerKnownDevices(HashSet <String> deviceIds)
    {
        knownDeviceIds.clear();
        if (deviceIds == null) return;

        for (String deviceId : deviceIds)
            knownDeviceIds.add(deviceId);
    }

    /**
     * Collects first and removes afterwards, because removing from devices inside its own for-each
     * loop would throw ConcurrentModificationException.
     */
    private void removeStaleDevices()
    {
        long currentTime = System.currentTimeMillis();

        ArrayList<CBTDevice> devicesToRemove = new ArrayList<>();
        for (CBTDevice device : devices)
        {
            if (device == null) continue;

            long delta = currentTime - device.getLastDiscoveryTime();

            // Both conditions must hold: the device must be older than the threshold and must
            // agree through removeIfStale. With the time at 25 s and the device last seen at 12 s,
            // delta is 13000 > 10000, so it is removed if the device agrees.
            if (delta > kStaleDeviceThreshold && device.removeIfStale())
            {
                // Remove the device:
                devicesToRemove.add(device);
            }
        }

        // Remove devices that have not been discovered recently:
        for (CBTDevice device : devicesToRemove)
        {
            // disconnect, if not already disconnected.
            if (device.getConnectionState() != CBTConnectionState.Disconnected)
                device.disconnect();

            // remove from the list of found devices:
            removeDevice(device);
        }
    }

    /**
     * Returns null while no delegate is set, and most setup paths read the activity through this
     * method.
     */
    @Override
    public Activity getActivity()
    {
        if (deviceManagerDelegate == null) return null;

        return deviceManagerDelegate.getActivity();
    }

    /**
     * Cancels the pending timeout, adds the device back if the list lost it, then notifies the
     * delegate.
     */
    @Override
    public void deviceDidConnect(CBTDevice device)
    {
        if (device == null) return;

        Timer timer = attemptedConnections.get(device.getDeviceId());
        if (timer != null)
        {
            timer.cancel();
            attemptedConnections.remove(device.getDeviceId());
        }

        CBTDevice existingDevice = deviceForAddress(device.getDeviceId());
        // connectIfKnown is false here because the device is already connected.
        if (existingDevice == null)
            addDevice(device, false);

        if (deviceManagerDelegate != null)
            deviceManagerDelegate.deviceManagerDidConnectToDevice(device);
    }

    /**
     * Only notifies the delegate; the device stays listed until stale removal or
     * removeUnavailableDevice takes it out.
     */
    @Override
    public void deviceDidDisconnect(CBTDevice device)
    {
        if (device == null) return;

        if (deviceManagerDelegate != null)
            deviceManagerDelegate.deviceManagerDidDisconnectFromDevice(device);
    }
}
