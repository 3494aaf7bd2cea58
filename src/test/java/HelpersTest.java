/*
 * Robolectric tests that call small helpers directly and check what they return or emit: pair
 * equality, a shared executor, log tags, fixed identifier and utility answers, a self-rescheduling
 * watchdog, a shared app-info provider, brand lookup and a playback listener relay. The watchdog
 * test depends on idleFor advancing the watchdog's own looper clock.
 */
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import ad.platform.Brand;
import ad.platform.PlaybackController;
import ad.platform.PlaybackListener;
import app.log2.PrefixedLog;
import appinfo.AppInfoRegistry;
import appinfo.ttad.TtAdAppInfo;
import com.albeza.AdIdClient;
import com.albeza.AdjustFactory;
import com.albeza.Util;
import com.ss.android.socialbase.downloader.watchdog.DownloadWatchDog;
import executor.ExecutorHolder;
import util.Pair;

import android.Manifest;
import android.app.Application;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The small helpers, each called as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pairEqualityIsNullSafe() {
        // A null first element must compare and hash without throwing.
        assertEquals(Pair.of(null, "b"), Pair.of(null, "b"));
        assertEquals(Pair.of(null, "b").hashCode(), Pair.of(null, "b").hashCode());
        assertNotEquals(Pair.of(null, "b"), Pair.of("a", "b"));
    }

    @Test
    public void sharedExecutorRunsTasksInOrderOnOneThread() throws Exception {
        final List<String> ran = new ArrayList<>();
        // Task 1 is queued first and get waits up to five seconds for task 2, so task 1 has run
        // too if the executor keeps order. substring(2) drops the "1 " or "2 " prefix and leaves
        // the thread names to compare.
        ExecutorHolder.getInstance().getExecutor().execute(() -> ran.add("1 " + Thread.currentThread().getName()));
        ExecutorHolder.getInstance().getExecutor().submit(() -> ran.add("2 " + Thread.currentThread().getName()))
                .get(5, TimeUnit.SECONDS);
        assertEquals(ran.get(0).substring(2), ran.get(1).substring(2));
        assertTrue(ran.get(0).startsWith("1 "));
    }

    @Test
    public void prefixedLogPrefixesTag() {
        PrefixedLog.w("Net", "slow");
        // The tag "Net" is logged as "_V_Net" with the message unchanged, and ShadowLog captures
        // it.
        assertEquals("slow", ShadowLog.getLogsForTag("_V_Net").get(0).msg);
    }

    @Test
    public void appSetIdIsTheFixedAllZeroId() {
        final List<Object> got = new ArrayList<>();
        // The list is checked straight after the call, so the callback must run synchronously.
        AndroidAppSetIdUtility.GetAppSetId((ok, id, scope) -> {
            got.add(ok);
            got.add(id);
            got.add(scope);
        });
        assertEquals(List.of(true, "00000000-0000-0000-0000-000000000000", 1), got);
    }

    @Test
    public void watchDogReschedulesWhileDelayPositiveAndStopsOnCancel() {
        final AtomicInteger calls = new AtomicInteger();
        DownloadWatchDog dog = new DownloadWatchDog();
        // The task's return value is its next delay. It returns 5 on calls 1 and 2 and 0 on call
        // 3, which stops rescheduling, so there are 3 calls.
        dog.schedule(() -> calls.incrementAndGet() < 3 ? 5 : 0, 5);
        shadowOf(DownloadWatchDog.getLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, calls.get());

        calls.set(0);
        dog.schedule(() -> calls.incrementAndGet() > 0 ? 5 : 0, 5);
        // Five milliseconds cover the first run only; cancel then drops the pending reschedule, so
        // the count stays at 1.
        shadowOf(DownloadWatchDog.getLooper()).idleFor(Duration.ofMillis(5));
        dog.cancel();
        shadowOf(DownloadWatchDog.getLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, calls.get());
    }

    @Test
    public void appInfoRegistryHasOneProviderForEveryAdType() {
        TtAdAppInfo info = (TtAdAppInfo) AppInfoRegistry.getInstance().getProvider(1);
        // Setting appId through type 1's provider and reading it through type 7 shows that both
        // types get the same object.
        info.appId = "5001";
        assertEquals("5001", AppInfoRegistry.getInstance().getProvider(7).getAppId());
    }

    @Test
    public void adjustHelpersKeepTheirFixedAnswers() throws Exception {
        assertEquals("{}true", AdIdClient.getAdvertisingIdInfo(app).toString());
        assertNull(AdjustFactory.getLogger());
        // Only the empty string is rejected; a blank " " passes.
        assertFalse(Util.isValidParameter("", "p", "s"));
        assertTrue(Util.isValidParameter(" ", "p", "s"));
        assertEquals("1.5", Util.formatString("%.1f", 1.5));
        // checkPermission follows Robolectric's grants: it is false until CAMERA is granted.
        assertFalse(Util.checkPermission(app, Manifest.permission.CAMERA));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(Util.checkPermission(app, Manifest.permission.CAMERA));
    }

    @Test
    public void adPlatformBrandAndPlaybackRelay() {
        // Brand.fromLabel maps "huawei" to Brand.VIVO and null to a brand labelled "vivo".
        assertSame(Brand.VIVO, Brand.fromLabel("huawei"));
        assertEquals("vivo", Brand.fromLabel(null).getLabel());

        final List<String> heard = new ArrayList<>();
        PlaybackController.getInstance().setListener(new PlaybackListener() {
            public void onStateChanged(boolean playing, String reason) { heard.add(playing + reason); }
            public void onVolumeChanged(double volume) { heard.add("v" + volume); }
            public void onSpeedChanged(double speed) { heard.add("s" + speed); }
            public void onStop() { heard.add("stop"); }
            public void onProgress(double position) { heard.add("p" + position); }
            public void onDurationChanged(long duration) { heard.add("d" + duration); }
        });
        PlaybackController c = PlaybackController.getInstance();
        c.notifyStateChanged(true, "go");
        c.notifyVolume(0.5);
        // The values reach the listener as double or long, so speed 2 logs "s2.0" and duration 30
        // logs "d30".
        c.notifySpeed(2);
        c.notifyProgress(1.5);
        c.notifyDuration(30);
        c.notifyStop();
        // With no listener set, notifyStop is dropped without error, so "stop" appears only once.
        c.setListener(null);
        c.notifyStop();
        assertEquals(List.of("truego", "v0.5", "s2.0", "p1.5", "d30", "stop"), heard);
    }
}
