/*
 * Bridges a Bluetooth device manager and Unity in both directions. The public methods pass scan,
 * connect, disconnect and registration requests to the shared CBTDeviceManager. The delegate
 * callbacks turn each manager event into a UnitySendMessage to the object named by
 * kBluetoothManagerName. Device events carry a JSON object with name, id and numeric status, and
 * distance updates carry a formatted string. Construction wires this object in as both delegates
 * and initializes the shared manager, and finalizeBluetooth calls the manager's finalize.
 */
package Managers.Bluetooth;

import android.app.Activity;
import android.util.Log;

import com.PelneFen.ChiefBluetooth.CBTDeviceDelegate;
import com.PelneFen.ChiefBluetooth.CBTDeviceInfo;
import com.PelneFen.ChiefBluetooth.CBTDeviceManager;
import com.PelneFen.ChiefBluetooth.CBTDeviceManagerDelegate;
import com.PelneFen.RoomPlanner.RoomPlannerActivity;
import com.unity3d.player.UnityPlayer;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothController implements CBTDeviceManagerDelegate, CBTDeviceDelegate {
	/**
	 * Used for the scan-condition check and returned from getActivity to the manager.
	 */
	private RoomPlannerActivity activity;
	/**
	 * Unity game object that receives every message sent from this class.
	 */
	private final String kBluetoothManagerName = "BluetoothManager";
	
	public BluetoothController(RoomPlannerActivity startingActivity) {
		this.activity = startingActivity;
		// Both delegates are set before initialize(), so this controller is already in place when
		// the manager starts.
		CBTDeviceManager.shared().setDeviceManagerDelegate(this);
		CBTDeviceManager.shared().setDeviceDelegate(this);
		CBTDeviceManager.shared().initialize();
	}
	
	public void finalizeBluetooth() {
		CBTDeviceManager.shared().finalize();
	}
	
	public void startBluetoothScan() {
		CBTDeviceManager.shared().startScanning();
	}
	
	public void stopBluetoothScan() {
		CBTDeviceManager.shared().stopScanning();
	}
	
	public void connectToBluetoothDevice(String deviceId) {
		CBTDeviceManager.shared().connectToDevice(deviceId);
	}
	
	public void disconnectFromBluetoothDevice(String deviceId) {
		CBTDeviceManager.shared().disconnectFromDevice(deviceId);
	}
	
	public int checkConditionsForBluetoothScan() {
		// The manager's condition result is converted to an int before it is returned to the
		// caller.
		return CBTDeviceManager.checkConditions(activity).toInt();
	}
	
	public void registerKnownBluetoothDevices(String registeredDevicesJSONList) {
		// A set, so repeated ids are registered only once.
		HashSet<String> addresses = new HashSet<>();
		
		try {
			JSONArray devices = new JSONArray(registeredDevicesJSONList);
			for (int i = 0; i < devices.length(); i += 1) {
				JSONObject device = devices.getJSONObject(i);
				// A missing id or a non-object entry throws here and ends the loop early.
				addresses.add(device.getString("id"));
			}
		} catch (JSONException exc) {
			Log.e("BluetoothController", "Couldn't extract addresses for known bluetooth devices: "+exc.getLocalizedMessage());
		}
		
		// Registration runs even after a parse error. Ids read before the failure stay in the set,
		// so for [{"id":"A"},{}] only A is registered, and input that cannot be parsed registers
		// an empty set.
		CBTDeviceManager.shared().registerKnownDevices(addresses);
	}

	// ----------------------------------- //
	// START: CBTManagerDelegate Functions //
	//------------------------------------ //
	@Override
	public void deviceManagerDidEncounterError(String errorMessage) {
		// The error text is passed to Unity unchanged.
		UnityPlayer.UnitySendMessage(kBluetoothManagerName, "EncounteredError", errorMessage);
	}

	@Override
	public void deviceManagerDidAddDevice(CBTDeviceInfo device) {
		// Each device event sends the same name/id/status JSON, and only the Unity method name
		// differs.
		UnityPlayer.UnitySendMessage(kBluetoothManagerName, "AddedDevice", jsonEncode(device).toString());
	}

	@Override
	public void deviceManagerDidRemoveDevice(CBTDeviceInfo device) {
		UnityPlayer.UnitySendMessage(kBluetoothManagerName, "RemovedDevice", jsonEncode(device).toString());
	}

	@Override
	public void deviceManagerDidAttemptConnectionToDevice(CBTDeviceInfo device) {
		UnityPlayer.UnitySendMessage(kBluetoothManagerName, "AttemptConnectionToDevice", jsonEncode(device).toString());
	}

	@Override
	public void deviceManagerDidAttemptDisconnectionFromDevice(CBTDeviceInfo device) {
		UnityPlayer.UnitySendMessage(kBluetoothManagerName, "AttemptDisconnectionFromDevice", jsonEncode(device).toString());
	}

	@Override
	public void deviceManagerDidFailToConnectToDevice(CBTDeviceInfo device) {
		UnityPlayer.UnitySendMessage(kBluetoothManagerName, "FailedToConnectToDevice", jsonEncode(device).toString());
	}

	@Override
	public void deviceManagerDidConnectToDevice(CBTDeviceInfo device) {
		UnityPlayer.UnitySendMessage(kBluetoothManagerName, "ConnectedToDevice", jsonEncode(device).toString());
	}

	@Override
	public void deviceManagerDidDisconnectFromDevice(CBTDeviceInfo device) {
		UnityPlayer.UnitySendMessage(kBluetoothManagerName, "DisconnectedFromDevice", jsonEncode(device).toString());
	}
	
	@Override
	public Activity getActivity() {
		return activity;
	}
	
	@Override
	public void deviceDidUpdateWithValue(CBTDeviceInfo device, float distance) {
		// Sends the distance in meters with three decimals, so 1.23456 becomes "1.235m". The
		// device itself is not part of the message.
		UnityPlayer.UnitySendMessage(kBluetoothManagerName, "UpdateDistanceMeasurement", String.format("%1$.3fm", distance));
	}
	// --------------------------------//
	// END: CBTManagerDelegate Functions//
	// ------------------------------- //
	
	
	private static JSONObject jsonEncode(CBTDeviceInfo source) {
		try {
			JSONObject encode = new JSONObject();
			encode.put("name", source.getName());
			encode.put("id", source.getDeviceId());
			// Connection state is sent as its int form, not as a name.
			encode.put("status", source.getConnectionState().toInt());
			return encode;
		} catch(JSONException ex) {
			Log.e("JSON", "Encode exception");
		}
		// Reached only when one of the puts above throws.
		return null;
	}
}
