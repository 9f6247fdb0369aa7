// Stand-in for the Leica DISTO SDK (ch.leica.sdk), which no registry serves: only the members
// that this app calls. It accepts no licence key: see Devices.DeviceManager.findAvailableDevices.
// As it finds no devices, the scan settings and keys below have nothing to steer.
package ch.leica.sdk;

import android.content.Context;

import ch.leica.sdk.ErrorHandling.IllegalArgumentCheckedException;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public final class LeicaSdk {
    public static boolean isInit = false;

    public static final ScanConfig scanConfig = new ScanConfig();

    /** Names the SDK's command definitions file. */
    public static class InitObject {
        public InitObject(String commandsFileName) {
        }
    }

    public static class ScanConfig {
        public void setBleAdapterOn(boolean bleAdapterOn) {
        }
    }

    public static void init(Context context, InitObject initObject)
            throws JSONException, IllegalArgumentCheckedException, IOException {
        if (context == null || initObject == null)
            throw new IllegalArgumentCheckedException("Leica SDK: a context and an init object are required.");
        isInit = true;
    }

    public static void setLogLevel(int logLevel) {
    }

    public static void setScanConfig(boolean wifi, boolean ble, boolean yeti, boolean disto) {
    }

    public static void setLicenses(List<String> keys) {
    }
}
