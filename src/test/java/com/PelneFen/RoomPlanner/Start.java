package com.PelneFen.RoomPlanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayBillingService;
import com.bosch.glm100c.easy_connect.bluetooth.BLEService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the program as its host does, under Robolectric: the services that a device would bind
 * (the Bosch BLE service, Play's billing service stand-in) get their binders, then the real
 * RoomPlannerActivity is created, started and resumed. `mvn -B test -Dtest=Start` runs it and
 * prints what Unity receives. The tests start the program through launch() too.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** The store that the launched program is bound to. */
    public static PlayBillingService playStore;

    public static ActivityController<RoomPlannerActivity> launch(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BLEService bleService = Robolectric.setupService(BLEService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BLEService.class),
                new ComponentName(app, BLEService.class), bleService.onBind(null));
        playStore = new PlayBillingService(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), playStore);

        ActivityController<RoomPlannerActivity> controller = Robolectric.buildActivity(RoomPlannerActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Every message that Unity has received so far: object, method and text. */
    public static List<String[]> unityMessages() {
        List<String[]> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.kMessageLogTag))
            messages.add(item.msg.split("\t", 3));
        return messages;
    }

    @Test
    public void run() throws Exception {
        RoomPlannerActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        System.out.println("RoomPlannerActivity started and resumed; main_layout holds "
                + activity.getMainLayout().getChildAt(0).getClass().getName() + " at index 0.");
        System.out.println("Unity received " + unityMessages().size() + " message(s):");
        for (String[] message : unityMessages())
            System.out.println("  " + message[0] + "." + message[1] + "(" + message[2] + ")");
    }
}
