/*
 * Checks the activity's permission bridge and its round trips through the settings screens.
 * Permissions are named by short strings and checked as 1 when granted, -1 when denied after a
 * request and 0 when undetermined. A request sends its answer as JSON, with the caller's id, to
 * the Unity object and method the caller named. When a settings screen returns, the activity sends
 * a check to BluetoothManager only if the permission, location mode or Bluetooth setting that the
 * screen covers now allows it.
 */
package com.PelneFen.RoomPlanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class PermissionAndSettingsTest extends AppTestCase {
    /**
     * Feeds the last request back through onRequestPermissionsResult with a single result, as the
     * system would after its dialog, so it fits only requests for one permission.
     */
    private static void answer(RoomPlannerActivity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
    }

    @Test
    public void cameraIsUndeterminedUntilAskedAndTheAnswerGoesToTheNamedObject() throws Exception {
        RoomPlannerActivity activity = start();
        // Before any request, a camera permission that is not granted reads 0, not -1.
        assertEquals(0, activity.checkPermission("camera"));

        activity.requestPermission("CameraController", "OnPermission", "7", "camera");
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        answer(activity, PackageManager.PERMISSION_DENIED);

        // A denial is reported as result -1 with the caller's id "7", and from then on the check
        // reads -1 until a grant turns it to 1.
        assertEquals(Collections.singletonList("{\"id\":\"7\",\"result\":-1}"), sent("CameraController", "OnPermission"));
        assertEquals(-1, activity.checkPermission("camera"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(1, activity.checkPermission("camera"));
    }

    @Test
    public void unknownPermissionIsUndeterminedAndRequestsNothing() throws Exception {
        RoomPlannerActivity activity = start();

        // An unknown name makes no system request, and its check stays 0.
        activity.requestPermission("CameraController", "OnPermission", "8", "microphone");

        assertEquals(0, activity.checkPermission("microphone"));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void locationRequestAnswersTheBluetoothManager() throws Exception {
        RoomPlannerActivity activity = start();

        // This request takes no caller id, so a grant reaches BluetoothManager with id "0" and
        // result 1.
        activity.requestLocationPermission();
        answer(activity, PackageManager.PERMISSION_GRANTED);

        assertEquals(Collections.singletonList("{\"id\":\"0\",\"result\":1}"), sent("BluetoothManager", "CheckConditionsAndShowDialog"));
    }

    @Test
    public void eachSettingsScreenAsksForACheckOnlyWhenItsConditionNowHolds() throws Exception {
        RoomPlannerActivity activity = start();
        ContentResolver settings = activity.getContentResolver();

        activity.launchApplicationDetailsSettings();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.PelneFen.RoomPlannerLE", details.getDataString());
        // The first result arrives while coarse location is not yet granted, so it sends no check;
        // only the second one, after the grant, counts.
        shadowOf(activity).receiveResult(details, Activity.RESULT_OK, null);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(activity).receiveResult(details, Activity.RESULT_OK, null);
        assertEquals(1, sent("BluetoothManager", "CheckConditionsAndShowDialog").size());

        // Location mode goes from off to battery saving, so only the second result adds a check,
        // which makes the total 2.
        Settings.Secure.putInt(settings, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        activity.launchLocationSourceSettings();
        Intent location = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, location.getAction());
        shadowOf(activity).receiveResult(location, Activity.RESULT_OK, null);
        Settings.Secure.putInt(settings, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_BATTERY_SAVING);
        shadowOf(activity).receiveResult(location, Activity.RESULT_OK, null);
        assertEquals(2, sent("BluetoothManager", "CheckConditionsAndShowDialog").size());

        // Bluetooth follows the same pattern: the result while it is off sends nothing, and the
        // result after it is on sends the third check.
        Settings.Global.putInt(settings, Settings.Global.BLUETOOTH_ON, 0);
        activity.launchBluetoothSettings();
        Intent bluetooth = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, bluetooth.getAction());
        shadowOf(activity).receiveResult(bluetooth, Activity.RESULT_OK, null);
        Settings.Global.putInt(settings, Settings.Global.BLUETOOTH_ON, 1);
        shadowOf(activity).receiveResult(bluetooth, Activity.RESULT_OK, null);
        assertEquals(3, sent("BluetoothManager", "CheckConditionsAndShowDialog").size());
    }
}
