/*
 * Checks Video elements for their placeholder bitmap, playback state, published play and sound
 * variables, listener events, play count and looping, and their start and pause from the engine,
 * VideoCommand and playback flags. It also checks touch-trail Particle views that appear after a
 * drag, shrink and then leave. Media runs on Robolectric's ShadowMediaPlayer with media info
 * registered for the file path. A surface is handed in by hand, time is advanced with the main
 * looper's clock, and particle state is polled with waitFor.
 */
package app.particles;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** Video (MediaContainerView, VideoTextureView) and touch-trail particles (ParticleView) from a template. */
public class VideoParticleTest extends TemplateTestBase {

    /**
     * Advances only the main looper's clock, running the delayed work that falls due.
     */
    static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Reads the state of the container's current MediaPlayer through its shadow.
     */
    static ShadowMediaPlayer.State state(MediaContainerView m) {
        return shadowOf(m.getCurMediaplay()).getState();
    }

    /**
     * Looks up a named video and gives its texture view a 100 x 50 surface, as the platform would
     * once the view is laid out.
     */
    MediaContainerView video(String name) {
        MediaContainerView m = (MediaContainerView) host.namedElements.get(name);
        m.contentView.onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 50);
        return m;
    }

    @Test
    public void videoShowsItsPlaceholderPlaysPausesCountsAndReports() throws Exception {
        png("ph.png", Color.GREEN, 4, 4);
        // Registers 1000 ms of media for the exact path the template resolves, so the shadow
        // player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dir.getPath() + "/v.mp4"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // vid plays once (count 1) at volume 0.5, and its scene and scenetype come back in
        // listener events. loop repeats without end.
        load("<Video name=\"vid\" src=\"v.mp4\" w=\"100\" h=\"50\" defaultBitmap=\"ph.png\" count=\"1\" sound=\"0.5\" scene=\"s\" scenetype=\"3\" report=\"1\"/>"
                + "<Video name=\"loop\" src=\"v.mp4\" w=\"100\" h=\"50\" looping=\"true\" y=\"100\"/>");
        MediaContainerView m = video("vid");
        MediaContainerView loop = video("loop");
        root.requestLayout();
        idle();
        // Before playback, the volume is published, the green placeholder shows and no player
        // exists yet.
        assertEquals("0.5", host.variables.resolve("vid.sound"));
        assertEquals(Color.GREEN, shot().getPixel(50, 25));
        assertNull(m.getCurMediaplay());

        m.startPlayback();
        loop.startPlayback();
        idle();
        // Starting publishes vid.play as 1, hides the placeholder and reports scene, scenetype and
        // the 1000 ms duration.
        assertEquals(STARTED, state(m));
        assertEquals("1", host.variables.resolve("vid.play"));
        assertNotEquals(Color.GREEN, shot().getPixel(50, 25));
        assertTrue(events.contains("onVideoStart [s, 3, 1000, null]"));
        // After 400 ms of clock, pausing reports an onVideoPause whose third argument begins with
        // 4.
        later(400);
        m.pausePlayback();
        idle();
        assertEquals(PAUSED, state(m));
        assertEquals("0", host.variables.resolve("vid.play"));
        assertTrue(events.stream().anyMatch(e -> e.startsWith("onVideoPause [s, 3, 4")));
        // A new volume is republished straight away.
        m.setSound(0.8f);
        assertEquals("0.8", host.variables.resolve("vid.sound"));

        // Another 1000 ms takes the resumed video to its end. That counts one play, sets vid.play
        // back to 0 and reports the duration twice.
        m.startPlayback();
        later(1000);
        assertEquals(1, m.getCurPlayCount());
        assertEquals("0", host.variables.resolve("vid.play"));
        assertTrue(events.contains("onVideoEnd [s, 3, 1000, 1000, null]"));
        assertEquals(STARTED, state(loop)); // a looping video goes round
        // Going round on a loop adds nothing to the play count.
        assertEquals(0, loop.getCurPlayCount());
    }

    @Test
    public void theEngineStartsAndPausesVideosAndVideoCommandPlaysOncePrepared() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dir.getPath() + "/v.mp4"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The first video has no name and default play. The second has play false and is started
        // only by the go trigger's VideoCommand.
        load("<Video src=\"v.mp4\" w=\"100\" h=\"50\"/><Video name=\"cmd\" src=\"v.mp4\" play=\"false\" w=\"100\" h=\"50\"/>"
                + "<ExternalCommands><Trigger action=\"go\"><VideoCommand name=\"cmd\" play=\"1\" reset=\"0\"/></Trigger></ExternalCommands>");
        // Without a name, the video is found as the root's first child.
        MediaContainerView m = (MediaContainerView) ((ViewGroup) root).getChildAt(0); // no name
        m.contentView.onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 50);
        MediaContainerView c = video("cmd");
        // Resuming the engine starts the default-play video.
        host.resume();
        idle();
        assertEquals(STARTED, state(m));
        host.externalCommands.fireTriggers("go"); // opens the never-opened source, plays it once prepared
        idle();
        assertEquals(STARTED, state(c));
        // Pausing the engine pauses both videos, including the one started by command.
        host.pause();
        assertEquals(PAUSED, state(m));
        assertEquals(PAUSED, state(c));
    }

    @Test
    public void aVideoKeptThroughAForcedAutoplayOffPlaysAgain() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dir.getPath() + "/v.mp4"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A single named video, started by hand before its flags are changed.
        load("<Video name=\"vid\" src=\"v.mp4\" w=\"100\" h=\"50\"/>");
        MediaContainerView m = video("vid");
        m.startPlayback();
        idle();
        // With flags false and true, the playing video is paused once 20 ms of clock have run.
        m.setPlaybackFlags(false, true);
        later(20);
        assertEquals(PAUSED, state(m));
        // With flags true and false, it is playing again without running the looper.
        m.setPlaybackFlags(true, false);
        assertEquals(STARTED, state(m));
    }

    @Test
    public void videoTakesItsPlaceAmongTheElements() throws Exception {
        png("ph.png", Color.GREEN, 4, 4);
        // The red frame fills the screen first, and the video is laid over its top-left 100 x 50
        // px. No media info is registered for this source.
        load("<Frame bg=\"#ff0000\" w=\"360\" h=\"640\"/><Video name=\"vid\" src=\"v.mp4\" w=\"100\" h=\"50\" defaultBitmap=\"ph.png\"/>");
        assertEquals(Color.GREEN, shot().getPixel(50, 25));
        // Outside the video's box the frame's red still shows.
        assertEquals(Color.RED, shot().getPixel(150, 25));
        assertNotNull(named("vid"));
    }

    @Test
    public void particlesFollowADragShrinkAndLeave() throws Exception {
        png("dot.png", Color.RED, 4, 4);
        // Each drag spawns count 4 particles of 20 px that shrink (reduce_size) as they age.
        load("<Particle w=\"20\" h=\"20\" count=\"4\" speek_sec=\"1\" reduce_size=\"2\" src=\"dot.png\"/>");
        int children = ((ViewGroup) root).getChildCount();
        // A drag of 20 px adds no view to the root.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 120, 100);
        assertEquals(children, ((ViewGroup) root).getChildCount());
        touch(MotionEvent.ACTION_MOVE, 150, 100); // past 40 px: attached to the touch root
        // The ParticleView is appended after the existing children.
        ParticleView pv = (ParticleView) ((ViewGroup) root).getChildAt(children);
        // It is attached with no particles yet.
        assertTrue(pv.particles.isEmpty());
        // The next move spawns all four particles.
        touch(MotionEvent.ACTION_MOVE, 160, 110);
        assertEquals(4, pv.particles.size());
        // The list is read under its own lock, while the view changes it as the particles age.
        waitFor(() -> { synchronized (pv.particles) { return pv.particles.isEmpty() || pv.particles.get(0).width < 20; } });
        synchronized (pv.particles) {
            for (Particle p : pv.particles) {
                assertTrue(p.width < 20);
                // Each surviving particle is smaller than its start size and lies within 40 px of
                // the last touch at (160,110).
                assertTrue(Math.abs(p.bounds.left - 160) < 40 && Math.abs(p.bounds.top - 110) < 40);
            }
        }
        // Once every particle is gone, the view takes itself off the root.
        waitFor(() -> pv.particles.isEmpty() && pv.getParent() == null);
        assertTrue(pv.particles.isEmpty());
        assertNull(pv.getParent());
    }
}
