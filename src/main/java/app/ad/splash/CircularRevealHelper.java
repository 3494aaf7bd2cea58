/*
 * Plays a circular reveal animation on a view laid over the activity's decor view, then shows a
 * floating ad view and, in hide mode, destroys the splash view. show picks what to reveal. In
 * MODE_SHOW it builds a close overlay and reveals it once the overlay calls back. In any other
 * mode it moves the splash view into the decor view and reveals that. Both paths go through
 * revealView to circularReveal, which reads the circle's centre, radii and duration from
 * config.bounds, scaled by config.scale, and runs the runnable built in show when the animation
 * ends. Failures are printed, not thrown.
 */
package app.ad.splash;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

public class CircularRevealHelper {
    /**
     * Compared with RevealConfig.mode in show. MODE_SHOW takes the overlay path. Every other value
     * reveals the splash view, but only MODE_HIDE also destroys it afterwards.
     */
    public static int MODE_HIDE = 0;
    public static int MODE_SHOW = 1;

    public static CircularRevealHelper instance;

    /**
     * The instance is created on the first call and reused after that.
     */
    public static CircularRevealHelper getInstance() {
        if (instance == null) instance = new CircularRevealHelper();
        return instance;
    }

    /**
     * Options for one reveal. In this class only key, mode, bounds and scale are read: key goes to
     * the FloatingAdView and CloseOverlayView constructors.
     */
    public static class RevealConfig {
        public float scale = 1.0f;
        public String key;
        public int delay;
        /**
         * Read by circularReveal as "x,y,startRadius,endRadius,durationMs". Only a five-part
         * string is used; any other shape keeps the defaults.
         */
        public String bounds;
        public boolean pending = false;
        public boolean cancelable = false;
        public int mode;
        public boolean repeat = false;
        public boolean visible = false;
    }

    public void show(final SplashAdView splashAdView, Context context, Activity activity, final RevealConfig config) {
        try {
            final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();

            final FloatingAdView floatingView = new FloatingAdView(context, decorView, config.key);

            // Runs once the reveal has ended. It shows the floating view and, in hide mode only,
            // destroys the splash view.
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (floatingView != null) {
                        floatingView.show();
                    }
                    if (config.mode == MODE_HIDE && splashAdView != null) {
                        splashAdView.destroy();
                    }
                }
            };

            if (config.mode == MODE_SHOW) {
                final CloseOverlayView closeView = new CloseOverlayView(context, decorView, config.key);
                // The overlay's reveal starts only when the overlay runs this callback. The
                // callback is set before resume() so it is in place before the overlay starts.
                closeView.setAnimEndRunnable(new Runnable() {
                    @Override
                    public void run() {
                        revealView(closeView, config, runnable);
                    }
                });
                closeView.resume();
            } else {
                if (splashAdView == null) {
                    //开屏View不存在
                    return;
                }
                // A View can have only one parent, and addView throws IllegalStateException
                // otherwise, so the splash view is detached first.
                ViewGroup parent = (ViewGroup) splashAdView.getParent();
                if (parent != null) {
                    parent.removeView(splashAdView);
                }
                decorView.addView(splashAdView);
                revealView(splashAdView, config, runnable);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    //圆形扩展
    public void revealView(View view, RevealConfig config, Runnable runnable) {
        try {
            circularReveal(view, config.bounds, config.scale, runnable);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * On API below 21 there is no reveal: the view is hidden and the runnable runs at once, as at
     * the end of a reveal.
     */
    public final void circularReveal(final View view, String bounds, float scale, final Runnable runnable) {
        try {
            //开启扩散动画
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                view.setVisibility(View.INVISIBLE);
                if (runnable != null) {
                    runnable.run();
                }
                return;
            }
            // The defaults shrink a circle from radius 2500 at the top-left corner down to 0 over
            // 1000 ms.
            int startX = 0;         //初始X坐标
            int startY = 0;         //初始Y坐标
            int startRadius = 2500; //初始半径
            int endRadius = 0;      //结束半径
            int duration = 1000;    //动画时长

            if (!TextUtils.isEmpty(bounds)) {
                String[] boundDatas = bounds.split(",");
                if (boundDatas != null && boundDatas.length == 5) {
                    try {
                        // Coordinates and radii are scaled and rounded half up. Example: bounds
                        // "100,200,50,1500,800" with scale 2.0 gives centre (200,400) and radius
                        // 100 growing to 3000 over 800 ms; the duration is not scaled. If a part
                        // fails to parse, the parts before it keep their new values and the rest
                        // keep their defaults.
                        startX = (int) (Integer.parseInt(boundDatas[0]) * scale + 0.5f);
                        startY = (int) (Integer.parseInt(boundDatas[1]) * scale + 0.5f);
                        startRadius = (int) (Integer.parseInt(boundDatas[2]) * scale + 0.5f);
                        endRadius = (int) (Integer.parseInt(boundDatas[3]) * scale + 0.5f);
                        duration = Integer.parseInt(boundDatas[4]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }

            Animator anim = ViewAnimationUtils.createCircularReveal(view, startX, startY, startRadius, endRadius);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setDuration(duration);
            anim.setStartDelay(0);
            // The view is made visible before the animation starts so the circle is drawn on it.
            view.setVisibility(View.VISIBLE);
            anim.start();

            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        // The view is hidden at the end whether the circle grew or shrank, and
                        // only then does the runnable run.
                        view.setVisibility(View.INVISIBLE);
                        if (runnable != null) {
                            runnable.run();
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            });
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
