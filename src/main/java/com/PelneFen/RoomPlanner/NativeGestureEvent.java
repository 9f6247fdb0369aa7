/*
 * Packages one gesture, with its kind, position, touch count and phase, and serializes it to a
 * JSON string. The type and state fields hold the enums' integer codes. The MotionEvent
 * constructor flips the y coordinate using the activity's app height and then delegates to the
 * plain constructor.
 */
package com.PelneFen.RoomPlanner;

import android.util.Log;
import android.view.MotionEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeGestureEvent {
    private NativeGestureType type;
    private Pointf position;
    private int touches;
    private NativeGestureState state;

    public NativeGestureEvent(
            NativeGestureType type,
            float x,
            float y,
            int touches,
            NativeGestureState state) {

        this.type = type;
        this.position = new Pointf(x, y);
        this.touches = touches;
        this.state = state;
    }

    /**
     * Here y is measured from the bottom: with an app height of 1920 and a touch at y 300, the
     * stored position is (x, 1620), and x is unchanged.
     */
    public NativeGestureEvent(
            NativeGestureType type,
            MotionEvent e,
            int touches,
            NativeGestureState state) {

        /*
        We need to adjust for the difference in coordinate system. Android:
        |           +x
        |          /
        |    (0,0)+-----+y
        |
        Unity
        |    +y
        |    |
        |    +-----+x
        |   /
        | +z
         */
        this(
                type,
                e.getX(),
                RoomPlannerActivity.shared().getAppHeight() - e.getY(),
                touches,
                state);
    }

    public String toJson() {
        String json = null;

        // If any put throws, the error is logged and null is returned, so callers must handle a
        // null result; a NaN or infinite coordinate makes JSONObject.put throw.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", this.type.getType());
            jsonObject.put("position_x", this.position.x);
            jsonObject.put("position_y", this.position.y);
            jsonObject.put("touches", this.touches);
            jsonObject.put("state", this.state.getState());
            json = jsonObject.toString();
        } catch (JSONException exception) {
            Log.d("RPNativeActivity", "Encountered exception while attempting to JSON serialize gesture data");
        }

        return json;
    }
}
