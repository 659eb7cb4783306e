/*
 * Exercises the page-facing download path under Robolectric. The bridge's downloadApp writes into
 * a .temp file beside the target apk, reports each state to the page as an onDl('<json>') script,
 * and leaves the finished apk in place of the temp file. The WebView subclass records every script
 * into page instead of running it, and reports() waits on that list and parses the payloads for
 * one status: 0 for paused, 1 for progress, 2 for done, 3 for error. setUp clears the static
 * loader, the running-task map and the shared executor before building the bridge, so no transfer
 * from an earlier test can report into this page or claim the same url.
 */
package com.alnenix.core;

import static org.junit.Assert.*;

import android.app.Activity;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.telsaria.jtrw.mzqjtrw.manager.MzqJavascriptInterface;

import gateway.GatewayRule;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.PriorityBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Supplies the served folder gateway.files, fileUrl for it, the server error log and the
     * static await used for every asynchronous check below.
     */
    @Rule
    public GatewayRule gateway = new GatewayRule();
    /**
     * Every script the bridge sends to the page, kept in send order.
     */
    final List<String> page = new ArrayList<>();
    /**
     * Content to serve; it is large enough that the pause in downloadAndPause lands strictly
     * between 0 and the full length.
     */
    final byte[] data = new byte[300_000];
    Activity activity;
    MzqJavascriptInterface bridge;
    String url;
    File apk;
    File temp;

    @Before
    public void setUp() throws Exception {
        ImageLoader.instance = null;
        TaskRunner.runningTasks.clear();
        DownloadComponents.shared.executor = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Recording instead of running means the test needs no JavaScript engine and can inspect
        // every callback afterwards.
        WebView webView = new WebView(activity) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                page.add(script);
            }
        };
        bridge = new MzqJavascriptInterface(activity, new WebViewWrapper(activity, webView));
        // Seed 1 gives the same content on every run, so byte-for-byte comparisons are repeatable.
        new Random(1).nextBytes(data);
        Files.write(new File(gateway.files, "game").toPath(), data);
        url = gateway.fileUrl("game");
        // Expected target under the external cache folder; as fileNaming checks, .apk is appended
        // to the url's last segment unless it already ends in .apk.
        apk = new File(activity.getExternalCacheDir(), "mzq_app_tmp/game.apk");
        // Partial data sits next to the apk with .temp appended until the download completes.
        temp = new File(apk.getPath() + ".temp");
    }

    /** Waits for the page to get status, then returns the reports with that status, in order. */
    List<JSONObject> reports(String status) throws Exception {
        // The tag is matched on the raw script text, so it relies on the status key and value
        // reaching the page unescaped.
        String tag = "\"status\":\"" + status + "\"";
        // Because page keeps send order, every earlier report is already present once the first
        // match appears.
        GatewayRule.await(() -> page.stream().anyMatch(js -> js.contains(tag)));
        List<JSONObject> out = new ArrayList<>();
        for (String js : page) {
            // Any script not shaped onDl('...') fails the test, with the script as the message.
            assertTrue(js, js.startsWith("onDl('") && js.endsWith("')"));
            if (js.contains(tag)) {
                // 6 is the length of onDl(' and 2 the length of '), leaving the JSON; each
                // backslash pair then collapses to its second character, e.g. it\'s becomes it's.
                out.add(new JSONObject(js.substring(6, js.length() - 2).replaceAll("\\\\(.)", "$1")));
            }
        }
        return out;
    }

    /** Starts the download and pauses it from the page as soon as its first bytes arrive. */
    JSONObject downloadAndPause() throws Exception {
        // HttpURLConnection offers each response to the default ResponseCache; get returns null so
        // nothing is served from cache, and the body stream from put calls pauseDownload for each
        // byte copied into it, so the pause arrives as soon as data flows.
        ResponseCache.setDefault(new ResponseCache() {
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                return null;
            }

            public CacheRequest put(URI uri, URLConnection connection) {
                return new CacheRequest() {
                    public OutputStream getBody() {
                        return new OutputStream() {
                            public void write(int b) {
                                bridge.pauseDownload(url);
                            }
                        };
                    }

                    public void abort() {
                    }
                };
            }
        });
        try {
            bridge.downloadApp(url, 7, "onDl");
            // The kept byte count must lie inside the file and equal the temp file's length, so
            // the reported progress matches what is on disk; the apk appears only on completion.
            JSONObject paused = reports("0").get(0);
            long kept = paused.getLong("currentProgress");
            assertTrue(kept > 0 && kept < data.length);
            assertEquals(data.length, paused.getLong("totalProgress"));
            assertEquals(kept, temp.length());
            assertFalse(apk.exists());
            return paused;
        } finally {
            // Done in finally so later downloads in the same JVM are not paused, even when an
            // assertion above fails.
            ResponseCache.setDefault(null);
        }
    }

    @Test
    public void downloadReportsProgressThenDone() throws Exception {
        bridge.downloadApp(url, 7, "onDl");
        JSONObject done = reports("2").get(0);
        assertArrayEquals(data, Files.readAllBytes(apk.toPath()));
        assertEquals(apk.getAbsolutePath(), done.getString("filePath"));
        List<JSONObject> progress = reports("1");
        // The first progress report is 0, sent before any bytes arrive, and the last one equals
        // the full length.
        assertEquals(0, progress.get(0).getLong("currentProgress"));
        JSONObject last = progress.get(progress.size() - 1);
        assertEquals(data.length, last.getLong("currentProgress"));
        assertEquals(data.length, last.getLong("totalProgress"));
        assertFalse(temp.exists());
        assertFalse(TaskRunner.runningTasks.containsKey(url));
    }

    @Test
    public void pauseKeepsProgressAndDownloadAgainResumes() throws Exception {
        long kept = downloadAndPause().getLong("currentProgress");
        // Dropping the paused reports lets the next reports() calls see only the resumed run.
        page.clear();
        bridge.downloadApp(url, 7, "onDl");
        reports("2");
        // The resumed run starts from the kept count instead of 0, so it continues the temp file.
        assertEquals(kept, reports("1").get(0).getLong("currentProgress"));
        assertArrayEquals(data, Files.readAllBytes(apk.toPath()));
        // Completion also removes the stored transfer record for group 7.
        assertTrue(DownloadComponents.shared.getExecutor().findByGroupId(7).isEmpty());
    }

    @Test
    public void failingUrlReportsError() throws Exception {
        bridge.downloadApp(gateway.fileUrl("missing"), 3, "onDl");
        // A missing file and a refused connection both end as status 3, with the underlying reason
        // in errorMsg.
        assertTrue(reports("3").get(0).getString("errorMsg").contains("no such file"));
        page.clear();
        bridge.downloadApp("http://localhost:1/game", 3, "onDl");
        assertTrue(reports("3").get(0).getString("errorMsg").contains("ConnectException"));
    }

    @Test
    public void deleteDownloadRemovesRecordsAndFiles() throws Exception {
        downloadAndPause();
        assertEquals(1, DownloadComponents.shared.getExecutor().findByGroupId(7).size());
        // Deleting the unknown group 8 must leave group 7 alone; deleting 7 then removes its
        // record and, asynchronously, its temp file.
        bridge.deleteDownload(8);
        bridge.deleteDownload(7);
        GatewayRule.await(() -> !temp.exists());
        assertTrue(DownloadComponents.shared.getExecutor().findByGroupId(7).isEmpty());
    }

    @Test
    public void fileNaming() {
        TaskRunner runner = DownloadTaskFactory.createTask(activity, "http://h/a/b/game", 1);
        assertEquals(apk, runner.file);
        assertEquals("x.apk.zip.apk", DownloadTaskFactory.createTask(activity, "http://h/a/x.apk.zip", 1).name);
        assertEquals("y.apk", DownloadTaskFactory.createTask(activity, "http://h/y.apk", 1).name);
        assertEquals(temp.getPath(), AppUtils.getTempFilePath(runner.dir, runner.name));
    }

    /** Saved progress of 1000 zero bytes under etag. */
    DownloadTransfer seed(String etag) throws Exception {
        // The factory is used only for dir and name, so the seeded record points at the same temp
        // and apk paths a real download uses.
        TaskRunner runner = DownloadTaskFactory.createTask(activity, url, 7);
        DownloadTransfer transfer = new DownloadTransfer(new TaskHolder(url, runner.dir, runner.name, 7));
        transfer.tempPath = temp.getPath();
        transfer.etag = etag;
        transfer.task.totalBytes = data.length;
        transfer.task.downloadedBytes = 1000;
        // Progress is stored under the etag; the temp file holds 1000 zero bytes, unlike data, so
        // the finished apk shows whether that start was reused.
        transfer.saveProgress();
        temp.getParentFile().mkdirs();
        Files.write(temp.toPath(), new byte[1000]);
        return transfer;
    }

    @Test
    public void resumeOnlyWhen206ContinuesTheSameFile() throws Exception {
        // The server's real ETag for the url, so the first seed matches what the download will
        // see.
        String etag = new URL(url).openConnection().getHeaderField("ETag");
        seed(etag);
        bridge.downloadApp(url, 7, "onDl");
        reports("2");
        byte[] resumed = Files.readAllBytes(apk.toPath());
        // With a matching etag the apk begins with the seeded zeros and continues with data from
        // offset 1000, proving a ranged continuation.
        assertArrayEquals(new byte[1000], Arrays.copyOf(resumed, 1000));
        assertArrayEquals(Arrays.copyOfRange(data, 1000, data.length), Arrays.copyOfRange(resumed, 1000, resumed.length));

        page.clear();
        // A different etag makes the saved progress stale, so the whole file is fetched again and
        // matches data exactly.
        seed("\"other\"");
        bridge.downloadApp(url, 7, "onDl");
        reports("2");
        assertArrayEquals(data, Files.readAllBytes(apk.toPath()));

        DownloadTransfer transfer = seed(etag);
        // A 200 reply to a ranged request means the range was ignored; isProgressInvalid then
        // clears the saved record, resets downloadedBytes to 0 and deletes the temp file.
        transfer.responseCode = 200;
        assertTrue(transfer.isProgressInvalid(transfer.loadProgress()));
        assertNull(transfer.loadProgress());
        assertEquals(0, transfer.task.downloadedBytes);
        assertFalse(temp.exists());
        transfer = seed(etag);
        // A 206 reply with the saved progress is accepted.
        transfer.responseCode = 206;
        assertFalse(transfer.isProgressInvalid(transfer.loadProgress()));
    }

    @Test
    public void queueRunsLowerTaskIdFirst() {
        TaskHolder first = new TaskHolder(url, "d", "a", 1);
        TaskHolder second = new TaskHolder(url, "d", "b", 1);
        PriorityBlockingQueue<PriorityFuture> queue = new PriorityBlockingQueue<>();
        queue.add(new PriorityFuture(new DownloadRunnable(second)));
        queue.add(new PriorityFuture(new DownloadRunnable(first)));
        // first is constructed before second and added last, yet polls first, so the queue orders
        // by the holder's task id, not by insertion.
        assertSame(first, queue.poll().task.task);
        assertSame(second, queue.poll().task.task);
    }
}
