/*
 * Covers the bridge's saveImage flow: an image is fetched from the gateway, written as a JPEG into
 * the app's external Pictures folder, announced to the media scanner, and the outcome is handed to
 * the page as cb('<json>') with a code and a path or msg. save() waits on the shadow WebView's
 * last evaluated script, so each call needs a distinct callback name to tell its reply from the
 * one before. Other tests reach into RequestManager's ImageLoader2 queue to check that its permits
 * are returned and that it takes tasks in LIFO or FIFO order.
 */
package com.alnenix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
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
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageSaveTest {
    @Rule
    public GatewayRule gateway = new GatewayRule();
    private Activity activity;
    private WebView webView;
    private MzqJavascriptInterface bridge;
    private File pictures;

    @Before
    public void setUp() {
        // Fresh singletons per test, so the test itself decides which cache level can answer.
        RequestManager.instance = null;
        ImageLoader.instance = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new WebView(activity);
        bridge = new MzqJavascriptInterface(activity, new WebViewWrapper(activity, webView));
        pictures = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    /**
     * Writes a decodable 4x4 red PNG into the served folder and returns its url.
     */
    private String png(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(gateway.files, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return gateway.fileUrl(name);
    }

    private JSONObject save(String url, String cb) throws Exception {
        bridge.saveImage(url, cb);
        // The "" + turns a null script, before any has run, into "null" so startsWith cannot
        // throw.
        GatewayRule.await(() -> ("" + shadowOf(webView).getLastEvaluatedJavascript()).startsWith(cb + "('"));
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // cb.length() + 2 skips cb(' and the final 2 drops '), leaving the JSON.
        return new JSONObject(js.substring(cb.length() + 2, js.length() - 2));
    }

    @Test
    public void savesJpegThenLoadsFromDiskAndMemory() throws Exception {
        String url = png("a.png");
        JSONObject first = save(url, "cb1");
        File jpeg = new File(first.getString("path"));
        assertEquals(200, first.getInt("code"));
        assertEquals(pictures, jpeg.getParentFile());
        byte[] head = Files.readAllBytes(jpeg.toPath());
        // 0xFFD8 is the JPEG start-of-image marker, so the PNG source was re-encoded.
        assertEquals(0xFFD8, (head[0] & 0xFF) << 8 | head[1] & 0xFF);
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        Intent scan = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(jpeg), scan.getData());

        // With the source gone and RequestManager rebuilt, cb2 can only come from the disk cache
        // file keyed by hashKey(url); deleting that file leaves only ImageLoader's memory cache to
        // serve cb3.
        assertTrue(new File(gateway.files, "a.png").delete());
        RequestManager.instance = null;
        assertEquals(200, save(url, "cb2").getInt("code"));
        assertTrue(new File(AppUtils.getCacheDir(activity), AppUtils.hashKey(url)).delete());
        assertEquals(200, save(url, "cb3").getInt("code"));
    }

    @Test
    public void saveFailureReachesPage() throws Exception {
        for (File f : pictures.listFiles()) f.delete();
        // Pictures becomes a plain file, so the write fails and the page gets code -1 with the
        // file system's message.
        assertTrue(pictures.delete() && pictures.createNewFile());
        JSONObject result = save(png("b.png"), "cb");
        assertEquals(-1, result.getInt("code"));
        assertEquals("Not a directory", result.getString("msg"));
    }

    @Test
    public void moreImagesThanPermitsAllSaved() throws Exception {
        ImageLoader2 queue = RequestManager.getInstance().taskQueue;
        int permits = queue.taskPermits.availablePermits();
        // Spending every permit on missing urls and waiting for the full count to return shows
        // that failures release permits; permits + 3 real images must then all land, so the extra
        // tasks wait in the queue and still run.
        for (int i = 0; i < permits; i++) {
            bridge.saveImage(gateway.fileUrl("missing" + i), "cb");
        }
        GatewayRule.await(() -> queue.tasks.isEmpty() && queue.taskPermits.availablePermits() == permits);
        int n = permits + 3;
        int before = pictures.list().length;
        for (int i = 0; i < n; i++) {
            bridge.saveImage(png("p" + i + ".png"), "cb");
        }
        GatewayRule.await(() -> pictures.list().length == before + n);
    }

    @Test
    public void nextTakesByOrder() {
        Runnable a = () -> { }, b = () -> { };
        ImageLoader2 lifo = RequestManager.getInstance().taskQueue;
        ImageLoader2 fifo = new ImageLoader2(ImageLoader2.Order.FIFO);
        lifo.tasks.add(a);
        lifo.tasks.add(b);
        fifo.tasks.add(a);
        fifo.tasks.add(b);
        // The shared RequestManager queue takes the last task added, while a FIFO queue takes the
        // first.
        assertSame(b, lifo.next());
        assertSame(a, fifo.next());
    }
}
