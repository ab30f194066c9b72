/*
 * Checks MediaStepView under Robolectric, with images served by a LocalServer and the video player
 * faked by ShadowMediaPlayer. Each test builds a layout, shows it as the activity's content, then
 * fires the surface callbacks by hand so that the real VideoView opens and prepares a player. The
 * assertions pin which of the play, pause and mute controls are visible in each state, the
 * background colours, and how the first rendered frame replaces the poster and applies loop and
 * mute.
 */
package so.plotline.insights.FlowViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import so.plotline.insights.LocalServer;
import so.plotline.insights.Models.StepLayout;

/**
 * The custom shadow replaces the default VideoView shadow for every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaStepViewTest.ShadowRealVideoView.class)
public class MediaStepViewTest {

    /** Lets the real VideoView run, so that it opens a MediaPlayer once its surface exists. */
    @Implements(VideoView.class)
    public static class ShadowRealVideoView extends ShadowSurfaceView {
    }

    private LocalServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        // setup() takes the activity through create, start and resume, so views set as its content
        // are attached.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private StepLayout layout() {
        StepLayout layout = new StepLayout();
        layout.media = new StepLayout.Media();
        layout.style = new StepLayout.Style();
        // Nothing is served at this path, because the player is faked and prepare() registers
        // media info for this URL.
        layout.videoUrl = server.url("/video.mp4");
        return layout;
    }

    private MediaStepView show(StepLayout layout) {
        MediaStepView view = new MediaStepView(activity, layout);
        // Each call replaces the content, so a view shown earlier is detached.
        activity.setContentView(view);
        return view;
    }

    /** The host's part: the surface exists, the player knows the media, and it prepares. */
    private MediaPlayer prepare(MediaStepView view) {
        // ShadowMediaPlayer only prepares data sources it has info for. Here 5000 is the duration
        // and 50 the preparation delay, both in ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(view.step.videoUrl), null),
                new ShadowMediaPlayer.MediaInfo(5000, 50));
        // The fake holder stands in for the surface. Firing created and changed on its callbacks
        // is what makes the VideoView open its player.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view.videoView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1, 1);
        }
        // 100 ms on the fake clock covers the 50 ms preparation delay, so the prepared callback
        // has run before the player is returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return view.videoView.mediaPlayer;
    }

    @Test
    public void showsPosterIconAndStyleThenPlayOrAutoPlay() throws Exception {
        StepLayout layout = layout();
        layout.media.posterUrl = server.png("/poster.png", Color.BLUE);
        layout.media.playIconUrl = server.png("/play.png", Color.GREEN);
        layout.style.backgroundColor = "#336699";
        layout.style.cornerRadius = 12f;
        MediaStepView view = show(layout);
        // Images arrive from background loading, so the looper runs until both drawables are set.
        LocalServer.await(() -> view.poster.getDrawable() != null && view.play.getDrawable() != null);

        assertEquals(Color.parseColor("#336699"), ((ColorDrawable) view.poster.getBackground()).getColor());
        // The 12 dp radius is compared in pixels, converted the same way the view is expected to
        // convert it.
        float radius = DimensionUtils.dpToPx(12);
        assertEquals(radius, view.poster.getShapeAppearanceModel().getTopLeftCornerSize().getCornerSize(new RectF()), 0.01);
        assertEquals(radius, ((GradientDrawable) view.videoView.getBackground()).getCornerRadius(), 0.01);
        assertTrue(view.videoView.getClipToOutline());
        assertEquals(View.VISIBLE, view.play.getVisibility());
        // Without autoPlay, the prepared player stays paused and play stays visible.
        assertFalse(prepare(view).isPlaying());

        // The same layout object is changed and shown again, so only autoPlay differs.
        layout.media.autoPlay = true;
        MediaStepView autoPlayed = show(layout);
        assertEquals(View.GONE, autoPlayed.play.getVisibility());
        assertTrue(prepare(autoPlayed).isPlaying());

        // A layout with no media still builds a view, with play visible.
        layout.media = null;
        assertEquals(View.VISIBLE, show(layout).play.getVisibility());
    }

    @Test
    public void playPauseAndTapsShowAndHideTheControls() {
        MediaStepView view = show(layout());
        prepare(view);
        // A tap on the view itself while paused leaves only play visible.
        view.performClick();
        assertVisible(view, View.VISIBLE, View.GONE, View.GONE);

        view.play.performClick();
        assertTrue(view.videoView.isPlaying());
        assertVisible(view, View.GONE, View.GONE, View.GONE);

        // A tap while playing brings up pause and the mute bar and switches the video background
        // to the paused colour.
        view.performClick();
        assertVisible(view, View.GONE, View.VISIBLE, View.VISIBLE);
        assertEquals(view.paused, ((ColorDrawable) view.videoView.getBackground()).getColor());
        // After two seconds of fake time the controls hide again and the playing colour returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertVisible(view, View.GONE, View.GONE, View.GONE);
        assertEquals(view.playing, ((ColorDrawable) view.videoView.getBackground()).getColor());

        view.performClick();
        // Pausing keeps play and the mute bar visible and goes back to the paused colour.
        view.pause.performClick();
        assertFalse(view.videoView.isPlaying());
        assertVisible(view, View.VISIBLE, View.GONE, View.VISIBLE);
        assertEquals(view.paused, ((ColorDrawable) view.videoView.getBackground()).getColor());
    }

    /**
     * The mute bar is checked through the mute button's parent container.
     */
    private static void assertVisible(MediaStepView view, int play, int pause, int muteBar) {
        assertEquals("play", play, view.play.getVisibility());
        assertEquals("pause", pause, view.pause.getVisibility());
        assertEquals("mute bar", muteBar, ((View) view.mute.getParent()).getVisibility());
    }

    @Test
    public void muteAndUnmuteSetTheVolume() {
        MediaStepView view = show(layout());
        // These taps come before any player exists. The test only needs them not to throw, since
        // the volume checks start after prepare().
        view.mute.performClick();
        view.unmute.performClick();
        ShadowMediaPlayer player = shadowOf(prepare(view));
        view.mute.performClick();
        // Muting sets the volume to 0 and swaps the visible button to unmute. Unmuting restores 1
        // and swaps back.
        assertEquals(0f, player.getLeftVolume(), 0.001);
        assertEquals(View.GONE, view.mute.getVisibility());
        assertEquals(View.VISIBLE, view.unmute.getVisibility());
        view.unmute.performClick();
        assertEquals(1f, player.getLeftVolume(), 0.001);
        assertEquals(View.VISIBLE, view.mute.getVisibility());
        assertEquals(View.GONE, view.unmute.getVisibility());
    }

    @Test
    public void renderingStartSwapsThePosterForTheVideo() {
        StepLayout layout = layout();
        layout.media.loop = true;
        layout.media.muted = true;
        MediaStepView view = show(layout);
        MediaPlayer player = prepare(view);
        // Any other info code changes nothing: the poster stays, the video keeps its 1 px width,
        // and looping is not yet set.
        shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertSame(view, view.poster.getParent());
        assertEquals(1, view.videoView.getLayoutParams().width);
        assertFalse(player.isLooping());

        // On the first rendered frame the poster is removed, the video fills the view, and the
        // layout's loop and muted are applied.
        shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        assertNull(view.poster.getParent());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.videoView.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.videoView.getLayoutParams().height);
        assertTrue(player.isLooping());
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0.001);
        assertEquals(View.GONE, view.mute.getVisibility());
        assertEquals(View.VISIBLE, view.unmute.getVisibility());

        // A null loop counts as off. Setting muted to false forces the volume back to 1 on
        // rendering start, even though it was set to 0.5 just before.
        layout.media.loop = null;
        layout.media.muted = false;
        view = show(layout);
        player = prepare(view);
        player.setVolume(0.5f, 0.5f);
        shadowOf(player).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        assertFalse(player.isLooping());
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0.001);
        assertEquals(View.VISIBLE, view.mute.getVisibility());
        assertEquals(View.GONE, view.unmute.getVisibility());
    }
}
