/*
 * Sends touch sequences to the first child of the main layout and checks the gesture JSON that the
 * activity sends to the gesture manager object. touch keeps the down time of the last ACTION_DOWN
 * so that later events of the same gesture share it, and wait advances the main looper's clock so
 * that delayed gesture callbacks can fire. The expected type is 0 for tap, 1 for double tap and 2
 * for long press, matching the handler each message goes to.
 */
package com.PelneFen.RoomPlanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class GestureTest extends AppTestCase {
    private RoomPlannerActivity activity;
    private long downTime;

    /**
     * Event times come from SystemClock, which the paused main looper advances in idleFor, so they
     * stay in step with wait.
     */
    private void touch(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN)
            downTime = SystemClock.uptimeMillis();
        View unityView = activity.getMainLayout().getChildAt(0);
        unityView.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The gesture JSON at the down position (100, 200), y measured from the bottom. */
    private String event(int type, int state) {
        // Android y grows downward, so position_y is the app height minus 200; with an app height
        // of 640 it is 440.
        return "{\"type\":" + type + ",\"position_x\":100,\"position_y\":" + (activity.getAppHeight() - 200)
                + ",\"touches\":1,\"state\":" + state + "}";
    }

    @Test
    public void tapEndsTheLongPressItBeganAndIsReportedAtTheDownPosition() throws Exception {
        activity = start();

        touch(MotionEvent.ACTION_DOWN, 100, 200);
        // The up lands 4 and 3 pixels away from the down and still yields a tap, and the expected
        // JSON carries the down position, not the up position.
        touch(MotionEvent.ACTION_UP, 104, 203);
        // 400 ms lets the second-tap window lapse so the single tap is delivered.
        wait(400);

        assertEquals(Collections.singletonList(event(0, 2)), sent("GestureManagerGameObject", "HandleNativeTapEvent"));
        assertEquals(Arrays.asList(event(2, 0), event(2, 4), event(2, 4)), sent("GestureManagerGameObject", "HandleNativeLongPressEvent"));
    }

    @Test
    public void doubleTapIsReportedOnce() throws Exception {
        activity = start();

        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(MotionEvent.ACTION_UP, 100, 200);
        // With only 100 ms between them, the second down falls inside the double-tap window, so no
        // single tap is sent.
        wait(100);
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(MotionEvent.ACTION_UP, 100, 200);
        wait(400);

        assertEquals(Collections.singletonList(event(1, 2)), sent("GestureManagerGameObject", "HandleNativeDoubleTapEvent"));
        assertEquals(Collections.emptyList(), sent("GestureManagerGameObject", "HandleNativeTapEvent"));
    }

    @Test
    public void longPressIsRecognizedWhileHeldAndEndsOnRelease() throws Exception {
        activity = start();

        touch(MotionEvent.ACTION_DOWN, 100, 200);
        // The finger is held for a full second, past the long-press delay, so the long press
        // begins while held and its last message comes on release.
        wait(1000);
        touch(MotionEvent.ACTION_UP, 100, 200);

        assertEquals(Arrays.asList(event(2, 0), event(2, 3), event(2, 2)), sent("GestureManagerGameObject", "HandleNativeLongPressEvent"));
        assertEquals(Collections.emptyList(), sent("GestureManagerGameObject", "HandleNativeTapEvent"));
    }
}
