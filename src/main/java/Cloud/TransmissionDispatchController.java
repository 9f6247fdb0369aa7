/*
 * Runs transmissions on a fixed pool of background threads, one per reported core, but only after
 * checking for a network connection, and holds the content type list that Transmission uses to
 * decide which responses to save as files. The single instance is created on the first call to
 * shared, and its constructor also installs a process-wide cookie manager. With no network, the
 * transmission is aborted through Unity without running.
 */
package Cloud;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.PelneFen.RoomPlanner.RoomPlannerActivity;
import com.unity3d.player.UnityPlayer;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TransmissionDispatchController {
    private static final String TAG = "TransmissionDispatchController";
    private static TransmissionDispatchController _instance;
    private ThreadPoolExecutor mTransmissionThreadPool;
    private final BlockingQueue<Runnable> mTransmissionWorkQueue;
    private static int NUMBER_OF_CORES;
    private static final int KEEP_ALIVE_TIME = 1;
    private static TimeUnit KEEP_ALIVE_TIME_UNIT;
    private ArrayList<String> allowedFileDownloadContentTypes;

    private TransmissionDispatchController(){
        // A process-wide default: every HttpURLConnection in the app, including Transmission's,
        // stores and sends cookies from any site, kept in the manager's default in-memory store.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        allowedFileDownloadContentTypes = new ArrayList<String>();

        // An unbounded queue means the pool never grows past its core size and never rejects work
        // for lack of room; extra transmissions wait here in order.
        mTransmissionWorkQueue = new LinkedBlockingDeque<Runnable>();
        NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
        KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

        // Pool size is the number of available cores, falling back to 2 if none are reported
        if (NUMBER_OF_CORES == 0)
            NUMBER_OF_CORES = 2;

        // Core and maximum sizes are equal and core threads are not set to time out, so the
        // keep-alive time has no effect.
        mTransmissionThreadPool = new ThreadPoolExecutor(
                NUMBER_OF_CORES,
                NUMBER_OF_CORES,
                KEEP_ALIVE_TIME,
                KEEP_ALIVE_TIME_UNIT,
                mTransmissionWorkQueue
        );
    }

    public static TransmissionDispatchController shared(){
        if (_instance == null){
            _instance = new TransmissionDispatchController();
        }

        return _instance;
    }

    public void dispatchTransmission(Transmission transmission){
        // Verify a network connection exists to submit the transmission
        ConnectivityManager connectivityManager = (ConnectivityManager) RoomPlannerActivity.shared().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting also counts as connected.
        boolean hasNetworkConnection = (networkInfo != null && networkInfo.isConnectedOrConnecting());

        if (hasNetworkConnection){
            mTransmissionThreadPool.execute(new TransmissionRunner(transmission));
        }
        else {
            // The same abort message that Transmission.abort sends, so Unity handles both cases
            // alike.
            UnityPlayer.UnitySendMessage("Transmission Manager", "AbortTransmission", transmission.getId());
        }
    }

    class TransmissionRunner implements Runnable {
        private Transmission transmission;

        public TransmissionRunner(Transmission transmission){
            this.transmission = transmission;
        }

        @Override
        public void run() {
            // A null transmission, such as one from a failed fromJSONString, is skipped.
            if (this.transmission != null){
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                this.transmission.dispatch();
            }
        }
    }

    /**
     * A null argument is ignored and the previous list kept; otherwise the given list is stored by
     * reference.
     */
    public void setAllowedFileDownloadContentTypes(ArrayList<String> allowedFileDownloadContentTypes){
        if (allowedFileDownloadContentTypes != null){
            this.allowedFileDownloadContentTypes = allowedFileDownloadContentTypes;
        }
    }

    public ArrayList<String> getAllowedFileDownloadContentTypes(){
        return this.allowedFileDownloadContentTypes;
    }
}
