/*
 * Robolectric tests of what the activity reports about the device: screen and app sizes under the
 * configured qualifiers, whether there is a camera or a rotation-vector sensor, free disk space,
 * network state, the persistent data directory and whether a PNG texture has alpha. Each test
 * starts a fresh activity with the shared start helper, changes one shadow setting and checks that
 * the query's answer follows it.
 */
package com.PelneFen.RoomPlanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensor;

/**
 * At mdpi one dp is one pixel, so the 360 by 640 dp qualifier makes every expected screen and app
 * size 360 or 640 pixels.
 */
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class DeviceQueryTest extends AppTestCase {
    /**
     * Writes a 4 by 4 PNG to the files directory. All pixels are opaque red except the
     * bottom-right one, which takes the given color, so that corner alone decides whether any
     * pixel is translucent; returns the file path.
     */
    private static String png(RoomPlannerActivity activity, String name, int corner) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 40, 40));
        bitmap.setPixel(3, 3, corner);
        File file = new File(activity.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void sizesCameraSensorDiskAndNetworkAreReported() throws Exception {
        RoomPlannerActivity activity = start();

        assertEquals(360, activity.getScreenWidth());
        assertEquals(640, activity.getScreenHeight());
        assertEquals(360, activity.getAppWidth());
        assertEquals(640, activity.getAppHeight());
        assertFalse(activity.hasBackfacingCamera());
        // The camera answer follows the package manager's feature list, so turning the feature on
        // must flip it on the same activity.
        shadowOf(activity.getPackageManager()).setSystemFeature("android.hardware.camera", true);
        assertTrue(activity.hasBackfacingCamera());
        assertFalse(activity.isRotationVectorSensorAvailable());
        shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        assertTrue(activity.isRotationVectorSensorAvailable());
        assertEquals(activity.getFilesDir().getUsableSpace(), activity.getFreeDiskSpaceInBytes());
        assertTrue(activity.isNetworkConnected());
        // With no active network info the connectivity check must report offline.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(activity.isNetworkConnected());
        assertFalse("the JVM's HttpURLConnection rejects PATCH", activity.supportsHTTPPatch());
    }

    @Test
    public void persistentDataIsExternalOnlyWithTheWritePermission() throws Exception {
        RoomPlannerActivity activity = start();

        assertEquals(activity.getExternalFilesDir(null).toString(), activity.getPersistentDataPath());
        // Emptying the requested permissions in the shadow package info moves the answer from the
        // external files directory to the internal one.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .requestedPermissions = new String[0]; // the write permission is no longer held
        assertEquals(activity.getFilesDir().toString(), activity.getPersistentDataPath());
    }

    @Test
    public void textureHasAlphaOnlyWhenAPixelIsTranslucent() throws Exception {
        RoomPlannerActivity activity = start();

        // Color.rgb gives alpha 255, so the first file is fully opaque, while the second file's
        // corner has alpha 128 of 255.
        assertFalse(activity.textureHasAlpha(png(activity, "opaque.png", Color.rgb(10, 10, 10))));
        assertTrue(activity.textureHasAlpha(png(activity, "translucent.png", Color.argb(128, 10, 10, 10))));
    }
}
