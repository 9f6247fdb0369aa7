package com.PelneFen.RoomPlanner;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import Cloud.TransmissionDispatchController;
import Managers.AppLinks.AppLinkManager;
import Views.ActivityIndicatorView;
import ch.leica.sdk.Devices.DeviceManager;
import ch.leica.sdk.LeicaSdk;
import com.PelneFen.ChiefBluetooth.CBTDeviceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts each test on a fresh program: the process-wide singletons, which Robolectric keeps across
 * tests in one class loader, are dropped first, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected ActivityController<RoomPlannerActivity> controller;

    @Before
    public void dropSingletons() {
        ReflectionHelpers.setStaticField(CBTDeviceManager.class, "sharedInstance", null);
        ReflectionHelpers.setStaticField(AppLinkManager.class, "sharedMgr", null);
        ReflectionHelpers.setStaticField(TransmissionDispatchController.class, "_instance", null);
        ReflectionHelpers.setStaticField(ActivityIndicatorView.class, "currentlyShowing", null);
        ReflectionHelpers.setStaticField(DeviceManager.class, "instance", null);
        LeicaSdk.isInit = false;
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear(); // roots in the last test's folders
    }

    @After
    public void stopScanTimers() {
        CBTDeviceManager.shared().stopScanning();
    }

    protected RoomPlannerActivity start() throws Exception {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    protected RoomPlannerActivity start(Intent intent) throws Exception {
        controller = Start.launch(intent);
        return controller.get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> sent() {
        List<String> all = new ArrayList<>();
        for (String[] message : Start.unityMessages())
            all.add(String.join(".", message));
        return all;
    }

    /** The texts that Unity's object has received through the method, in order. */
    protected static List<String> sent(String object, String method) {
        List<String> texts = new ArrayList<>();
        for (String[] message : Start.unityMessages())
            if (message[0].equals(object) && message[1].equals(method))
                texts.add(message[2]);
        return texts;
    }

    /** Runs the main looper until the condition holds, for work that other threads post to it. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out; Unity received " + sent());
            Thread.sleep(10);
            idle();
        }
    }
}
