/*
 * An in-process HTTP server whose routes are filled by putting bytes into files, plus an await
 * helper that alternates fake-clock looper runs with real sleeps. Server threads add to requests
 * while tests read it, which is why a concurrent map and a synchronized list are used. Building
 * one also registers Picasso's provider, so any test with a LocalServer can load images.
 */
package so.plotline.insights;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;

/**
 * The tests' HTTP server on 127.0.0.1: serves the bytes put under a path, answers 404 for any
 * other path, and records each request's path.
 */
public class LocalServer {
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public LocalServer() throws Exception {
        // Picasso.get() takes its context from its provider, which an app's merged manifest starts
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Port 0 lets the system pick a free port, and url() reads back the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The path is recorded before the lookup, so 404 requests are counted too.
            requests.add(path);
            byte[] body = files.get(path);
            // A length of -1 tells HttpServer there is no body, which is how 404 replies go out.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
                exchange.getResponseBody().write(body);
            // Closing the exchange ends the response, so the client does not wait for more.
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Serves a small one-colour PNG under the path and returns its URL. */
    public String png(String path, int argb) throws Exception {
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
        int[] pixels = new int[16];
        Arrays.fill(pixels, argb);
        // All 16 pixels of the 4 x 4 image get the one colour, with a scan width of 4.
        image.setRGB(0, 0, 4, 4, pixels, 0, 4);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        files.put(path, out.toByteArray());
        return url(path);
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Runs the main looper on its fake clock, with short real pauses for the loading threads,
     * until done holds; fails after 10 s.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // done is checked before anything else, so a condition that already holds returns without
        // running the looper.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass moves the fake clock 50 ms so posted and delayed tasks run, then sleeps 10
            // ms of real time so background threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
