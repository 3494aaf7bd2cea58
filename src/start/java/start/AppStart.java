/*
 * Drives the whole app in one Robolectric test. It goes through the launcher and privacy dialog,
 * the permission grant and the game activity, shows the splash ad twice (at start and after a
 * return from background), then an interstitial and a reward video, saving a numbered PNG of each
 * screen. idle() runs only tasks already due, while idleFor advances the main-looper clock so
 * delayed tasks fire. Started activities come from Robolectric's queue via getNextStartedActivity,
 * so each call takes the next intent in order.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import ads.callback.AdCallback;
import ads.manager.AdManager;

import com.fire.unitybridge.MainActivity;
import com.seven.zdb.vivo.R;
import com.ss.fire.activitys.LaunchActivity;
import com.ss.lib_ads.api.SplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: runs the app in Robolectric from its manifest the way Android does, plays the user's
 * taps and the Unity game's calls, and saves a PNG of each screen under target/screens/.
 * Run: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class AppStart {
    /**
     * Relative to the working directory; play() creates it before the first save.
     */
    static final File SCREENS = new File("target/screens");
    /**
     * Incremented before each save, so the first file is 01-launcher.png and the files sort in
     * step order.
     */
    int shot = 0;

    /**
     * Lets the test run as a plain program: it prints each failure's trace and exits with 0 only
     * when every test passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        SCREENS.mkdirs();
        step("Application " + RuntimeEnvironment.getApplication().getClass().getName() + " created from the manifest");
        // The intent the package manager resolves for the launcher entry, so LaunchActivity starts
        // as it would from the home screen.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() takes the activity through create, start and resume and makes it visible.
        ActivityController<LaunchActivity> launcher = Robolectric.buildActivity(LaunchActivity.class, launch).setup();
        idle();
        save(launcher.get().getWindow().getDecorView(), "launcher");
        // The dialog shown most recently; if the launcher showed none this is null and the next
        // line throws.
        Dialog privacy = ShadowDialog.getLatestDialog();
        step("privacy dialog showing: " + privacy.isShowing());
        save(privacy.getWindow().getDecorView(), "privacy-dialog");

        privacy.findViewById(R.id.btn_enter).performClick();
        step("tapped Enter: the agreement is stored, vivo login runs after 100 ms on its timer");
        // A real sleep rather than a looper advance, giving the login timer time to fire; idle
        // then runs what it posted.
        Thread.sleep(500);
        idle();
        String[] asked = shadowOf(launcher.get()).getLastRequestedPermission().requestedPermissions;
        step("logged in; storage permission asked: " + String.join(", ", asked)
                + " (" + shadowOf(launcher.get()).getNextStartedActivity().getAction() + ")");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // Delivers the answer as the system would, with request code 100; each grant result pairs
        // by index with a permission in asked.
        launcher.get().onRequestPermissionsResult(100, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent toGame = shadowOf(launcher.get()).getNextStartedActivity();
        step("permission granted; launcher starts " + toGame.getComponent().getClassName()
                + ", finishing=" + launcher.get().isFinishing());
        launcher.pause().stop().destroy();

        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class, toGame).setup();
        // Captured before the looper runs, so the screen still shows the overlay.
        save(game.get().getWindow().getDecorView(), "game-with-splash-overlay");
        // Advances the main-looper clock by one second, running every task posted with a delay
        // that falls due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        step("ad SDK initialised; the overlay is removed and the splash ad is asked for");
        save(game.get().getWindow().getDecorView(), "game");
        playSplashAd(game.get());

        game.pause().stop();
        idle();
        step("game sent to the background");
        // The stop-and-start cycle is what makes the game start the splash ad a second time.
        game.start().resume();
        idle();
        step("game back in the foreground: MainActivity.ShowSplash shows the splash ad again");
        playSplashAd(game.get());

        // Registered only now, so the splash ads above report nothing through it; each callback
        // just prints a step.
        AdManager.setAdCallback(new AdCallback() {
            @Override
            public void onResult(boolean success, String tag, String extra) {
                step("AdCallback.onResult(" + success + ", " + tag + ", " + extra + ")");
            }

            @Override
            public void onClose(String tag) {
                step("AdCallback.onClose(" + tag + ")");
            }

            @Override
            public void onClick(String tag) {
                step("AdCallback.onClick(" + tag + ")");
            }

            @Override
            public void onError(String tag) {
                step("AdCallback.onError(" + tag + ")");
            }
        });
        AdManager.showInteraction();
        // Running the looper lets the ad dialog be built before closeAd reads the latest dialog.
        idle();
        step("the game asked for an interstitial");
        closeAd("interstitial");
        AdManager.showRewardVideo("coins", "");
        idle();
        step("the game asked for a reward video");
        closeAd("reward-video");
        save(game.get().getWindow().getDecorView(), "game-after-ads");
    }

    void playSplashAd(Activity game) {
        Intent splash = shadowOf(game).getNextStartedActivity();
        // Always builds SplashActivity itself; the intent's component, which may name another
        // class, is only printed.
        ActivityController<SplashActivity> ad = Robolectric.buildActivity(SplashActivity.class, splash).setup();
        idle();
        step("splash ad screen " + splash.getComponent().getShortClassName() + " for ad id " + splash.getStringExtra("adId"));
        save(ad.get().getWindow().getDecorView(), "splash-ad");
        // Four seconds of looper time let the splash's delayed tasks run until it finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        step("splash ad over, finishing=" + ad.get().isFinishing() + "; back to the game");
        ad.pause().stop().destroy();
    }

    void closeAd(String name) {
        Dialog ad = ShadowDialog.getLatestDialog();
        save(ad.getWindow().getDecorView(), name);
        // Taps by position, choosing the second child of the dialog's first content view, so a
        // layout that reorders its children changes what gets tapped.
        ViewGroup content = (ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
        content.getChildAt(1).performClick();
        idle();
        step(name + " closed");
    }

    /**
     * Runs only tasks already due on the main looper and does not move the clock.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void step(String what) {
        System.out.println("[start] " + what);
    }

    void save(View view, String name) {
        if (view.getWidth() == 0) {
            // A view never laid out, such as a dialog's decor view, is measured within 640×360
            // pixels, the screen the mdpi landscape config gives.
            int w = View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.AT_MOST);
            int h = View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.AT_MOST);
            view.measure(w, h);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // Math.max keeps createBitmap from rejecting a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(SCREENS, String.format("%02d-%s.png", ++shot, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        step("saved " + file.getPath());
    }
}
