/*
 * Checks that the activity indicator overlays the Unity view in the main layout and goes away
 * again, and that memory callbacks forward warnings to Unity. idle() drains the main looper so
 * that overlay changes posted to the UI thread take effect before the layout is inspected.
 */
package com.PelneFen.RoomPlanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;
import android.widget.TextView;

import Views.ActivityIndicatorView;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;

public class IndicatorAndMemoryTest extends AppTestCase {
    @Test
    public void indicatorOverlaysMainLayoutWithItsMessageAndOnlyTheLatestShows() throws Exception {
        RoomPlannerActivity activity = start();

        ActivityIndicatorView.indicatorWithMessage("Loading plan...");
        ActivityIndicatorView.indicatorWithMessage("Saving plan...");
        idle();

        // Two show calls still leave only two children, the Unity view at index 0 and one overlay,
        // which shows the second message.
        assertEquals(2, activity.getMainLayout().getChildCount());
        assertTrue(activity.getMainLayout().getChildAt(0) instanceof UnityPlayer);
        TextView message = activity.getMainLayout().getChildAt(1).findViewById(R.id.ai_message);
        assertEquals("Saving plan...", message.getText().toString());

        ActivityIndicatorView.removeIndicator();
        idle();
        assertEquals(1, activity.getMainLayout().getChildCount());
    }

    @Test
    public void indicatorRemovedFromUnitysThreadBeforeItShowedNeverShows() throws Exception {
        RoomPlannerActivity activity = start();

        Thread unity = new Thread(() -> {
            ActivityIndicatorView.indicatorWithMessage("Loading plan...");
            ActivityIndicatorView.removeIndicator();
        });
        unity.start();
        // Joining before idle makes sure both calls were made before the main looper runs
        // anything, so the remove must cancel the pending show.
        unity.join();
        idle();

        assertEquals(1, activity.getMainLayout().getChildCount());
    }

    @Test
    public void lowMemoryAndRunningLowOrCriticalTrimsWarnUnity() throws Exception {
        RoomPlannerActivity activity = start();

        activity.onLowMemory();
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);

        // Only low memory, the running-low trim and the running-critical trim send a warning,
        // which makes three; the moderate and UI-hidden trims send none.
        assertEquals(3, sent("Memory Warning Manager", "HandleMemoryWarning").size());
    }
}
