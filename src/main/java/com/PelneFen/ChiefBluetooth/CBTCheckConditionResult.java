/*
 * Lists the possible outcomes of checking whether a Bluetooth scan can run, and gives each outcome
 * a readable message and an integer code. The codes come from toInt, not from ordinal(), so
 * declaration order can change without changing any code. The trailing numbers beside each
 * constant match the values toInt returns.
 */
package com.PelneFen.ChiefBluetooth;

public enum  CBTCheckConditionResult {
    Success, // 0 0x00000000
    BluetoothNotSupported, // 4
    BluetoothLeNotSupported, // 3
    BluetoothNotEnabled, // 5 0x00000005
    LocationSettingNotFound, // 8 0x00000008
    LocationServicesNotEnabled, // 6
    NoActivity, // 7 0x00000007
    CoarseLocationPermissionDenied, // 1 0x00000001
    BluetoothPermissionDenied, // 9, 0x00000009
    BluetoothAdminPermissionDenied; //10 0X0000000A

    /**
     * The fallback text is returned only for a constant with no case below. Each of the ten
     * current constants has its own case.
     */
    public String message() {
        String message = "Unknown bluetooth scan condition failure.";
        switch(this) {
            case Success:
                message = "Bluetooth scan conditions have been satisfied.";
                break;
            case CoarseLocationPermissionDenied:
                message = "The user has not granted this application permission to access location data.";
                break;
            case LocationServicesNotEnabled:
                message = "Location services are not enabled.";
                break;
            case LocationSettingNotFound:
                message = "Could not determine whether Location services are enabled.";
                break;
            case BluetoothNotEnabled:
                message = "The Bluetooth service is not enabled.";
                break;
            case BluetoothLeNotSupported:
                message = "The system does not support communication over Bluetooth LE";
                break;
            case BluetoothNotSupported:
                message = "The system does not support communication over Bluetooth ";
                break;
            case BluetoothPermissionDenied:
                message = "The user has not granted this application permission to access Bluetooth."; // 9, 0x00000009
                break;
            case BluetoothAdminPermissionDenied:
                message = "The user has not granted this application permission to access Bluetooth admin features.";//10 0X0000000A
                break;
            case NoActivity:
                message = "An activity has not been associated with the device manager.";
                break;
        }
        return  message;
    }

    /**
     * Maps each constant to a fixed code: 0 means success, and the failures use 1 and 3 to 10,
     * with 2 unused. These codes differ from the ordinals. For example, NoActivity is declared
     * seventh (ordinal 6) but returns 7, and BluetoothNotSupported has ordinal 1 but returns 4.
     * The value -1 appears only for a constant that lacks a case.
     */
    public int toInt() {
        int result = -1;
        switch(this) {
            case Success:
                result = 0;
                break;
            case CoarseLocationPermissionDenied:
                result = 1;
                break;
            case LocationServicesNotEnabled:
                result = 6;
                break;
            case LocationSettingNotFound:
                result = 8;
                break;
            case BluetoothNotEnabled:
                result = 5;
                break;
            case BluetoothLeNotSupported:
                result = 3;
                break;
            case BluetoothNotSupported:
                result = 4;
                break;
            case BluetoothPermissionDenied:
                result = 9; // 9, 0x00000009
                break;
            case BluetoothAdminPermissionDenied:
                result = 10;//10 0X0000000A
                break;
            case NoActivity:
                result = 7;
                break;
        }
        return  result;
    }
}
