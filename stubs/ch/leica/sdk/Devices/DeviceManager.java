// Stand-in for the Leica DISTO SDK (ch.leica.sdk), which no registry serves: only the members
// that this app calls. Finding devices needs a licence that this stand-in never grants: it finds
// nothing and reports a licence error. Runs and tests hand devices to the found-device listener.
package ch.leica.sdk.Devices;

import android.content.Context;

import ch.leica.sdk.ErrorHandling.ErrorObject;
import ch.leica.sdk.ErrorHandling.PermissionException;
import ch.leica.sdk.Listeners.ErrorListener;

public final class DeviceManager {
    private static DeviceManager instance;

    private FoundAvailableDeviceListener foundAvailableDeviceListener;
    private ErrorListener errorListener;

    public interface FoundAvailableDeviceListener {
        void onAvailableDeviceFound(Device device);
    }

    public static synchronized DeviceManager getInstance(Context context) {
        if (instance == null)
            instance = new DeviceManager();
        return instance;
    }

    public void registerReceivers(Context context) {
    }

    public void setFoundAvailableDeviceListener(FoundAvailableDeviceListener listener) {
        foundAvailableDeviceListener = listener;
    }

    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    public void findAvailableDevices(Context context) throws PermissionException {
        if (errorListener != null)
            errorListener.onError(new ErrorObject("Leica SDK: no valid licence key, device search refused."), null);
    }

    public void stopFindingDevices() {
    }
}
