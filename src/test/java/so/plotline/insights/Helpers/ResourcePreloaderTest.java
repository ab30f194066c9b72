/*
 * Checks ResourcePreloader against a LocalServer. Images are requested one after another and an
 * image failure stops the chain. Fonts go on past a failure and land in the cache, and a whole
 * flow step loads its images before its fonts. Every run counts reports in ready, waits for the
 * first, then settles to catch any late duplicate before requiring exactly one.
 */
package so.plotline.insights.Helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import so.plotline.insights.LocalServer;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.StepLayout;

@RunWith(RobolectricTestRunner.class)
public class ResourcePreloaderTest {
    private LocalServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every ready callback in these tests increments this shared count, and later checks read the
     * running total.
     */
    private final AtomicInteger ready = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        // A real TrueType file from the test resources is served, so that a successful font load
        // can be checked.
        server.files.put("/font.ttf", getClass().getClassLoader().getResourceAsStream("fonts/DroidSans.ttf").readAllBytes());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void awaitReadyOnce() throws Exception {
        LocalServer.await(() -> ready.get() > 0);
        // Waiting alone passes on the first report. The settle and the exact check catch a second
        // one.
        settle();
        assertEquals(1, ready.get());
    }

    /** Lets 300 ms pass, so that a late request or report would show. */
    private static void settle() throws Exception {
        long end = System.currentTimeMillis() + 300;
        LocalServer.await(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void preloadsImagesInTurn() throws Exception {
        List<String> urls = new ArrayList<>(Arrays.asList(server.png("/a.png", Color.RED),
                server.png("/b.png", Color.GREEN), server.png("/c.png", Color.BLUE)));
        // A mutable list is passed because the preloader consumes it. The test expects it empty
        // afterwards.
        ResourcePreloader.preloadImages(urls, ready::incrementAndGet);
        awaitReadyOnce();
        assertTrue(urls.isEmpty());
        // Requests arrive in list order, one image after another.
        assertEquals(Arrays.asList("/a.png", "/b.png", "/c.png"), server.requests);
    }

    @Test
    public void imageErrorEndsTheChainAndNothingToLoadReportsAtOnce() throws Exception {
        List<String> urls = new ArrayList<>(Arrays.asList(server.url("/missing.png"), server.png("/a.png", Color.RED)));
        ResourcePreloader.preloadImages(urls, ready::incrementAndGet);
        awaitReadyOnce();
        // The 404 on the first URL ends the chain: a.png is never requested, yet ready is still
        // reported once.
        assertEquals(Arrays.asList("/missing.png"), server.requests);

        // Null and empty lists report straight away, with no looper run in between, so the count
        // goes from 1 to 3.
        ResourcePreloader.preloadImages(null, ready::incrementAndGet);
        ResourcePreloader.preloadImages(new ArrayList<>(), ready::incrementAndGet);
        assertEquals(3, ready.get());
        // With a null callback the request count stays at one.
        ResourcePreloader.preloadImages(urls, null);
        settle();
        assertEquals(1, server.requests.size());
    }

    @Test
    public void preloadsFontsIntoTheCacheAndGoesOnAfterAFailure() throws Exception {
        List<Pair<String, List<String>>> fonts = new ArrayList<>(Arrays.asList(
                new Pair<>("Missing", Arrays.asList(server.url("/missing.ttf"))),
                new Pair<>("Sans", Arrays.asList(server.url("/font.ttf")))));
        ResourcePreloader.preloadFonts(context, fonts, ready::incrementAndGet);
        awaitReadyOnce();
        assertTrue(fonts.isEmpty());
        // Both fonts are requested in order even though the first one 404s.
        assertEquals(Arrays.asList("/missing.ttf", "/font.ttf"), server.requests);
        // The failed download leaves no Missing- file in the cache, and the good one leaves one
        // Sans- file.
        String[] cached = context.getCacheDir().list((dir, name) -> name.startsWith("Sans-") || name.startsWith("Missing-"));
        assertEquals(1, cached.length);
        assertTrue(cached[0].startsWith("Sans-"));

        // A second load takes the cached file and makes no request
        fonts.add(new Pair<>("Sans", Arrays.asList(server.url("/font.ttf"))));
        ResourcePreloader.preloadFonts(context, fonts, ready::incrementAndGet);
        LocalServer.await(() -> ready.get() == 2);
        assertEquals(2, server.requests.size());
    }

    @Test
    public void preloadsAFlowStepsImagesThenItsFontsAndReportsOnce() throws Exception {
        StepLayout first = new StepLayout();
        first.media = new StepLayout.Media();
        first.media.posterUrl = server.png("/poster1.png", Color.RED);
        first.media.playIconUrl = server.png("/play.png", Color.GREEN);
        // An empty URL is dropped by StepAssets and never requested.
        first.media.pauseIconUrl = "";
        first.style = new StepLayout.Style();
        first.style.fontFamily = "Sans";
        first.style.fontUrls = Arrays.asList(server.url("/font.ttf"));
        StepLayout second = new StepLayout();
        second.media = new StepLayout.Media();
        second.media.posterUrl = server.png("/poster2.png", Color.BLUE);
        second.media.muteIconUrl = server.png("/mute.png", Color.WHITE);
        // A style without a font family adds no font entry.
        second.style = new StepLayout.Style();
        FlowStep step = new FlowStep();
        step.layouts = Arrays.asList(first, second);

        ResourcePreloader.preloadFlowAssets(context, step, ready::incrementAndGet);
        awaitReadyOnce();
        // Both layouts' images come first in StepAssets order and the font comes last. The empty
        // pause URL and unset icons never appear.
        assertEquals(Arrays.asList("/poster1.png", "/play.png", "/poster2.png", "/mute.png", "/font.ttf"), server.requests);
    }
}
