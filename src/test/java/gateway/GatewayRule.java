package gateway;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telsaria.jtrw.global.Config;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Starts the gateway stand-in on a free port and points the JVM's HTTP proxy at it, so the SDK's
 * test host (Config.ENV = 2) reaches it; restores the proxy settings afterwards.
 */
public class GatewayRule extends ExternalResource {
    public GatewayServer server;
    public File files;
    private String oldHost;
    private String oldPort;

    @Override
    protected void before() throws Throwable {
        files = Files.createTempDirectory("gateway-files").toFile();
        server = GatewayServer.start(0, files);
        oldHost = System.getProperty("http.proxyHost");
        oldPort = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        Config.ENV = 2;
    }

    @Override
    protected void after() {
        server.stop();
        restore("http.proxyHost", oldHost);
        restore("http.proxyPort", oldPort);
    }

    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    /** The URL under which the stand-in serves a file put in {@link #files}. */
    public String fileUrl(String name) {
        return "http://sdkgatewaytest.service.example/files/" + name;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }
}
