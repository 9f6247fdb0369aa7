/*
 * Checks session bookkeeping in the activity's private preferences: the last paused state, kept as
 * bits for pause, stop and destroy, and a count of consecutive graceful stops that decides when to
 * prompt for a rating. prompts() sets the count, runs a stop and return through the shared
 * controller, and returns how many PromptForRating messages RatingPrompter has received so far. A
 * launch after a session that was resumed and not stopped, or that never reached the background,
 * is not graceful.
 */
package com.PelneFen.RoomPlanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import org.junit.Test;

public class SessionTest extends AppTestCase {
    private static SharedPreferences preferences(RoomPlannerActivity activity) {
        return activity.getPreferences(Context.MODE_PRIVATE);
    }

    /**
     * Returns -1 when the key was never written, which tells it apart from a count of zero.
     */
    private static int gracefulStops(RoomPlannerActivity activity) {
        return preferences(activity).getInt("consecutiveGracefulTerminations", -1);
    }

    /** Leaves the app with the count one short of the stop just taken, and comes back. */
    private int prompts(RoomPlannerActivity activity, int countBeforeStop) {
        // commit writes synchronously, so the count is in place before the stop reads it.
        preferences(activity).edit().putInt("consecutiveGracefulTerminations", countBeforeStop).commit();
        controller.pause().stop().restart().resume();
        return sent("RatingPrompter", "PromptForRating").size();
    }

    @Test
    public void pauseStopAndDestroyAreStoredAsBitsAndStopsAreCounted() throws Exception {
        RoomPlannerActivity activity = start();

        controller.pause();
        // Pause sets bit 1, stop adds bit 2 to make 3, and destroy adds bit 4 to make 7.
        assertEquals(1, activity.getLastPausedState());
        controller.stop();
        assertEquals(3, activity.getLastPausedState());
        assertEquals(1, gracefulStops(activity));
        controller.destroy();
        assertEquals(7, activity.getLastPausedState());
    }

    @Test
    public void everyTenthCountedStopPromptsForARatingWhenOnline() throws Exception {
        RoomPlannerActivity activity = start();

        // A count of 8 makes this stop the ninth, with no prompt; 9 makes it the tenth, with one
        // prompt; 19 makes it the twentieth, and the totals add up to two.
        assertEquals(0, prompts(activity, 8));
        assertEquals(1, prompts(activity, 9));
        assertEquals(2, prompts(activity, 19));
    }

    @Test
    public void offlineTheCountIsSteppedBackSoTheNextStopPromptsAgain() throws Exception {
        RoomPlannerActivity activity = start();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // Offline, the tenth stop sends no prompt and the count goes back to 9, so the next stop
        // is again the tenth.
        assertEquals(0, prompts(activity, 9));
        assertEquals(9, gracefulStops(activity));
    }

    @Test
    public void ratingOrOptingOutEndsThePromptsForThisVersionAndDeferringRestartsTheCount() throws Exception {
        RoomPlannerActivity activity = start();

        // After recordRating a tenth stop sends no prompt; the preferences are then cleared so
        // that opting out is tested from a fresh state.
        activity.recordRating();
        assertEquals(0, prompts(activity, 9));
        preferences(activity).edit().clear().commit();
        activity.optOutOfRating();
        assertEquals(0, prompts(activity, 9));
        activity.deferRating();
        // Deferring resets the count to 0.
        assertEquals(0, gracefulStops(activity));
    }

    @Test
    public void aSessionResumedAndNotStoppedIsNotGraceful() throws Exception {
        RoomPlannerActivity activity = start();
        assertTrue(activity.lastSessionTerminatedGracefully());

        controller.pause().stop().restart().resume();

        assertFalse(activity.lastSessionTerminatedGracefully());
        assertEquals(0, gracefulStops(activity));
    }

    @Test
    public void aSessionThatEndsInTheForegroundRightAfterALaunchIsNotGraceful() throws Exception {
        start();
        controller.pause().stop().destroy();

        // The previous session was stopped and destroyed, so this launch sees a graceful end.
        assertTrue(start().lastSessionTerminatedGracefully());
        // The process dies here, before the app ever goes to the background.
        assertFalse(start().lastSessionTerminatedGracefully());
    }
}
