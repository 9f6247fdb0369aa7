/*
 * Receives single-tap, double-tap and long-press callbacks, each with the triggering MotionEvent
 * and returning a boolean.
 */
package com.PelneFen.RoomPlanner;

import android.view.MotionEvent;

public interface IGestureObserver {
	boolean OnSingleTapRecognized(MotionEvent e);
	boolean OnDoubleTapRecognized(MotionEvent e);
	boolean OnLongPressRecognized(MotionEvent e);
}
