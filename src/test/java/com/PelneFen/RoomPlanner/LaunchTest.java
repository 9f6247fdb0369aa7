/*
 * Checks what a launch sets up and that showHelp opens the help screen. After start the Unity view
 * is the first child of the main layout, the SDK reports it is initialised, the BLE service has
 * been started and receivers exist for three device broadcast actions. showHelp must start
 * HelpActivity, whose WebView loads the named page from the help folder of the assets.
 */
package com.PelneFen.RoomPlanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import ch.leica.sdk.LeicaSdk;
import com.bosch.glm100c.easy_connect.bluetooth.BLEService;
import com.unity3d.player.UnityPlayer;
import help.HelpActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends AppTestCase {
    @Test
    public void launchBuildsTheWindowWithUnityFirstAndStartsBluetooth() throws Exception {
        RoomPlannerActivity activity = start();

        assertTrue(activity.getMainLayout().getChildAt(0) instanceof UnityPlayer);
        assertTrue(LeicaSdk.isInit);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BLEService.class.getName(), started.getComponent().getClassName());
        // Each action is checked on its own, and the action is the assertion message, so a failure
        // names the receiver that is missing.
        for (String action : new String[] {"DEVICE_LIST_UPDATED", "CONNECTION_STATUS_UPDATE", "SYNC_CONTAINER_RECEIVED"})
            assertTrue(action, shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(action)));
    }

    @Test
    public void showHelpOpensTheNamedPage() throws Exception {
        RoomPlannerActivity activity = start();

        activity.showHelp("index.html");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent is replayed into a real HelpActivity so that the test sees the URL it
        // actually loads.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        WebView page = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/help/index.html", shadowOf(page).getLastLoadedUrl());
        // Opening the asset shows that the loaded page exists among the packaged assets, and not
        // only that its URL was formed.
        assertNotNull(help.getAssets().open("help/index.html"));
    }
}
