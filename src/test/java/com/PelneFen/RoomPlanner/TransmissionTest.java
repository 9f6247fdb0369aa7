/*
 * Tests the activity's transmission handling against a local HTTP server that is started before
 * each test and stopped after it. Each test sends request JSON through sendTransmission and then
 * checks, through the inherited sent and await helpers, what reached "Transmission Manager":
 * TransmissionReturned, ReceivedTransmissionProgress or AbortTransmission. The server's routes
 * cover an echo, a redirect, error statuses, a zip body and a body cut off midway. Background
 * downloads are watched through Robolectric's DownloadManager shadow instead, and the tests set
 * each request's status by hand.
 */
package com.PelneFen.RoomPlanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TransmissionTest extends AppTestCase {
    /**
     * The bytes served as the zip body, which a saved download must match byte for byte.
     */
    private static final byte[] kZip = {'P', 'K', 3, 4, 0, 1, 2, 3};

    private HttpServer server;
    private String base;
    /**
     * Counts the requests that reach /old, so the redirect test can show that its second request
     * never got there.
     */
    private final AtomicInteger oldHits = new AtomicInteger();
    private RoomPlannerActivity activity;

    /**
     * The Content-Type header is added only when a type is given. An empty body gives length 0,
     * which HttpServer treats as a chunked body of any length that closing the stream ends.
     */
    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws java.io.IOException {
        if (type != null)
            exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound,
        // which /old needs for its Location header.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Echoes the method, the X-Test header and the body, joined by spaces. A GET with an empty
        // body therefore gives "GET yes ", with a trailing space.
        server.createContext("/echo", exchange -> reply(exchange, 200, "text/plain", (exchange.getRequestMethod() + " "
                + exchange.getRequestHeaders().getFirst("X-Test") + " " + new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8)));
        server.createContext("/old", exchange -> {
            oldHits.incrementAndGet();
            exchange.getResponseHeaders().add("Location", base + "/new");
            reply(exchange, 302, null, new byte[0]);
        });
        server.createContext("/new", exchange -> reply(exchange, 200, "text/plain", "moved here".getBytes()));
        server.createContext("/missing", exchange -> reply(exchange, 404, "text/plain", "not here".getBytes()));
        server.createContext("/plan.zip", exchange -> reply(exchange, 200, "application/zip", kZip));
        server.createContext("/empty-error", exchange -> {
            // Length -1 tells HttpServer to send no body at all, so only the 500 status reaches
            // the client.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.createContext("/dropped.zip", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/zip");
            // Length 0 starts a chunked body. The eight bytes are flushed, then the handler throws
            // before the body is ended, so the response never completes.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(kZip);
            exchange.getResponseBody().flush();
            throw new java.io.IOException("connection dropped"); // the server closes it mid-body
        });
        server.start();
        activity = start();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, without waiting for exchanges still open.
        server.stop(0);
    }

    /**
     * Every test request carries the header X-Test: yes, is sent in the foreground and has an
     * empty description. Tests change these with put, or drop a key with remove.
     */
    private JSONObject transmission(String id, String path, String method, String body) throws Exception {
        return new JSONObject().put("id", id).put("url", base + path).put("method", method)
                .put("headers", new JSONObject().put("X-Test", "yes")).put("body", body)
                .put("use_background_service", false).put("description", "");
    }

    /**
     * Polls until a TransmissionReturned message with this id has arrived, then gives the first
     * match.
     */
    private static JSONObject returned(String id) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        await(() -> {
            for (String text : sent("Transmission Manager", "TransmissionReturned"))
                if (new JSONObject(text).getString("transmission_id").equals(id))
                    found.add(new JSONObject(text));
            return !found.isEmpty();
        });
        return found.get(0);
    }

    /**
     * Reads the progress reports sent so far without waiting, as "bytes/total" strings. In these
     * tests direction 1 goes with the request body and direction 2 with the response.
     */
    private static List<String> progress(String id, int direction) throws Exception {
        List<String> reports = new ArrayList<>();
        for (String text : sent("Transmission Manager", "ReceivedTransmissionProgress")) {
            JSONObject report = new JSONObject(text);
            if (report.getString("transmission_id").equals(id) && report.getInt("transfer_direction") == direction)
                reports.add(report.getLong("bytes_transferred") + "/" + report.getLong("total_bytes_expected"));
        }
        return reports;
    }

    @Test
    public void getAndPostSendHeadersAndBodyAndReportProgressBothWays() throws Exception {
        activity.sendTransmission(transmission("get", "/echo", "GET", "").toString());
        activity.sendTransmission(transmission("post", "/echo", "POST", "hello").toString());

        JSONObject get = returned("get");
        assertEquals(200, get.getInt("status_code"));
        // The GET body is empty, so the echo ends with a space after "yes".
        assertEquals("GET yes ", get.getString("body"));
        // HttpServer stores header names with the first letter upper case and the rest lower case,
        // so the key comes back as "Content-type".
        assertEquals("text/plain", get.getJSONObject("headers").getString("Content-type"));
        assertEquals("POST yes hello", returned("post").getString("body"));
        // "hello" is 5 bytes, so the upload reports 0/5 and then 5/5.
        assertEquals(Arrays.asList("0/5", "5/5"), progress("post", 1));
        // "POST yes hello" is 14 bytes, and the echoed response must be reported in full at least
        // once.
        assertTrue(progress("post", 2).contains("14/14"));
    }

    @Test
    public void fileUploadSendsTheFileNamedByItsDataUrl() throws Exception {
        File plan = new File(activity.getFilesDir(), "plan.json");
        // This JSON is 11 bytes. The request's body field stays empty, so the echoed content can
        // only come from the file named by data_url.
        Files.write(plan.toPath(), "{\"rooms\":3}".getBytes());

        activity.sendTransmission(transmission("upload", "/echo", "PUT", "").put("data_url", "file:" + plan.getPath()).toString());

        assertEquals("PUT yes {\"rooms\":3}", returned("upload").getString("body"));
        // Checks only the second upload report, which must show all 11 bytes sent.
        assertEquals(Collections.singletonList("11/11"), progress("upload", 1).subList(1, 2));
    }

    @Test
    public void redirectIsFollowedAndThenTakenFromTheCache() throws Exception {
        activity.sendTransmission(transmission("first", "/old", "GET", "").toString());
        assertEquals("moved here", returned("first").getString("body"));
        activity.sendTransmission(transmission("second", "/old", "GET", "").toString());
        assertEquals("moved here", returned("second").getString("body"));

        // A single hit means the second answer came without a new request to /old.
        assertEquals(1, oldHits.get());
    }

    @Test
    public void errorStatusReturnsItsBody() throws Exception {
        activity.sendTransmission(transmission("missing", "/missing", "GET", "").toString());

        JSONObject response = returned("missing");
        assertEquals(404, response.getInt("status_code"));
        assertEquals("not here", response.getString("body"));
        activity.sendTransmission(transmission("empty-error", "/empty-error", "GET", "").toString());
        // /empty-error has no body, so only its status is checked.
        assertEquals(500, returned("empty-error").getInt("status_code"));
    }

    @Test
    public void allowedContentTypeIsSavedAsAFile() throws Exception {
        // Once application/zip is allowed, a zip response must come back with an empty body and a
        // data_url naming the saved file.
        activity.updateAllowedFileDownloadContentTypes("{\"content_types\":[\"application/zip\"]}");

        activity.sendTransmission(transmission("zip", "/plan.zip", "GET", "").toString());

        JSONObject response = returned("zip");
        assertEquals("", response.getString("body"));
        String dataUrl = response.getString("data_url");
        assertTrue(dataUrl.startsWith("file:" + activity.getFilesDir()));
        // substring(5) removes the five characters of "file:" to leave the path.
        assertArrayEquals(kZip, Files.readAllBytes(new File(dataUrl.substring(5)).toPath()));
    }

    @Test
    public void fileDownloadCutOffMidwayIsAborted() throws Exception {
        activity.updateAllowedFileDownloadContentTypes("{\"content_types\":[\"application/zip\"]}");

        activity.sendTransmission(transmission("cut", "/dropped.zip", "GET", "").toString());

        // A cut-off file download must be aborted, and it is never returned.
        await(() -> sent("Transmission Manager", "AbortTransmission").contains("cut"));
        assertEquals(Collections.emptyList(), sent("Transmission Manager", "TransmissionReturned"));
    }

    @Test
    public void abortedWhenOfflineOrUnsendableAndDroppedWhenAKeyIsMissing() throws Exception {
        // The data_url names a file that does not exist. Waiting for its abort before sending more
        // keeps the order of the abort list fixed.
        activity.sendTransmission(transmission("no-file", "/echo", "PUT", "").put("data_url", "file:/no/such/plan").toString());
        await(() -> !sent("Transmission Manager", "AbortTransmission").isEmpty());
        // A request without a body key is neither aborted nor returned, so it appears in neither
        // list checked below.
        JSONObject withoutBody = transmission("no-body", "/echo", "POST", "");
        withoutBody.remove("body");
        activity.sendTransmission(withoutBody.toString());
        // Taking away the active network makes the device look offline to the next request.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.sendTransmission(transmission("offline", "/echo", "GET", "").toString());

        assertEquals(Arrays.asList("no-file", "offline"), sent("Transmission Manager", "AbortTransmission"));
        assertEquals(Collections.emptyList(), sent("Transmission Manager", "TransmissionReturned"));
    }

    @Test
    public void backgroundDownloadsGoThroughDownloadManagerOneAtATime() throws Exception {
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

        activity.sendTransmission(transmission("bg-1", "/plan.zip", "GET", "").put("use_background_service", true)
                .put("description", "Plan 7").toString());
        // enqueued waits until DownloadManager holds exactly one request.
        DownloadManager.Request first = enqueued(downloads);
        assertEquals("Plan 7", shadowOf(first).getTitle());
        activity.sendTransmission(transmission("bg-2", "/plan.zip", "GET", "").put("use_background_service", true).toString());
        // Marking the first download as running makes progress reports appear for bg-1 in
        // direction 2.
        shadowOf(first).setStatus(DownloadManager.STATUS_RUNNING);
        await(() -> !progress("bg-1", 2).isEmpty());
        // Throughout this sleep bg-2 must still wait, so DownloadManager keeps a single request.
        Thread.sleep(100); // bg-2 asks for the slot every 15 ms meanwhile
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // The failure aborts bg-1 and frees the slot, after which bg-2 is queued.
        shadowOf(first).setStatus(DownloadManager.STATUS_FAILED);
        await(() -> sent("Transmission Manager", "AbortTransmission").contains("bg-1"));

        DownloadManager.Request second = enqueued(downloads);
        // bg-2 has an empty description, so its download gets this default title.
        assertEquals("Room Planner Content", shadowOf(second).getTitle());
        shadowOf(second).setStatus(DownloadManager.STATUS_FAILED);
        await(() -> sent("Transmission Manager", "AbortTransmission").contains("bg-2"));
    }

    @Test
    public void backgroundDownloadThatCannotBeQueuedOrIsRemovedIsAbortedAndFreesTheSlot() throws Exception {
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

        // DownloadManager.Request accepts only http and https URIs, so an ftp URL cannot be queued
        // and bg-ftp is aborted.
        activity.sendTransmission(transmission("bg-ftp", "", "GET", "").put("url", "ftp://127.0.0.1/plan.zip")
                .put("use_background_service", true).toString());
        await(() -> sent("Transmission Manager", "AbortTransmission").contains("bg-ftp"));
        activity.sendTransmission(transmission("bg-1", "/plan.zip", "GET", "").put("use_background_service", true).toString());
        // Removing a download from DownloadManager must abort its transmission.
        downloads.remove(enqueuedId(downloads));
        await(() -> sent("Transmission Manager", "AbortTransmission").contains("bg-1"));

        // bg-2 being queued here shows that both the failed queueing and the removal freed the
        // slot.
        activity.sendTransmission(transmission("bg-2", "/plan.zip", "GET", "").put("use_background_service", true).toString());
        shadowOf(enqueued(downloads)).setStatus(DownloadManager.STATUS_FAILED);
        await(() -> sent("Transmission Manager", "AbortTransmission").contains("bg-2"));
    }

    /** The id of the one download that DownloadManager holds, once it is there. */
    private static long enqueuedId(DownloadManager downloads) throws Exception {
        // Polls until exactly one request is held, then reads its id from the first row of a query
        // over all downloads.
        await(() -> shadowOf(downloads).getRequestCount() == 1);
        Cursor cursor = downloads.query(new DownloadManager.Query());
        cursor.moveToFirst();
        return cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
    }

    /** The one download that DownloadManager holds, once it is there. */
    private static DownloadManager.Request enqueued(DownloadManager downloads) throws Exception {
        // Gives the shadow's stored request for that id, whose title and status the tests read and
        // set.
        return shadowOf(downloads).getRequest(enqueuedId(downloads));
    }
}
