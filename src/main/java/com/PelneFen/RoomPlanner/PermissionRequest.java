/*
 * Holds one pending permission request: the Android permission being asked for, plus the handler
 * object name, method name and id used for the reply. Granting or denying sends {"id": id,
 * "result": code} through UnityPlayer.UnitySendMessage to that handler and method. The code is 1
 * for granted and -1 for denied.
 */
package com.PelneFen.RoomPlanner;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class PermissionRequest {
    private String handler;
    private String method;
    private String id;
    private String androidPermission;

    public PermissionRequest(
            String handler,
            String method,
            String id,
            String androidPermission
    ) {
        this.handler = handler;
        this.method = method;
        this.id = id;
        this.androidPermission = androidPermission;
    }

    public String getHandler() {
        return this.handler;
    }

    public String getMethod() {
        return this.method;
    }

    public String getId() {
        return this.id;
    }

    public String getAndroidPermission() {
        return this.androidPermission;
    }

    public void onRequestPermissionGranted() {
        UnityPlayer.UnitySendMessage(
                this.getHandler(),
                this.getMethod(),
                this.formatResponse(PermissionStatus.Granted)
        );
    }

    public void onRequestPermissionDenied() {
        UnityPlayer.UnitySendMessage(
                this.getHandler(),
                this.getMethod(),
                this.formatResponse(PermissionStatus.Denied));
    }

    // Private helpers
    private String formatResponse(PermissionStatus status) {
        JSONObject response = new JSONObject();

        // If a put fails, the error is logged and the object is serialized as built so far, so a
        // reply is still sent but may lack the result field.
        try {
            response.put("id", this.getId());
            response.put("result", status.getValue());
        } catch (Exception exception) {
            Log.d(
                    "PelneFen-RP-Log",
                    "Unhandled exception: " + exception.getMessage());
        }

        return response.toString();
    }
}
