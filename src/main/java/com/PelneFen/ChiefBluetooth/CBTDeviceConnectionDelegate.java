package com.PelneFen.ChiefBluetooth;

import android.app.Activity;

/*
 *
 * Instances of this class should be provided to CBTDevice objects
 * so they can give notice when their connection status
 * has changed.
 *
 */

public interface CBTDeviceConnectionDelegate {
    /**
     * Called with the device that changed, so one delegate can serve several devices.
     */
    public void deviceDidConnect(CBTDevice device);
    public void deviceDidDisconnect(CBTDevice device);
    public Activity getActivity();
}
