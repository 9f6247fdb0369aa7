/*
 * Runs one HTTP transmission that Unity describes in JSON, and reports progress, results and
 * aborts back to Unity's "Transmission Manager" object through UnitySendMessage. fromJSONString
 * builds the instance, and dispatch then takes one of two paths. The first is a DownloadManager
 * download that BackgroundDownloader polls on its own thread. The second is a direct
 * HttpURLConnection that getRequest builds and sends, with 3xx responses followed by hand through
 * a redirect cache shared by the whole process. Responses whose content type is on the
 * controller's allowed list are streamed into a randomly named private file, and all others become
 * a string body. One TransmissionProgress object is updated at each step, and background downloads
 * share a static slot counter and FIFO queue guarded by one lock.
 */
package Cloud;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.PelneFen.RoomPlanner.RoomPlannerActivity;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Transmission {
    /**
     * Sent back to Unity with every progress, result and abort message so it can match them to its
     * request; it is also the entry placed in the background wait queue.
     */
    private String id;
    /**
     * The URL as Unity gave it, and the key into redirectCache; after a redirect it is replaced by
     * the URL the connection actually used, so the chain continues from that hop.
     */
    private String url;
    private HashMap<String, String> headers;
    private String body;
    /**
     * Optional "scheme:path" reference to a file to upload; getRequest only accepts the file
     * scheme and only uses it when body is empty.
     */
    private String dataUrl;
    private String method;
    /**
     * A single progress object per transmission, changed in place by every stage and serialized
     * whole on each report.
     */
    private TransmissionProgress transmissionProgress;
    /**
     * Selects the DownloadManager path in dispatch instead of a direct connection; only
     * fromJSONString sets it.
     */
    private boolean useBackgroundService;
    private String description;
    /**
     * Counts redirects across the recursive dispatch calls on this instance and is never reset, so
     * the limit covers the whole chain.
     */
    private int redirectsFollowed;

    // Native transmission properties
    private final static int kMaxRedirects = 20;
    /**
     * Shared by every transmission and thread: maps a URL that answered with a 3xx to the absolute
     * URL it pointed at, so later requests for that URL skip the hop. An entry is removed only
     * when an error response follows it.
     */
    private static Map<String, String> redirectCache = Collections.synchronizedMap(new HashMap<String, String>());

    // Background service transmission properties
    private final static int kMaxSimultaneousBackgroundDownloads = 1;
    /**
     * FIFO of transmission ids waiting for a background slot; it is read and changed only while
     * holding lock.
     */
    private static Queue<String> waitingTransmissions = new LinkedList<String>();
    private final static Object lock = new Object();
    /**
     * Free background slots, starting at kMaxSimultaneousBackgroundDownloads.
     * clearedForBackgroundDownload takes one and backgroundDownloadCompleted gives one back, both
     * under lock.
     */
    private static int backgroundDownloadProcessesAvailable = kMaxSimultaneousBackgroundDownloads;

    private Transmission(String id, String url, String method, HashMap<String, String> headers, String body, String dataUrl){
        this.id = id;
        this.url = url;
        this.method = method;
        // A null headers map becomes an empty one, so the header loop in getRequest needs no null
        // check.
        this.headers = (headers == null) ? new HashMap<String, String>() : headers;
        this.body = body;
        this.dataUrl = dataUrl;
        this.transmissionProgress = new TransmissionProgress(this.id);
    }

    public String getId(){
        return id;
    }

    public String getUrl(){
        return url;
    }

    public void setUrl(String url){
        this.url = url;
    }

    /**
     * Integer division groups codes by hundreds: 302 / 100 = 3 counts as a redirect, while 299
     * gives 2 and 400 gives 4, so only 300 to 399 match.
     */
    private boolean isRedirectStatusCode(int statusCode){
        int statusCodeGroup = statusCode / 100;
        return (statusCodeGroup == 3);
    }

    /**
     * Gives one background slot back. Every background download that took a slot has to reach this
     * once when it ends, or the counter stays at zero and later downloads wait in dispatch
     * indefinitely.
     */
    private static void backgroundDownloadCompleted(){
        synchronized (lock){
            backgroundDownloadProcessesAvailable++;
        }
    }

    /**
     * Adds the id to the queue on the first call only, then grants a slot only when one is free
     * and this id is at the head, so downloads start in arrival order. With one slot, if A calls
     * and then B: A is granted and polled off, and B gets false until A's completion frees the
     * slot.
     */
    private static boolean clearedForBackgroundDownload(String transmissionId){
        synchronized (lock){
            if (!waitingTransmissions.contains(transmissionId)){
                waitingTransmissions.add(transmissionId);
            }

            boolean clearedForDownload = false;
            if (backgroundDownloadProcessesAvailable > 0 && waitingTransmissions.peek() == transmissionId) {
                backgroundDownloadProcessesAvailable--;
                waitingTransmissions.poll();
                clearedForDownload = true;
            }

            return clearedForDownload;
        }
    }

    /**
     * Runs the transmission on the caller's thread, normally a pool thread from
     * TransmissionDispatchController. It ends in a TransmissionReturned message, an
     * AbortTransmission message, a recursive call for a redirect, or a handoff to a
     * BackgroundDownloader thread that sends one of those messages later.
     */
    public void dispatch(){
        boolean didRedirect = false;
        TransmissionResponse res = null;

        if (useBackgroundService) {
            // Delay in reserved thread until not more than n background transfers are in progress.
            while (!clearedForBackgroundDownload(this.id)) {
                try {
                    // Waits 15 ms between attempts, which keeps this pool thread occupied; an
                    // interruption is ignored and the waiting continues.
                    Thread.sleep(15);
                }
                catch (InterruptedException ie) {}
            }

            // Construct the request
            DownloadManager dm = (DownloadManager)RoomPlannerActivity.shared().getSystemService(Context.DOWNLOAD_SERVICE);
            long downloadId;
            try {
                // Only the URL goes into the DownloadManager request, so this path applies no
                // headers, method, body or redirect cache entries.
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(this.getUrl()));
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

                // Title shown in the system download notification; a null or empty description
                // falls back to a fixed label.
                String requestTitle = (this.description == null || this.description.isEmpty()) ? "Room Planner Content" : this.description;
                request.setTitle(requestTitle);

                // Queue the request and register a thread to check on the download status and
                // forward the download to Unity after the download is complete.
                downloadId = dm.enqueue(request);
            }
            catch (RuntimeException e) {
                // A request that can't be built or queued, such as one for a non-http URL, gives
                // its slot back at once.
                Log.d("Transmission", "Encountered an exception while attempting to queue a background download, exception: " + e.getMessage());
                backgroundDownloadCompleted();
                this.abort();
                return;
            }
            // The poller gets its own new thread, so this pool thread returns once the download is
            // queued, while the slot taken above stays held until BackgroundDownloader releases
            // it.
            Thread bgDownloader = new Thread(new BackgroundDownloader(downloadId, dm));
            bgDownloader.start();
        }
        else {
            // Null means the connection could not be built or its body could not be sent, and the
            // code falls through to abort below.
            HttpURLConnection request = this.getRequest();
            if (request != null) {
                // Check if the request responded with a redirect
                URL requestUrl = request.getURL();
                try {
                    // Sends the request if getRequest has not already done so while writing a
                    // body, then blocks until the status line arrives.
                    int responseCode = request.getResponseCode();
                    // Redirects are handled here because getRequest turns off automatic following,
                    // which lets every hop be recorded in the shared cache.
                    if (this.isRedirectStatusCode(responseCode)) {
                        String location = request.getHeaderField("Location");
                        URL newUrl;
                        // A relative Location such as "/files/a" is joined to the protocol, host
                        // and port of the URL just requested; an absolute one is used as given.
                        if (Uri.parse(location).isRelative())
                            newUrl = new URL(requestUrl.getProtocol(), requestUrl.getHost(), requestUrl.getPort(), location);
                        else
                            newUrl = new URL(location);

                        // The key is the URL this request actually used, which may itself be a
                        // cached target, so chains are stored hop by hop: A to B, then B to C.
                        redirectCache.put(requestUrl.toString(), newUrl.toString());
                        didRedirect = true;

                        // Moves url to the hop just requested so the recursive dispatch finds its
                        // cached target. For example, with url A and cache A→B, the request goes
                        // to B; B answers with a 302 to C, the cache gains B→C, url becomes B, and
                        // the next dispatch requests C.
                        this.url = requestUrl.toString();
                    }
                    else {
                        InputStream inputStream = null;
                        TransmissionResponse response;

                        try {
                            String encoding = request.getContentEncoding();
                            // Only a content encoding that contains "gzip" is unwrapped here; any
                            // other encoding is passed through as received.
                            boolean gzipped = (encoding != null) && encoding.contains("gzip");

                            // Codes of 400 and above are read from getErrorStream, because
                            // getInputStream throws an IOException for them.
                            if (isErrorStatusCode(responseCode)) {
                                // Drops the cached redirect that led here, so the next dispatch
                                // asks the original URL again.
                                redirectCache.remove(this.url);
                                InputStream errorStream = request.getErrorStream();
                                // An error response without a body has no error stream; its body is
                                // empty.
                                if (errorStream == null)
                                    inputStream = new ByteArrayInputStream(new byte[0]);
                                else
                                    inputStream = gzipped ? new GZIPInputStream(errorStream) : errorStream;
                            } else
                                inputStream = gzipped ? new GZIPInputStream(request.getInputStream()) : request.getInputStream();

                            // Start to process the response
                            response = new TransmissionResponse(this.id);
                            // The server's real status code goes to Unity, error codes included;
                            // only an exception leads to an abort.
                            response.setStatusCode(responseCode);

                            for (java.util.Map.Entry<String, List<String>> responseHeader : request.getHeaderFields().entrySet()) {
                                // Only the first value of each response header is kept.
                                response.addHeader(responseHeader.getKey(), responseHeader.getValue().get(0));
                            }

                            String responseContentType = request.getContentType();
                            // getContentLength returns -1 when the server sends no length, and
                            // that -1 is then reported as the expected total.
                            long contentLength = request.getContentLength();
                            this.transmissionProgress.setTotalBytesExpected(contentLength);
                            this.transmissionProgress.setTransferDirection(TransferDirection.Rx);
                            this.reportCurrentProgress();

                            // Matching uses the exact string, so an allowed "application/zip" does
                            // not match a header of "application/zip; charset=binary".
                            if (TransmissionDispatchController.shared().getAllowedFileDownloadContentTypes().contains(responseContentType)) {
                                // Check to ensure that there is  enough space on the phone to handle a file of this size.
                                long freeDiskSpace = RoomPlannerActivity.shared().getFreeDiskSpaceInBytes();
                                // An unknown length of -1 passes whenever free space is zero or
                                // more. With 100 MB free and a length of 150 MB, the response
                                // becomes the low disk space error instead.
                                if (freeDiskSpace > contentLength) {
                                    // If there is enough disk space available, proceed processing the file.
                                    String filename = UUID.randomUUID().toString();
                                    // The path is recorded before writing; if the write throws,
                                    // res stays null and the transmission is aborted, so Unity
                                    // never receives this path.
                                    response.setFileDownloadPath(RoomPlannerActivity.shared().getFileStreamPath(filename).getPath());
                                    this.writeInputStreamToFile(filename, inputStream);
                                } else {
                                    // If there isn't enough space available, make an error response available.
                                    response.setStatusCode(-2);
                                    // -2 is not an HTTP code; it marks this local failure,
                                    // together with a JSON error body, and the stream is left
                                    // unread.
                                    response.setBody("{\"error\" : \"low disk space\"}");
                                }
                            } else {
                                // Reads the whole body into memory; if fetchResponseData returns
                                // null after a read error, new String(data) throws and the catch
                                // below leads to an abort.
                                byte[] data = fetchResponseData(inputStream);
                                // Decoded with the platform's default charset, not any charset
                                // named in Content-Type.
                                response.setBody(new String(data));
                            }
                        } finally {
                            // Closing in finally releases the stream on every path, including the
                            // low disk case where it was never read.
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        }
                        res = response;
                    }

                } catch (Exception e) {
                    // A failure anywhere in this block leaves res null, and because didRedirect is
                    // still false the code below aborts.
                    e.printStackTrace();
                    InputStream errorStream = request.getErrorStream();
                    if (errorStream != null)
                        Log.d("Transmission", "Transmission returned with error: " + errorStream);
                } finally {
                    // Runs before the redirect is followed, so each hop's connection is released
                    // before the recursive dispatch opens the next one.
                    request.disconnect();
                }
            }

            // Follow redirects if the request returned some, otherwise, report back to Unity.
            if (didRedirect && ++redirectsFollowed <= kMaxRedirects) {
                // Re-runs on the same thread; getRequest then picks up the cached redirect target.
                // Past the limit, as when two URLs redirect to each other, it is aborted below.
                this.dispatch();
            }
            else if (res != null) {
                // Fulfill the transmission
                UnityPlayer.UnitySendMessage("Transmission Manager", "TransmissionReturned", res.toJSONString());
            }
            else {
                // Reached when the request could not be built, any step above threw, or there were
                // too many redirects.
                this.abort();
            }
        }
    }

    private boolean hasBody(){
        return (this.body != null && this.body.length() > 0);
    }

    /**
     * Both checks require a non-null, non-empty value; when both a body and a file exist,
     * getRequest sends the body and ignores the file.
     */
    private boolean hasFileToUpload() { return (this.dataUrl != null && this.dataUrl.length() > 0); }

    /**
     * Opens and configures the connection and, when there is a body or file, writes all of it
     * before returning, so upload progress is reported here while dispatch reads the response.
     * Returns null when the upload source is unusable or any step throws.
     */
    private HttpURLConnection getRequest(){
        HttpURLConnection request = null;
        try {
            // Check to see if we have a redirect url cached for this transmission to avoid starting expensive requests.
            String redirectUrl = redirectCache.get(url);
            // The local url hides the field, while this.url stays the cache key and the fallback:
            // with cache A→B and url A, the connection goes to B.
            URL url = new URL((redirectUrl != null) ? redirectUrl : this.url);
            request = (HttpURLConnection)url.openConnection();
            request.setDoInput(true);
            // Turned off so that dispatch sees each 3xx itself and can record it in redirectCache.
            request.setInstanceFollowRedirects(false);
            request.setUseCaches(true);

            // Add headers to the request
            for (java.util.Map.Entry<String, String> headerField : this.headers.entrySet()) {
                request.setRequestProperty(headerField.getKey(), headerField.getValue());
            }

            // Set the request method
            request.setRequestMethod(this.method);

            // Add request body if it exists and reset the transmission progress to prepare for tracking the request.
            if (this.hasBody() || this.hasFileToUpload()) {
                request.setDoOutput(true);
                // Progress is reset to zero and outgoing so Unity sees the upload start; dispatch
                // later switches it to incoming for the response.
                this.transmissionProgress.setBytesTransferred(0);
                this.transmissionProgress.setTransferDirection(TransferDirection.Tx);

                if (this.hasBody()) {
                    // Transmission is text based, report back that we've sent the entire thing.
                    byte[] requestBodyData = this.body.getBytes();
                    // Fixed-length streaming sends a Content-Length and writes straight to the
                    // connection instead of buffering the whole body in memory.
                    request.setFixedLengthStreamingMode(requestBodyData.length);
                    this.transmissionProgress.setTotalBytesExpected(requestBodyData.length);
                    this.reportCurrentProgress();

                    // Getting the output stream connects and starts the request; the response is
                    // still read later in dispatch.
                    OutputStream os = request.getOutputStream();
                    os.write(requestBodyData);
                    os.flush();
                    os.close();

                    // A text body is reported only twice: at zero before writing and at its full
                    // length afterwards.
                    this.transmissionProgress.setBytesTransferred(requestBodyData.length);
                    this.reportCurrentProgress();
                } else if (this.hasFileToUpload()) {
                    // For example, "file:/data/x.obj" gives scheme "file" and path "/data/x.obj".
                    // A dataUrl with no colon throws on index 1, and the outer catch then returns
                    // null.
                    String[] dataUrlComponents = this.dataUrl.split(":");
                    String scheme = dataUrlComponents[0];
                    String resourcePath = dataUrlComponents[1];

                    // Only local files can be read here; any other scheme makes dispatch abort the
                    // transmission.
                    if (!scheme.equals("file")) {
                        Log.d("Transmission", "Transmission data using scheme <" + scheme + "> cannot be accessed from native.");
                        request.disconnect();
                        return null;
                    }

                    File uploadFile = new File(resourcePath);
                    if (!uploadFile.exists()) {
                        Log.d("Transmission", "File to upload could not be found at path <" + resourcePath + ">.");
                        request.disconnect();
                        return null;
                    }

                    // Transmission is file based, report back after each 1kb chunk has been sent.
                    FileInputStream fileStream = null;
                    try {
                        request.setFixedLengthStreamingMode((int) uploadFile.length());
                        this.transmissionProgress.setTotalBytesExpected(uploadFile.length());
                        this.reportCurrentProgress();

                        // Progress is reported after each read of up to 1024 bytes; a 2500 byte
                        // file gives reports at 1024, 2048 and 2500.
                        byte[] buf = new byte[1024];
                        int bytesReadFromFile;
                        fileStream = new FileInputStream(uploadFile);

                        OutputStream connectionOutputStream = request.getOutputStream();
                        int bytesTransferred = 0;
                        while ((bytesReadFromFile = fileStream.read(buf)) > 0) {
                            connectionOutputStream.write(buf, 0, bytesReadFromFile);
                            bytesTransferred += bytesReadFromFile;
                            this.transmissionProgress.setBytesTransferred(bytesTransferred);
                            this.reportCurrentProgress();
                        }
                        connectionOutputStream.flush();
                        connectionOutputStream.close();
                        fileStream.close();
                    }
                    catch (Exception e){
                        // On failure the file stream and the connection are closed and null is
                        // returned, which makes dispatch abort.
                        Log.d("Transmission", "Encountered an exception while attempting to transfer upload file to connection output stream, exception: " + e.getMessage());
                        if (fileStream != null)
                            fileStream.close();
                        request.disconnect();
                        return null;
                    }
                }
            }
        }
        catch (Exception e){
            // If the failure came before openConnection, request is still null and the final
            // return gives null anyway; otherwise the connection is closed first.
            e.printStackTrace();
            if (request != null) {
                request.disconnect();
                return null;
            }
        }

        return request;
    }

    /**
     * Reads the stream to its end in chunks of up to 512 bytes and reports the running total after
     * each chunk, while the output buffer grows from its initial 50 bytes as needed. Returns null
     * if an IOException occurs.
     */
    private byte[] fetchResponseData(InputStream inputStream){
        BufferedInputStream bis = new BufferedInputStream(inputStream);
        byte[] responseData = null;
        try {
            ByteArrayOutputStream bao = new ByteArrayOutputStream(50);
            byte[] chunkReadBuffer = new byte[512];
            int bytesRead;
            while ((bytesRead = bis.read(chunkReadBuffer)) != -1) {
                bao.write(chunkReadBuffer, 0, bytesRead);
                this.transmissionProgress.setBytesTransferred(bao.size());
                this.reportCurrentProgress();
            }
            responseData = bao.toByteArray();
        }
        catch (IOException e){
            e.printStackTrace();
        }

        return responseData;
    }

    /**
     * Writes into app-private storage under filename. A read or write failure is thrown on, so
     * the caller aborts the transmission instead of returning a partial file.
     */
    private void writeInputStreamToFile(String filename, InputStream inputStream) throws IOException {
        // Creates the file in app-private internal storage with MODE_PRIVATE, replacing any file
        // of the same name; dispatch supplies a random UUID as the name.
        FileOutputStream fos = RoomPlannerActivity.shared().openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            byte[] buffer = new byte[1024];
            long bytesRead = 0;
            int result;
            while ((result = inputStream.read(buffer)) != -1){
                fos.write(buffer, 0, result);
                bytesRead += result;
                // A running total, so Unity can compare it with the Content-Length set earlier,
                // which is -1 when unknown.
                this.transmissionProgress.setBytesTransferred(bytesRead);
                this.reportCurrentProgress();
            }
            fos.flush();
        }
        finally {
            fos.close();
        }
    }

    /**
     * Sends the shared progress object as it stands, sometimes from the BackgroundDownloader
     * thread; if serialization fails it returns null and that report is skipped rather than
     * sending null.
     */
    private void reportCurrentProgress(){
        String serializedProgress = this.transmissionProgress.toJSONString();
        if (serializedProgress != null){
            UnityPlayer.UnitySendMessage("Transmission Manager", "ReceivedTransmissionProgress", serializedProgress);
        }
    }

    // Aborts a transmission.
    private void abort(){
        // Unity receives only the id and matches the abort to its pending request.
        UnityPlayer.UnitySendMessage("Transmission Manager", "AbortTransmission", this.id);
    }

    /**
     * Every code from 400 up, such as 404 or 503, is read from the error stream, and all lower
     * codes are read from the normal stream.
     */
    private boolean isErrorStatusCode(int code){
       return (code >= 400);
    }

    /**
     * Builds a transmission from Unity's JSON. If any required key is missing, the getX call
     * throws a JSONException, the catch logs it, and null is returned.
     */
    public static Transmission fromJSONString(String jsonString){
        Transmission instance = null;
        try {
            JSONObject json = new JSONObject(jsonString);

            // Parse required transmission properties
            String transmissionId = json.getString("id");
            String url = json.getString("url");
            String method = json.getString("method");

            // Parse the remaining transmission properties
            HashMap<String, String> headers = new HashMap<String, String>();
            // "headers" must be present as a JSON object, even if it is empty, and each of its
            // values is read as a string.
            JSONObject headersJson = json.getJSONObject("headers");
            Iterator<String> keys = headersJson.keys();
            while (keys.hasNext()){
                String currentKey = keys.next();
                String currentValue = headersJson.getString(currentKey);
                headers.put(currentKey, currentValue);
            }

            // body, use_background_service and description are required as well, because getString
            // and getBoolean throw when a key is absent; only data_url is optional.
            String body = json.getString("body");
            String dataUrl = json.has("data_url") ? json.getString("data_url") : null;
            boolean useBackgroundService = json.getBoolean("use_background_service");
            String transmissionDescription = json.getString("description");

            boolean requiredHeadersExist = (transmissionId != null && url != null && method != null);

            if (requiredHeadersExist) {
                // Construct a transmission object if it has the required properties.
                instance = new Transmission(transmissionId, url, method, headers, body, dataUrl);
                // Set after construction because the constructor takes neither value.
                instance.useBackgroundService = useBackgroundService;
                instance.description = transmissionDescription;
            }
            else {
                // Print warning that a transmission was not constructed.
                Log.d("Transmission", "Missing required parameter for transmission construction");
            }
        }
        catch (JSONException e){
            Log.d("Transmission", "Encountered an exception while attempting to parse transmission from JSON string, exception: " + e.getMessage());
        }

        return instance;
    }

    /**
     * Polls DownloadManager for one download and forwards its progress. On success it copies the
     * file into app storage before reporting it to Unity. Every end state, a download that is
     * gone included, releases the background slot.
     */
    class BackgroundDownloader implements Runnable {

        /**
         * The id returned by enqueue, used to query, read and remove this one download.
         */
        private long downloadId;
        private DownloadManager downloadManager;

        public BackgroundDownloader(long downloadId, DownloadManager downloadManager) {
            this.downloadId = downloadId;
            this.downloadManager = downloadManager;
        }

        @Override
        public void run() {
            // The id filter limits each query to this download, so the cursor has at most one row.
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(this.downloadId);

            // Progress restarts at zero and incoming; totals are filled in by the running branch
            // below.
            transmissionProgress.setBytesTransferred(0);
            transmissionProgress.setTransferDirection(TransferDirection.Rx);

            boolean keepPolling = true;
            while(keepPolling) {
                // A fresh cursor is queried on each pass and closed at the end of that pass.
                Cursor cursor = downloadManager.query(query);

                if(cursor.moveToFirst()) {
                    int totalSizeColumn = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                    int bytesDownloadedColumn = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                    int statusColumn = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    // Statuses other than successful, running and failed, such as pending or
                    // paused, change nothing here and the loop keeps polling.
                    int status = cursor.getInt(statusColumn);

                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        // The URI and MIME type are read before the finally block removes the
                        // download record.
                        Uri localUri = this.downloadManager.getUriForDownloadedFile(downloadId);
                        String mimetype = this.downloadManager.getMimeTypeForDownloadedFile(downloadId);

                        // Use the temporary URI to get the downloaded data
                        InputStream inputStream = null;
                        FileOutputStream outputStream = null;
                        try {
                            // Copy downloaded file to tmp location and send a notification to Unity that the
                            // transmission is finished.
                            String filename = UUID.randomUUID().toString();
                            File outputFile = RoomPlannerActivity.shared().getFileStreamPath(filename);
                            outputStream = new FileOutputStream(outputFile);
                            inputStream = RoomPlannerActivity.shared().getContentResolver().openInputStream(localUri);

                            byte[] buffer = new byte[1024];
                            // Copies in chunks of up to 1024 bytes; the progress sent during the
                            // copy repeats the last values from the running branch, because bytes
                            // copied here are not counted.
                            int bytesRead = inputStream.read(buffer);
                            while(bytesRead > 0) {
                                outputStream.write(buffer, 0, bytesRead);
                                reportCurrentProgress();
                                bytesRead = inputStream.read(buffer);
                            }

                            outputStream.flush();
                            outputStream.close();
                            inputStream.close();

                            // Reported as HTTP 200 whatever the server returned, with the
                            // downloaded file's MIME type as its only header.
                            TransmissionResponse response = new TransmissionResponse(id);
                            response.setStatusCode(HttpURLConnection.HTTP_OK);
                            response.setFileDownloadPath(outputFile.getPath());
                            response.addHeader("Content-Type", mimetype);
                            UnityPlayer.UnitySendMessage("Transmission Manager", "TransmissionReturned", response.toJSONString());
                        }
                        catch (Exception e) {
                            Log.d("Transmission", "Encountered an exception while attempting to move downloaded file to tmp location, exception: " + e.getMessage());
                            abort();
                        }
                        finally {
                            try {
                                if (inputStream != null) {
                                    inputStream.close();
                                }
                                if (outputStream != null) {
                                    outputStream.close();
                                }
                            }
                            catch (Exception e){
                                Log.d("Transmission", "Encountered an exception while attempting to close the input and output streams");
                            }
                            // remove drops the record and deletes DownloadManager's own copy of
                            // the file, after both a successful and a failed copy; the slot is
                            // then freed.
                            this.downloadManager.remove(downloadId);
                            backgroundDownloadCompleted();
                        }
                        keepPolling = false;
                    }
                    else if (status == DownloadManager.STATUS_RUNNING) {
                        // Fetch info about the download and report progress to Unity
                        long totalSize = cursor.getLong(totalSizeColumn);
                        long bytesDownloaded = cursor.getLong(bytesDownloadedColumn);

                        transmissionProgress.setBytesTransferred(bytesDownloaded);
                        transmissionProgress.setTotalBytesExpected(totalSize);
                        reportCurrentProgress();
                    }
                    else if (status == DownloadManager.STATUS_FAILED) {
                        // A failed download is aborted with no response, then removed and its slot
                        // freed, like the other end states.
                        abort();
                        this.downloadManager.remove(downloadId);
                        backgroundDownloadCompleted();
                        keepPolling = false;
                    }
                }
                else {
                    // The download was cancelled or removed, so there is nothing left to wait for.
                    abort();
                    backgroundDownloadCompleted();
                    keepPolling = false;
                }
                cursor.close();
                try {
                    // Polls every 5 ms until the download succeeds, fails or is gone.
                    Thread.sleep(5);
                }
                catch (InterruptedException ie) {}
            }
        }
    }
}
