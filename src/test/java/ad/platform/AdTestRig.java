package ad.platform;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ads.manager.AdManager;

import com.ss.fire.SmoSdkApplication;
import com.ss.fire.utils.PreferenceStore;
import com.ss.lib_ads.api.VivoAdService;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** Test plumbing shared by the ad tests: fresh ad singletons, the app's own ad init, taps, call logs. */
public final class AdTestRig {
    private AdTestRig() {
    }

    /** Forgets the ad state an earlier test left in static fields (Robolectric keeps app statics). */
    public static void reset() throws Exception {
        // Both singletons keep themselves in a static field named "instance"; setting it to null
        // makes the next getInstance() build a new one. setAccessible is needed because the field
        // is not visible from here.
        for (Class<?> c : new Class<?>[] {AdsManager.class, VivoAdService.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        AdManager.adCallback = null;
        AdManager.progressDialog = null;
        AdManager.videoPlaying = false;
        AdManager.interactionShowing = false;
        AdManager.interactionLastTime = 0;
        AdManager.retryCount = 0;
        MobclickAgent.log.clear();
        PreferenceStore.preferencesCache.clear();
    }

    /** Starts the ads as the app does once privacy is agreed: SmoSdkApplication's init task, then the SDK's answer. */
    public static void startAds() throws Exception {
        reset();
        PreferenceStore.openCleanerCache().commitBoolean("isAgreePrivacy", true);
        // The same init task may already be posted on the main handler. Removing it before running
        // it here keeps idle() from running it a second time.
        SmoSdkApplication.getMainHandler().removeCallbacks(SmoSdkApplication.adInitTask);
        SmoSdkApplication.adInitTask.run();
        // The SDK's answer comes in a posted task, so the ads are only up after the looper runs.
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last full-screen ad or progress dialog, or null. */
    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the TextView showing text ("Ad" = click, "×" = close) under root. */
    public static void tap(View root, String text) {
        View v = find(root, text);
        if (v == null) {
            throw new AssertionError("no view \"" + text + "\"");
        }
        v.performClick();
        idle();
    }

    static View find(View v, String text) {
        // contentEquals compares characters, so a styled CharSequence label still matches. The
        // search is depth-first, and the first match wins.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A listener of the given interface that appends "method[args]" to log for each call. */
    public static <T> T recorder(Class<T> type, final List<String> log) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    // equals is answered by identity, so the proxy equals only itself. Other
                    // Object methods such as toString and hashCode go to the log list.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0] : method.invoke(log, args);
                    }
                    // A call with no arguments is logged as "name[]". Returning null means the
                    // listener's methods must return void or an object: a primitive return type
                    // would fail on unboxing.
                    log.add(method.getName() + (args == null ? "[]" : Arrays.toString(args)));
                    return null;
                }));
    }
}
