/*
 * Hosts the Unity player as the app's main Android activity and exposes native services that the
 * Unity side calls: session and rating tracking in preferences, runtime permissions, Bluetooth,
 * purchases, mail and snapshot sharing, file helpers and device queries. The lifecycle callbacks
 * write a paused/stopped/destroyed bit mask, a graceful-termination flag and a counter into the
 * activity's private preferences. onResume reads that counter to decide when to ask Unity to
 * prompt for a rating. Touches on the player view pass through onTouch and a GestureDetector whose
 * listener calls back into this activity, and each reported gesture reaches Unity as JSON through
 * UnitySendMessage. Permission and settings requests are keyed by request codes and completed in
 * onRequestPermissionsResult and onActivityResult, which forward the outcome to Unity objects or
 * the purchase manager.
 */
package com.PelneFen.RoomPlanner;

import Cloud.Transmission;
import Cloud.TransmissionDispatchController;

import Managers.AppLinks.AppLinkManager;
import Managers.Bluetooth.BluetoothController;
import Managers.Purchase.PurchaseManager;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import build_number.BuildNumber;

import com.unity3d.player.UnityPlayer;

import help.HelpActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoomPlannerActivity extends com.unity3d.player.UnityPlayerActivity
        implements android.view.View.OnTouchListener, IGestureObserver
{

    /**
     * Log tag for error and debug messages; touch tracing uses a tag of its own.
     */
    public static final String kLogTag = "Northwind-RP-Log";

    /**
     * Preference key for the flag that onStop sets true; a launch read and a resume after the
     * background set it false again.
     */
    private static final String kLastSessionTerminatedGracefully   = "lastSessionTerminatedGracefully";

    /**
     * Preference key for the count of sessions ended through onStop. onResume may prompt for a
     * rating when this count reaches a multiple of kRatingPromptInterval. deferRating and a launch
     * after a non-graceful end reset it to 0.
     */
    private static final String kConsecutiveGracefulTerminations   = "consecutiveGracefulTerminations";

    /**
     * Legacy keys that shouldAskUserForRating deletes when it finds them; ratings are now tracked
     * by version string under kVersionRated and kVersionOptedOutOfRating.
     */
    private static final String kDidRate                           = "didRate";

    private static final String kDidOptOutOfRating                 = "didOptOutOfRating";

    /**
     * These keys hold the "major.minor.update" string of the version the user rated or declined;
     * either one matching the current version stops further prompts for that version.
     */
    private static final String kVersionRated                      = "versionRated";

    private static final String kVersionOptedOutOfRating           = "versionOptedOutOfRating";

    /**
     * Preference key for the bit mask assembled from kPaused, kStopped and kDestroyed.
     */
    private static final String kLastPausedState                   = "lastPausedState";

    /**
     * These are distinct bits so they can be ORed together. onPause writes kPaused alone, then
     * onStop and onDestroy OR in their own bits, so pause, stop and destroy in turn leave 1 | 2 |
     * 4 = 7, while a process that ends after only pausing leaves 1.
     */
    private static final int kPaused         = 1;

    private static final int kStopped        = 2;

    private static final int kDestroyed      = 4;

    /**
     * A prompt is considered when the graceful count is a nonzero multiple of this value, so with
     * 10 it happens at counts 10, 20, 30 and so on.
     */
    private static final int kRatingPromptInterval                 = 10;

    // Shared Instance
    private static RoomPlannerActivity instance;

    /**
     * Returns the activity constructed most recently, or null before any has been constructed; the
     * constructor sets it, so shared() already works inside onCreate.
     */
    public static RoomPlannerActivity shared() { return instance; }

    /**
     * The PATCH probe runs here, once per construction, and its result is what supportsHTTPPatch
     * reports for the life of this object.
     */
    public RoomPlannerActivity()
    {
        instance = this;

        purchaseManager = null;
        
        cachedSupportsHTTPPatch = doHTTPPatchSupportCheck();
    }

    private RelativeLayout mMainLayout;

    /**
     * Looks the layout up lazily and keeps it once found; before setContentView the lookup yields
     * null, and it is retried on the next call.
     */
    public final RelativeLayout getMainLayout() {
        if (mMainLayout == null) {
            mMainLayout = findViewById(R.id.main_layout);
        }

        return mMainLayout;
    }

    /**
     * Set by onStop and consumed by the next onResume, which clears the graceful-termination flag
     * again.
     */
    private boolean wasInBackground = false;

    /**
     * Null until onCreate builds it, which is why the purchasing methods and onActivityResult
     * check it for null.
     */
    private PurchaseManager purchaseManager;

    /**
     * Position of the last ACTION_DOWN; SendEvent moves every reported event to this point.
     */
    private Pointf touchOrigin;
    private GestureDetector gestureDetector;
    /**
     * Set when the detector recognizes a long press and cleared on the next ACTION_UP, which uses
     * it to report the long press as Ended rather than Cancelled.
     */
    private boolean recognizedLongPress = false;
    private BluetoothController bluetoothController;
    private boolean cachedSupportsHTTPPatch = false;

    /**
     * Gives true only when setRequestMethod accepts "PATCH" without throwing, since
     * HttpURLConnection rejects methods it does not support with an exception. openConnection and
     * setRequestMethod do not connect on their own, so the answer depends on the method list of
     * the platform's HTTP stack and not on the host.
     */
    private boolean doHTTPPatchSupportCheck()
    {
        boolean value = false;

        try
        {
            URL url = new URL("https://northwind.example");
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("PATCH");
            con.disconnect();
            value = true;
        }
        catch (Exception ignored)
        {
            // no-op
        }

        return value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features have to be requested before any content is set, so this call precedes
        // super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        getWindow().takeSurface(null);
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        getWindow().setFormat(PixelFormat.RGB_565);

        // Reads the Unity player setting; when the key is absent, the status bar is hidden.
        boolean hideStatusBar = mUnityPlayer.getSettings().getBoolean("hide_status_bar", true);
        if (hideStatusBar)
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // The main layout has to be inflated here so that getMainLayout can find it in the step
        // below.
        setContentView(R.layout.main);

        android.view.View playerView = mUnityPlayer.getView();
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // Index 0 puts the player view first among the layout's children, so it is drawn beneath
        // any views the layout file declares.
        shared().getMainLayout().addView(playerView, 0, layoutParams);

        // create the purchase manager
        purchaseManager = new PurchaseManager(this);

        mUnityPlayer.requestFocus();

        // Now set up touch handling for native touches
        mUnityPlayer.getView().setOnTouchListener(this);
        // The listener reports back to this activity through IGestureObserver, so recognized taps,
        // double taps and long presses arrive in the observer methods below.
        gestureDetector = new GestureDetector(getBaseContext(), new GestureListener(this));

        // Initialize Bluetooth
        bluetoothController = new BluetoothController(this);
    }

    @Override
    protected void onDestroy()
    {
        Map<String, Object> dataToSave = new HashMap<String, Object>();

        // ORs kDestroyed into the stored mask, so a 3 left by pause and stop becomes 7.
        dataToSave.put(kLastPausedState, getLastPausedState() | kDestroyed);

        savePreferences(dataToSave);

        purchaseManager.disposeOfHelper();

        // Shutdown Bluetooth
        bluetoothController.finalizeBluetooth();

        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        Map<String, Object> dataToSave = new HashMap<String, Object>();

        // Adds kStopped to the mask left by onPause, so 1 becomes 3.
        dataToSave.put(kLastPausedState, getLastPausedState() | kStopped);
        // This marks the session as ended gracefully and counts it. onResume after a stay in the
        // background, and reading the flag after a launch, set it back to false, so if the process
        // dies while in the foreground the next launch reads false.
        dataToSave.put(kLastSessionTerminatedGracefully, true);

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            // Counts this stop, so a stored 9 becomes 10 and the next onResume may prompt. Nothing
            // is counted when the preferences are unavailable.
            int consecutiveGracefulTerminations = preferences
                    .getInt(kConsecutiveGracefulTerminations, 0);
            dataToSave.put(kConsecutiveGracefulTerminations, consecutiveGracefulTerminations + 1);
        }

        // All three values go out in one commit.
        savePreferences(dataToSave);

        wasInBackground = true;

        super.onStop();
    }

    @Override
    protected void onPause()
    {
        Map<String, Object> dataToSave = new HashMap<String, Object>();

        // Overwrites the mask instead of ORing into it, so each pause starts a fresh record for
        // onStop and onDestroy to extend.
        dataToSave.put(kLastPausedState, kPaused);

        savePreferences(dataToSave);

        super.onPause();
    }

    public boolean isNetworkConnected()
    {
        // Returns true only when an active network exists and is connected or connecting; a
        // missing connectivity service counts as offline.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        }

        return false;
    }

    @Override
    protected void onResume() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // The counter is examined only while the current version is neither rated nor opted
            // out.
            if (shouldAskUserForRating()) {
                int consecutiveGracefulTerminations = preferences.getInt(kConsecutiveGracefulTerminations, 0);
                // Zero is excluded so that an empty or reset count never prompts. With an interval
                // of 10, counts 10 and 20 qualify and 15 does not.
                if (
                        consecutiveGracefulTerminations != 0
                                && consecutiveGracefulTerminations % kRatingPromptInterval == 0
                ) {
                    if (isNetworkConnected()) {
                        // The prompt itself is left to Unity; this side only sends the message to
                        // the RatingPrompter object.
                        UnityPlayer.UnitySendMessage("RatingPrompter", "PromptForRating", "");
                    } else {
                        // Make sure we note that we haven't currently asked
                        Map<String, Object> dataToSave = new HashMap<String, Object>();
                        // Without a network the count drops back by one, for example from 10 to 9.
                        // The next graceful stop raises it to 10 again, and the resume after that
                        // retries the prompt.
                        dataToSave.put(kConsecutiveGracefulTerminations, consecutiveGracefulTerminations - 1);
                        savePreferences(dataToSave);
                    }
                }
            }
        }

        if (wasInBackground)
        {
            // Runs after the rating check, which reads only the counter, so clearing the flag here
            // does not change whether a prompt is sent.
            resetGracefulSessionTerminationTracker();
            wasInBackground = false;
        }

        // Each resume asks the link manager to refresh its cached URI; handleCachedUniversalLink
        // and clearCachedUniversalLink act on that cache later.
        AppLinkManager.shared().updateCachedUri();

        super.onResume();
    }

    private void savePreferences(Map<String, Object> dataToSave) {
        // TODO: To reduce total number of calls to save, we should first check data exists for the keys listed.
        // If it does, and all the values match, return and don't bother saving. Otherwise, save the data.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // Writes every entry through one editor and a single synchronous commit. Integer, Boolean,
        // Long, Float and String values are supported. Any other type throws
        // IllegalArgumentException before commit is reached, so none of the map's entries is
        // written. An empty map commits without changes.
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                for (Map.Entry<String, Object> dataEntry : dataToSave.entrySet()) {
                    if (dataEntry.getValue() instanceof Integer) {
                        preferencesEditor.putInt(dataEntry.getKey(), (Integer)dataEntry.getValue());
                    } else if (dataEntry.getValue() instanceof Boolean) {
                        preferencesEditor.putBoolean(dataEntry.getKey(), (Boolean)dataEntry.getValue());
                    } else if (dataEntry.getValue() instanceof Long) {
                        preferencesEditor.putLong(dataEntry.getKey(), (Long)dataEntry.getValue());
                    } else if (dataEntry.getValue() instanceof Float) {
                        preferencesEditor.putFloat(dataEntry.getKey(), (Float)dataEntry.getValue());
                    } else if (dataEntry.getValue() instanceof String) {
                        preferencesEditor.putString(dataEntry.getKey(), (String)dataEntry.getValue());
                    } else {
                        throw new IllegalArgumentException("Data type associated with preference '"
                                + dataEntry.getKey() + "' cannot be saved.");
                    }
                }
                preferencesEditor.commit();
            }
        }
    }

    //region - DEVICE ATTRIBUTES
    @SuppressWarnings("deprecation")
    public int getScreenWidth()
    {
        // Pixel width of the default display taken from getScreenSize; it is 0 when no display is
        // available.
        return getScreenSize().x;
    }

    @SuppressWarnings("deprecation")
    public int getScreenHeight()
    {
        return getScreenSize().y;
    }

    @SuppressWarnings("unused")
    public boolean hasBackfacingCamera()
    {
        // Checks the camera feature flag through the package manager without opening any camera.
        return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    @SuppressWarnings("deprecation")
    private android.graphics.Point getScreenSize()
    {
        // Starts at (0, 0), and that value is returned unchanged when the window manager reports
        // no default display.
        android.graphics.Point size = new android.graphics.Point();
        android.view.WindowManager windowManager = getWindowManager();
        android.view.Display display = windowManager.getDefaultDisplay();
        if(display != null)
        {
            display.getSize(size);
        }
        return size;
    }

    public int getLastPausedState() {
        // Returns the mask written by the lifecycle callbacks, or 0 when nothing has been stored
        // yet or the preferences are unavailable.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            return preferences.getInt(kLastPausedState, 0);
        }

        return 0;
    }
    //endregion

    //region - GRACEFUL/RATINGS
    public boolean lastSessionTerminatedGracefully() {
        // A missing flag counts as graceful, so a first launch does not report a crash. When the
        // last session did not end gracefully, the consecutive count is reset to 0; otherwise the
        // stored count is written back unchanged. Reading the flag also sets it to false for this
        // session, as onResume does after a stay in the background, until the next stop.
        boolean returnValue = true;

        // If the stored flag is false (the process ended while in the foreground) and the count is
        // 7, this returns false and stores a count of 0. If the flag is true with a count of 7, it
        // returns true and stores 7.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            returnValue = preferences.getBoolean(kLastSessionTerminatedGracefully, true);

            int consecutiveGracefulTerminations = 0;
            if (returnValue)
            {
                consecutiveGracefulTerminations = preferences.getInt(kConsecutiveGracefulTerminations, 0);
            }

            Map<String, Object> dataToSave = new HashMap<String, Object>();
            dataToSave.put(kConsecutiveGracefulTerminations, consecutiveGracefulTerminations);
            dataToSave.put(kLastSessionTerminatedGracefully, false);
            savePreferences(dataToSave);
        }

        return returnValue;
    }

    /**
     * Marks the current session as not yet ended, so a process death before the next onStop is
     * reported as non-graceful at the following launch.
     */
    public void resetGracefulSessionTerminationTracker() {
        Map<String, Object> dataToSave = new HashMap<String, Object>();
        dataToSave.put(kLastSessionTerminatedGracefully, false);
        savePreferences(dataToSave);
    }

    // Current app version, used to track ratings per version
    private static String getCurrentVersionString() {
        // Built from the BuildNumber fields, so major 3, minor 2 and update 1 give "3.2.1";
        // shouldAskUserForRating compares stored versions against this string exactly.
        return String.format("%d.%d.%d", BuildNumber.major, BuildNumber.minor, BuildNumber.update);
    }

    private Boolean shouldAskUserForRating() {
        Boolean returnValue = false;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Keys from the older scheme are deleted in one commit whenever either is present;
            // their presence does not affect the result.
            Boolean didRateOldVersion = preferences.contains(kDidRate),
                didOptOutOfRatingOldVersion = preferences.contains(kDidOptOutOfRating);

            if (didRateOldVersion || didOptOutOfRatingOldVersion) {
                // clean up old values
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                if (preferencesEditor != null) {
                    if (didRateOldVersion)
                        preferencesEditor.remove(kDidRate);
                    if (didOptOutOfRatingOldVersion)
                        preferencesEditor.remove(kDidOptOutOfRating);

                    // Commit the deletions
                    preferencesEditor.commit();
                }
            }

            // The result is true unless the current version string equals the stored rated version
            // or the stored opt-out version. A rating stored as "3.2.0" with "3.2.1" current still
            // allows a prompt.
            String currentVersionString = getCurrentVersionString();
            String lastAppVersionRatedString = preferences.getString(kVersionRated, "0.0.0");
            String versionOptedOutOfRatingString = preferences.getString(kVersionOptedOutOfRating, "0.0.0");

            if (!lastAppVersionRatedString.equals(currentVersionString)) {
                if (!versionOptedOutOfRatingString.equals(currentVersionString))
                    returnValue = true;
            }
        }

        return returnValue;
    }

    public void recordRating() {
        Map<String, Object> dataToSave = new HashMap<String, Object>();
        // Stores the current version, so shouldAskUserForRating returns false until the version
        // string changes.
        dataToSave.put(kVersionRated, getCurrentVersionString());
        savePreferences(dataToSave);
    }

    public void deferRating() {
        // Reset the number of launches so a subsequent launch will trigger a new dialog
        Map<String, Object> dataToSave = new HashMap<String, Object>();
        // With the count at 0, a prompt is considered again after another kRatingPromptInterval
        // graceful stops, because onResume requires a nonzero multiple.
        dataToSave.put(kConsecutiveGracefulTerminations, 0);
        savePreferences(dataToSave);
    }

    public void optOutOfRating() {
        Map<String, Object> dataToSave = new HashMap<String, Object>();
        // Works like recordRating but under the opt-out key; either key suppresses prompts for the
        // current version only.
        dataToSave.put(kVersionOptedOutOfRating, getCurrentVersionString());
        savePreferences(dataToSave);
    }
    //endregion

    //region - REQUEST RESULT CALLBACKS
    private static final int kLaunchApplicationDetailsSettingsRequest = 1;
    /**
     * Request codes for the settings screens opened with startActivityForResult. onActivityResult
     * tells them apart from the purchase codes at or above
     * PurchaseManager.kStartingPurchaseRequestCode.
     */
    private static final int kLaunchLocationSourceSettingsRequest     = 2;
    private static final int kLaunchBluetoothSettingsRequest = 3;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == kLaunchApplicationDetailsSettingsRequest)
        {
            // After the app details screen closes, Unity re-checks its Bluetooth conditions only
            // if coarse location is now granted.
            if (checkLocationPermission() == PermissionStatus.Granted)
            {
                UnityPlayer.UnitySendMessage("BluetoothManager", "CheckConditionsAndShowDialog", "");
            }
        }
        else if (requestCode == kLaunchLocationSourceSettingsRequest)
        {
            try
            {
                // LOCATION_MODE is read as an integer, and any mode other than off makes Unity
                // re-check. A missing setting is logged and nothing is sent.
                int locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
                if (locationMode != Settings.Secure.LOCATION_MODE_OFF)
                {
                    // Location source settings have changed
                    UnityPlayer.UnitySendMessage("BluetoothManager", "CheckConditionsAndShowDialog", "");
                }
            }
            catch (Settings.SettingNotFoundException e)
            {
                Log.e(kLogTag, "Error while attempting to obtain LOCATION_MODE setting: " + e.getMessage());
            }
        }
        else if (requestCode == kLaunchBluetoothSettingsRequest)
        {
            try
            {
                // Global BLUETOOTH_ON reads 1 when Bluetooth is on; any other value sends nothing.
                int bluetoothMode = Settings.Global.getInt(getContentResolver(), Settings.Global.BLUETOOTH_ON);
                if (bluetoothMode == 1) // 0 is off
                {
                    // Bluetooth has been turned on
                    UnityPlayer.UnitySendMessage("BluetoothManager", "CheckConditionsAndShowDialog", "");
                }
            }
            catch (Settings.SettingNotFoundException e)
            {
                Log.e(kLogTag, "Error while attempting to obtain BLUETOOTH setting: " + e.getMessage());
            }
        }
        else if (requestCode >= PurchaseManager.kStartingPurchaseRequestCode && purchaseManager != null)
        {
            // Codes in the purchase range are handed on unchanged, together with the result code
            // and the data.
            purchaseManager.handleActivityResult(requestCode, resultCode, data);
        }
    }
    //endregion

    /**
     * HELP
     */
    public void showHelp(String helpFileName)
    {
        Intent intent = new Intent(getApplicationContext(), HelpActivity.class);
        // The help file name travels to HelpActivity as an intent extra under this key.
        intent.putExtra("com.pelnefen.roomplanner.helpactivity_resource", helpFileName);
        startActivity(intent);
    }

    //region - BLUETOOTH
    public void startBluetoothScan()
    {
        // The Bluetooth methods delegate to the controller created in onCreate, so they need
        // onCreate to have run first.
        bluetoothController.startBluetoothScan();
    }

    public void stopBluetoothScan()
    {
        bluetoothController.stopBluetoothScan();
    }

    public void connectToBluetoothDevice(String deviceKey, String deviceID)
    {
        bluetoothController.connectToBluetoothDevice(deviceID);
    }

    public void disconnectFromBluetoothDevice(String deviceKey, String deviceID)
    {
        bluetoothController.disconnectFromBluetoothDevice(deviceID);
    }

    public int checkConditionsForBluetoothScan()
    {
        return bluetoothController.checkConditionsForBluetoothScan();
    }

    public void registerKnownBluetoothDevices(String knownBluetoothDevices)
    {
        bluetoothController.registerKnownBluetoothDevices(knownBluetoothDevices);
    }
    //endregion

    //region - FILE I/O
    private boolean copyFile(File source, File outputDir)
    {
        // Creates the output directory tree when it is missing. The copy keeps the source's file
        // name, and opening the output stream truncates any file of that name in outputDir.
        if (!outputDir.exists())
        {
            //noinspection ResultOfMethodCallIgnored
            outputDir.mkdirs();
        }

        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        try
        {
            inStream = new FileInputStream(source);
            outStream = new FileOutputStream (new File(outputDir, source.getName()));

            FileChannel inputChannel = inStream.getChannel();
            FileChannel outputChannel = outStream.getChannel();

            // Copies from offset 0 for the source's full size straight between the two file
            // channels.
            inputChannel.transferTo(0, inputChannel.size(), outputChannel);

            inStream.close();
            outStream.close();
            return true;
        }
        catch (IOException e)
        {
            Log.e(kLogTag, e.getMessage());
            // Closing a stream that is already closed does nothing.
            try
            {
                if (inStream != null) inStream.close();
                if (outStream != null) outStream.close();
            }
            catch (IOException ignored) {}
            return false;
        }
    }

    private void moveFile(File source, File outputDir)
    {
        // The source is kept when the copy fails.
        if (copyFile(source, outputDir))
            //noinspection ResultOfMethodCallIgnored
            source.delete();
    }
    //endregion

    //region - EXTERNAL STORAGE
    public void clearExternalCache()
    {
        // An empty extension makes the overload below delete every file in the external cache
        // directory.
        clearExternalCache("");
    }

    public void clearExternalCache(String extension)
    {
        // Attempt to clear any previously written files from the external cache
        File cacheFile = getExternalCacheDir();
        if (cacheFile.exists())
        {
            for (File file : cacheFile.listFiles())
            {
                // With ".png", the files "a.png" and "b.png" are deleted and "c.pdf" is kept. A
                // directory is removed only if it is empty, because File.delete fails on
                // directories that still have contents.
                if (extension.isEmpty() || file.getName().endsWith(extension))
                {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            }
        }
    }

    @SuppressWarnings("UnusedParameters")
    public void showMailComposer(String toString, String subjectString, String preFilledMessageString, String attachmentPathString, String bodyIsHTMLString)
    {
        // The recipient goes in as a one-element array because EXTRA_EMAIL takes a String array.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");

        // Add Addressee String
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{toString});

        // Add Subject String
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subjectString);

        // Add Body String
        emailIntent.putExtra(Intent.EXTRA_TEXT, preFilledMessageString);

        // Add Attachment
        if (!attachmentPathString.isEmpty())
        {
            // Remove any previous attachments
            int extensionIndex = attachmentPathString.lastIndexOf('.');
            // For "/data/plan.pdf" the substring is ".pdf", so older PDFs in the cache are removed
            // before the new one arrives. An index of 0 or -1 skips the clearing.
            if (extensionIndex > 0)
            {
                clearExternalCache(attachmentPathString.substring(extensionIndex));
            }

            // Copy the attachment file to the external cache directory so it can be attached to the message
            File attachmentFile = new File(attachmentPathString);
            // The attachment is moved into the external cache, not copied, so other apps can read
            // it through the URI. After a successful move the original path no longer holds the
            // file.
            File externalCacheDirectory = getExternalCacheDir();
            if (attachmentFile.exists()
                    && externalCacheDirectory.exists()
                    && externalCacheDirectory.canWrite())
            {
                // Move the file to the external cache directory and set an intent extra to reference it
                moveFile(attachmentFile, externalCacheDirectory);
                // The URI points at the cache copy, which has the same file name as the original.
                Uri attachmentUri = uriForSharedFile(new File(externalCacheDirectory, attachmentFile.getName()));
                emailIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
            }
        }

        startActivity(emailIntent);
    }
    //endregion

    //region - SHARE
    /**
     * The URI under which another app may read a file in the external cache. A file URI may not
     * leave the app from Android 7 on, so there the FileProvider serves it.
     */
    private Uri uriForSharedFile(File file)
    {
        // On N and later, the authority string passed to FileProvider has to match a provider
        // declared for this app, or getUriForFile throws IllegalArgumentException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            // request a URI using a FileProvider
            return FileProvider.getUriForFile(getApplicationContext(), "com.PelneFen.RoomPlannerLE.provider", file);
        }
        else
        {
            return Uri.fromFile(file);
        }
    }

    @SuppressWarnings("unused")
    public void openSocialPanel(String screenshotFilePath, boolean testShowOnPhone)
    {
        // An empty path returns at once; otherwise the work runs on AsyncTask's background
        // executor, off the UI thread.
        if (screenshotFilePath.isEmpty()) { return; }

        AsyncTask.execute(new ShareSnapshotTask(screenshotFilePath, testShowOnPhone));
    }
    //endregion

    //region - PURCHASING
    @SuppressWarnings({"UnusedParameters", "unused"})
    public void registerPurchases(String skuListString)
    {
        // Each purchasing call is dropped silently while the manager is still null, which is the
        // case before onCreate.
        if(purchaseManager != null)
            purchaseManager.beginQueryStoreForProductInfo(skuListString);
    }

    public void makePurchase(String skuString)
    {
        if(purchaseManager != null)
            purchaseManager.beginMakePurchase(skuString);
    }

    public void restorePurchases()
    {
        if(purchaseManager != null)
            purchaseManager.beginRestorePurchases();
    }
    //endregion

    //region - TRANSMISSION
    public void sendTransmission(String jsonString)
    {
        // A string that fromJSONString cannot turn into a Transmission gives null and is dropped
        // without error.
        Transmission transmission = Transmission.fromJSONString(jsonString);

        if(transmission != null)
        {
            TransmissionDispatchController.shared().dispatchTransmission(transmission);
        }
    }
    //endregion

    public void crash()
    {
        // Ends the process with status 0 without going through onStop. The graceful flag is left
        // as it was, which is false once this session has read it, so the next launch reports a
        // non-graceful end.
        System.exit(0);
    }

    public long getFreeDiskSpaceInBytes()
    {
        // Bytes available to this app on the volume that holds the internal files directory.
        return this.getFilesDir().getUsableSpace();
    }

    /**
     * A zero size measured before layout is not kept, so the lookup repeats until the content view
     * reports a nonzero height. For example, 0 during onCreate and 1800 later gives 1800, and that
     * first nonzero value is returned from then on.
     */
    private int AppHeight = 0;
    public int getAppHeight()
    {
        if(AppHeight == 0)
        {
            View decorView = getWindow().findViewById(Window.ID_ANDROID_CONTENT);
            AppHeight = decorView.getHeight();
        }
        return AppHeight;
    }

    private int AppWidth = 0;
    public int getAppWidth()
    {
        if(AppWidth == 0)
        {
            View decorView = getWindow().findViewById(Window.ID_ANDROID_CONTENT);
            AppWidth = decorView.getWidth();
        }
        return AppWidth;
    }

    //region - TOUCH

    /**
     *  Picks off touch events and (in addition to passing them along to Unity) sends notifications about pertinent
     * events to the Unity application.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        // Logs every touch event under a tag of its own.
        Log.i("RoomPlannerTouch", "RoomPlannerActivity.onTouch()");

        // getAction keeps the pointer index bits for secondary pointers, so only the first
        // finger's down and up match these cases; every event still goes on to the detector.
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // A touch always begins a possible long press, and it ends as Ended only if the
                // detector recognized one before the finger lifted.
                touchOrigin = new Pointf(event.getX(), event.getY());
                SendEvent(NativeGestureType.LongPress, event, NativeGestureState.Began);
                break;

            case MotionEvent.ACTION_UP:
                NativeGestureState longPressState = recognizedLongPress ?  NativeGestureState.Ended : NativeGestureState.Cancelled;
                // SendEvent moves this event to touchOrigin, and the gesture detector then
                // receives the moved event.
                SendEvent(NativeGestureType.LongPress, event, longPressState);
                // Cleared here so that the next touch starts unrecognized.
                recognizedLongPress = false;
                break;
        }

        // What should we return when the gesture detector fails?
        return gestureDetector.onTouchEvent(event);
    }

    //endregion

    //region - GESTURES
    private class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        /**
         * The activity passes itself as the observer; a null observer makes the tap callbacks
         * return false, so the detector treats the taps as unhandled.
         */
        private IGestureObserver observer;

        /**
         *
         * @param observer Observer of gesture events that this listener is responsible for reporting.
         */
        public GestureListener(IGestureObserver observer)
        {
            this.observer = observer;
        }

        @Override
        public void onLongPress(MotionEvent event)
        {
            // onLongPress returns nothing, so the observer's boolean result is dropped here.
            if(observer != null)
                observer.OnLongPressRecognized(event);
        }

        @Override
        public boolean onDoubleTap(MotionEvent event)
        {
            if(observer != null)
                return observer.OnDoubleTapRecognized(event);

            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event)
        {
            if(observer != null)
                return observer.OnSingleTapRecognized(event);

            return false;
        }
    }
    //endregion

    //region - GESTURE OBSERVER
    @Override
    public boolean OnSingleTapRecognized(MotionEvent event)
    {
        // A confirmed single tap first cancels the long press that began on ACTION_DOWN, then
        // reports the tap as Ended in one step, so Unity gets no Began event for taps.
        SendEvent(NativeGestureType.LongPress, event, NativeGestureState.Cancelled);
        SendEvent(NativeGestureType.Tap, event, NativeGestureState.Ended);
        return true;
    }

    @Override
    public boolean OnDoubleTapRecognized(MotionEvent event)
    {
        // A double tap follows the same order: the long press is cancelled, then the double tap is
        // reported as Ended.
        SendEvent(NativeGestureType.LongPress, event, NativeGestureState.Cancelled);
        SendEvent(NativeGestureType.DoubleTap, event, NativeGestureState.Ended);
        return true;
    }

    @Override
    public boolean OnLongPressRecognized(MotionEvent event)
    {
        // The flag is set before the Recognized event goes out, and ACTION_UP later turns it into
        // Ended.
        recognizedLongPress = true;
        SendEvent(NativeGestureType.LongPress, event, NativeGestureState.Recognized);
        return true;
    }
    //endregion

    //region - GESTURE REPORTING
    private void SendEvent(NativeGestureType gestureType, MotionEvent motionEvent, NativeGestureState state)
    {
        // setLocation changes the caller's MotionEvent, so every event is reported at touchOrigin
        // rather than where the finger is now. The pointer count comes from the event unchanged.
        motionEvent.setLocation(touchOrigin.x, touchOrigin.y);
        NativeGestureEvent event = new NativeGestureEvent(gestureType, motionEvent, motionEvent.getPointerCount(), state);
        String gestureTypeEventName = null;
        // Each gesture type maps to a Unity method on GestureManagerGameObject, and the payload is
        // the event's JSON. Nothing is sent when toJson returns null.
        switch (gestureType)
        {
            case Tap:
                gestureTypeEventName = "HandleNativeTapEvent";
                break;

            case DoubleTap:
                gestureTypeEventName = "HandleNativeDoubleTapEvent";
                break;

            case LongPress:
                gestureTypeEventName = "HandleNativeLongPressEvent";
                break;
        }

        String payload = event.toJson();

        if(gestureTypeEventName != null && payload != null)
        {
            UnityPlayer.UnitySendMessage("GestureManagerGameObject", gestureTypeEventName, payload);
        }
    }
    //endregion

    //region - Sensors
    public boolean isRotationVectorSensorAvailable()
    {
        // Returns true only when the sensor service exists and provides a default rotation vector
        // sensor.
        SensorManager sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);

        if(sensorManager == null)
            return false;

        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        return sensor != null;

    }
    //endregion

    //region - Operating System
    public boolean supportsHTTPPatch()
    {
        // Returns the value cached by the constructor's probe; no new check runs.
        return cachedSupportsHTTPPatch;
    }

    //endregion

    //region - TRANSMISSIONS
    public void updateAllowedFileDownloadContentTypes(String jsonContentTypes)
    {
        // Expects an object such as {"content_types": ["image/png", "application/pdf"]}. Each
        // element is converted with toString, so non-string entries pass as text. A missing key or
        // malformed JSON throws inside the try, and the controller's list is left unchanged.
        ArrayList<String> contentTypes = new ArrayList<>();

        try
        {
            JSONObject json = new JSONObject(jsonContentTypes);
            JSONArray jsonContentTypeArray = json.getJSONArray("content_types");

            if(jsonContentTypeArray == null)
                return;

            for(int i = 0; i < jsonContentTypeArray.length(); i++)
            {
                contentTypes.add(jsonContentTypeArray.get(i).toString());
            }

            TransmissionDispatchController.shared().setAllowedFileDownloadContentTypes(contentTypes);
        }
        catch(Exception e)
        {
            // no op
        }
    }

    /**
     * Converts a Unity rect to Android coordinates by flipping the vertical axis against
     * getAppHeight. With an app height of 2000 and Unity values left 40, top 500, width 300 and
     * height 100, the result is Rect(40, 1500, 340, 1600). The casts truncate toward zero. A
     * missing or non-numeric key is logged and null is returned.
     */
    private Rect unityRectToAndroidRect(JSONObject jsonObject)
    {
        Rect rect = null;
        try
        {
            int left = (int) jsonObject.getDouble("left");
            int top = getAppHeight() - (int) jsonObject.getDouble("top");
            int width = (int) jsonObject.getDouble("width");
            int height = (int) jsonObject.getDouble("height");

            rect = new Rect(left, top, left + width, top + height);
        }
        catch(Exception e)
        {
            Log.d(kLogTag, "Encountered an exception while attempting to convert Unity Rect data to Android Rect, exception: " + e.getMessage());
        }
        return rect;
    }
    //endregion

    //region - PERMISSIONS
    public int checkPermission(String androidPermission)
    {
        // Only "camera" maps to a real check; any other name is logged and answered with the
        // Undetermined status value.
        switch (androidPermission)
        {
            case "camera":
                break;
            default:
                Log.d(kLogTag, "Unhandled feature: " + androidPermission);

                return PermissionStatus.Undetermined.getValue();
        }

        return checkCameraPermission().getValue();
    }

    public void requestPermission(String unityObjectName, String unityMethodName, String unityMethodParameter, String androidPermission)
    {
        // Returns without any callback when an argument is null or the permission name is not
        // "camera".
        if (unityObjectName == null || unityMethodName == null || unityMethodParameter == null || androidPermission == null)
        {
            return;
        }

        switch (androidPermission)
        {
            case "camera":
                break;

            default:
                Log.d(kLogTag, "Unhandled feature: " + androidPermission);
                return;
        }

        requestCameraPermission(unityObjectName, unityMethodName, unityMethodParameter);
    }

    //region - CAMERA
    public PermissionStatus checkCameraPermission()
    {
        return checkAndroidPermission(android.Manifest.permission.CAMERA);
    }

    public void requestCameraPermission(String unityObjectName, String unityMethodName, String unityMethodParameter)
    {
        // The Unity target object, method and parameter travel with the request, so the outcome
        // can be routed back to Unity when the result arrives.
        PermissionRequest request = new PermissionRequest(unityObjectName, unityMethodName, unityMethodParameter, android.Manifest.permission.CAMERA);
        requestAndroidPermission(request);
    }
    //endregion

    //region - LOCATION
    public PermissionStatus checkLocationPermission()
    {
        return checkAndroidPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public void requestLocationPermission()
    {
        // The request carries the BluetoothManager's CheckConditionsAndShowDialog method with
        // parameter "0" as its Unity target.
        PermissionRequest request = new PermissionRequest("BluetoothManager", "CheckConditionsAndShowDialog", "0", android.Manifest.permission.ACCESS_COARSE_LOCATION);

        requestAndroidPermission(request);
    }
    //endregion

    //region - Launch Settings
    public void launchApplicationDetailsSettings()
    {
        // Opens this app's own details page through a package: URI; the result comes back to
        // onActivityResult under kLaunchApplicationDetailsSettingsRequest.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);

        startActivityForResult(intent, kLaunchApplicationDetailsSettingsRequest);
    }

    public void launchBluetoothSettings()
    {
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        // Its result comes back under kLaunchBluetoothSettingsRequest, where BLUETOOTH_ON is read.
        startActivityForResult(intent, kLaunchBluetoothSettingsRequest);
    }

    public void launchLocationSourceSettings()
    {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

        // Its result comes back under kLaunchLocationSourceSettingsRequest, where LOCATION_MODE is
        // read.
        startActivityForResult(intent, kLaunchLocationSourceSettingsRequest);
    }
    //endregion

    public PermissionStatus checkAndroidPermission(String androidPermission)
    {
        // Null or empty names give Denied. A held permission gives Granted. A permission not held
        // and never requested, or one for which the system wants a rationale, gives Undetermined,
        // so asking makes sense. A permission requested before with no rationale gives Denied,
        // which is what the system reports after a permanent refusal.
        if(androidPermission == null || androidPermission.isEmpty())
        {
            return PermissionStatus.Denied;
        }

        PermissionStatus result = PermissionStatus.Granted;

        if(checkSelfPermission(androidPermission) != PackageManager.PERMISSION_GRANTED)
        {
            //noinspection ConstantConditions
            if(!getPreferences(MODE_PRIVATE).getBoolean(hasRequestedPermissionPreferenceName(androidPermission), false)
                    || shouldShowRequestPermissionRationale(androidPermission))
            {
                result = PermissionStatus.Undetermined;
            }
            else
            {
                result = PermissionStatus.Denied;
            }
        }

        return result;
    }

    /**
     * Pending requests keyed by request code; an entry is removed when its result arrives.
     */
    private Map<Integer, PermissionRequest> permissionRequests = new HashMap<>();
    private int permissionRequestCode = 0;

    /**
     * Requests a runtime permission; the request is kept by its request code until
     * onRequestPermissionsResult(...) reports the outcome.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestAndroidPermission(PermissionRequest request)
    {
        // Codes count up from 1, one per request. Below Android M nothing is requested, stored or
        // answered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            permissionRequestCode++;
            permissionRequests.put(permissionRequestCode, request);
            requestPermissions(new String[] { request.getAndroidPermission() }, permissionRequestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // remove returns null for codes not issued here or already answered, and those results are
        // ignored.
        PermissionRequest request = permissionRequests.remove(requestCode);
        if (request == null)
        {
            return;
        }

        // The has-requested flag is saved before the callbacks run, so a check made from within
        // them already sees the permission as requested.
        String key = hasRequestedPermissionPreferenceName(request.getAndroidPermission());
        Map<String, Object> dataToSave = new HashMap<>();
        dataToSave.put(key, true);
        savePreferences(dataToSave);

        // An interrupted request delivers empty results, which counts as denied
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            request.onRequestPermissionGranted();
        }
        else
        {
            request.onRequestPermissionDenied();
        }
    }

    /**
     * "android.permission.CAMERA" gives "has-requested-android.permission.CAMERA-permission".
     */
    private static String hasRequestedPermissionPreferenceName(String androidPermission)
    {
        return "has-requested-" + androidPermission + "-permission";
    }
    //endregion

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();

        // The Unity object name includes spaces and has to match the object's name exactly.
        UnityPlayer.UnitySendMessage("Memory Warning Manager", "HandleMemoryWarning", "");
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);

        // Only react when memory is running low or critical while in the foreground
        if (level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_CRITICAL)
        {
            // Going through onLowMemory also runs super.onLowMemory for these two levels.
            onLowMemory();
        }
    }

    @SuppressWarnings("unused")
    public boolean textureHasAlpha(String path)
    {
        // Decoding as ARGB_8888 keeps an alpha channel for every pixel.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDither = false;

        Bitmap image = BitmapFactory.decodeFile(path, options);
        // Uses one int per pixel, so a 1024 x 1024 texture needs 1,048,576 ints, about 4 MB, on
        // top of the bitmap itself.
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        boolean hasAlpha = false;
        for (int pixel : pixels)
        {
            // Stops at the first pixel below full opacity; a fully opaque image is scanned to the
            // end and gives false.
            if (Color.alpha(pixel) < 255)
            {
                hasAlpha = true;
                break;
            }
        }

        return hasAlpha;
    }

    public String getPersistentDataPath()
    {
        PackageManager packageManager = getPackageManager();
        // The external files directory is used only when the package manager reports
        // WRITE_EXTERNAL_STORAGE as granted to this package; otherwise the internal files
        // directory is used.
        final int permissionStatus = packageManager.checkPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, getPackageName());

        if (permissionStatus == PackageManager.PERMISSION_GRANTED)
        {
           return getExternalFilesDir(null).toString();
        }

        return getFilesDir().toString();
    }

    public void handleCachedUniversalLink()
    {
        // Acts on the URI that onResume last cached through updateCachedUri.
        AppLinkManager.shared().handleCachedUri();
    }

    public void clearCachedUniversalLink()
    {
        AppLinkManager.shared().clearCachedUri();
    }

    /**
     * Runnable used by openSocialPanel. It stamps the logo onto the screenshot, writes the result
     * as a PNG to the external cache and opens a share chooser, with a Unity activity indicator
     * shown while it runs.
     */
    private class ShareSnapshotTask implements Runnable {

        private String snapshotPath;
        private boolean isPhone;

        public ShareSnapshotTask(String snapshotPath, boolean isPhone) {
            this.snapshotPath = snapshotPath;
            this.isPhone = isPhone;
        }

        @Override
        public void run() {
            // The outer finally hides the indicator on every exit, including the early return
            // after a failed write and any exception.
            try {
                UnityPlayer.UnitySendMessage("Activity Indicator Native Mediator", "Show", "Preparing snapshot...");

                // Attempt to clear any previously written files from the external cache
                int extensionIndex = snapshotPath.lastIndexOf('.');
                // Follows the same rule as showMailComposer, so for a ".png" path the cache's
                // ".png" files are deleted first.
                if (extensionIndex > 0)
                {
                    clearExternalCache(snapshotPath.substring(extensionIndex));
                }

                // Logo scale factor: 1 on a phone and 1.5 otherwise.
                final float desiredLogoSize = isPhone ? 1F : 1.5F;

                Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
                Bitmap snapshot = BitmapFactory.decodeFile(snapshotPath);
                // Uses the snapshot's size and pixel config, so the snapshot drawn at the identity
                // matrix fills the canvas exactly.
                Bitmap mergedImage = Bitmap.createBitmap(snapshot.getWidth(), snapshot.getHeight(), snapshot.getConfig());

                Canvas canvas = new Canvas(mergedImage);
                Matrix matrix = new Matrix();
                canvas.drawBitmap(snapshot, matrix, null);
                // The logo is scaled into a rect offset 20 px from the top-left corner, so a 200 x
                // 100 logo at 1.5 lands in Rect(20, 20, 320, 170).
                canvas.drawBitmap(logo, null, new Rect(20, 20, (int) (logo.getWidth() * desiredLogoSize + 20F), (int) (logo.getHeight() * desiredLogoSize + 20F)), null);

                File snapshotFile = new File(snapshotPath);
                File externalCacheDirectory = getExternalCacheDir();
                if (snapshotFile.exists()
                        && externalCacheDirectory.exists()
                        && externalCacheDirectory.canWrite())
                {
                    // The merged image keeps the snapshot's file name inside the external cache.
                    File mergedOutputFile = new File(externalCacheDirectory, snapshotFile.getName());

                    FileOutputStream out = null;

                    try {
                        out = new FileOutputStream(mergedOutputFile.getAbsolutePath());
                        // PNG is lossless, so the quality argument of 100 has no effect on the
                        // output.
                        mergedImage.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Nothing is shared when the snapshot could not be written.
                        return;
                    } finally {
                        try {
                            if (out != null) {
                                out.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Created with Northwind Studio's RoomPlanner");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "Room Planner - create floor plans and 3D models in minutes. Download at app.northwind.example");

                    // The URI comes from uriForSharedFile, so the receiving app can read the file
                    // on N and later.
                    Uri contentUri = uriForSharedFile(mergedOutputFile);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

                    shareIntent.setType("image/png");

                    // createChooser shows the target list each time instead of reusing a default
                    // app.
                    startActivity(Intent.createChooser(shareIntent, "Share Screenshot To..."));
                }
            } finally {
                UnityPlayer.UnitySendMessage("Activity Indicator Native Mediator", "Hide", "");
            }
        }
    }
}
