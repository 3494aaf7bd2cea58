/*
 * Builds a splash ad view from a template directory with AdViewManager inside a bare activity, as
 * an ad SDK would. It draws the decor view into a 360×640 bitmap and writes it as a PNG. The
 * listener is a proxy that prints every callback, and the view is released through the manager
 * afterwards.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import ads.data.AdData;
import app.ad.splash.AdViewManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Plays the outside ad SDK: creates a splash view from src/start/resources/template through
 * AdViewManager, shows it in an activity and saves target/template-example.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class TemplateExample {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(TemplateExample.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void showTemplate() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdViewManager manager = new AdViewManager();
        manager.setContext(activity);
        // Every listener method prints its name and arguments and returns null.
        AdData.Listener listener = (AdData.Listener) Proxy.newProxyInstance(AdData.Listener.class.getClassLoader(),
                new Class[]{AdData.Listener.class}, (proxy, method, a) -> {
                    System.out.println("listener." + method.getName() + Arrays.toString(a));
                    return null;
                });
        // Each key pairs a name with a value type; these turn the count-down on and set it to 5.
        HashMap<AdData.Key, Object> params = new HashMap<>();
        params.put(new AdData.Key(AdData.Keys.KEY_COUNT_DOWN_ENABLED, AdData.Keys.TYPE_NUMBER), 1);
        params.put(new AdData.Key(AdData.Keys.KEY_COUNT_DOWN, AdData.Keys.TYPE_NUMBER), 5);
        View view = manager.createView(activity, new File("src/start/resources/template").getAbsolutePath(),
                360, 640, true, params, listener, 0, null, 0);
        activity.setContentView(view);
        // The first idle runs the tasks posted while the view was created and attached.
        shadowOf(Looper.getMainLooper()).idle();
        SystemClock.sleep(300); // the images decode on the cache's loader thread
        // The second idle delivers what the loader thread posted back during the sleep.
        shadowOf(Looper.getMainLooper()).idle();
        // Sized to the configured 360×640 mdpi screen.
        Bitmap shot = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        activity.getWindow().getDecorView().draw(new Canvas(shot));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/template-example.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/template-example.png");
        manager.removeView(view);
    }
}
