/*
 * Runs a frame-by-frame fling on the main thread. fling resets the shared fields and posts a
 * message every 16 ms to a Handler. Each frame works out a fraction z from elapsed time, velocity
 * and acceleration, and passes screen * z to the FlingListener. Once z stops being positive, it is
 * stepped through consecutive pairs of range values, and onFinish follows the frame that schedules
 * no further one.
 */
package app.settings;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

public class FlingAnimator {
    public static float[] DEFAULT_RANGE = new float[]{0, 0};
    /**
     * Boundaries walked once z stops being positive; index points at the upper entry of the
     * current pair.
     */
    public float[] range;
    public int index;
    /**
     * Offset built up from reached boundaries; the starting speed comes from the fling parameter
     * instead.
     */
    public float velocity;
    public float acceleration;
    public float threshold; // 每次从 acceleration 中扣除的量
    public float decay;     // threshold 每次的减少量
    public Handler handler;

    public void fling(final float velocity, final float acceleration,
                      final float scroller, FlingListener listener, float[] range) {
        if (range != null) {
            // Copied, so later changes to the caller's array leave it alone; a null range keeps
            // the previous fling's boundaries.
            this.range = range.clone();
        }
        if (this.range == null) {
            this.range = DEFAULT_RANGE;
        }

        // A new fling takes over the fields, so the frames of one still running stop here.
        if (handler != null) {
            handler.removeMessages(0);
        }
        index = 1;
        this.velocity = 0;
        this.acceleration = 0;
        threshold = 0.036f;
        decay = 0.0006f;

        final long startTime = SystemClock.uptimeMillis();
        final float screen = scroller;

        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                long current = SystemClock.uptimeMillis();
                float t = (current - startTime) / 1000f; // 已经过的秒数
                // v and a are the method parameters, which shadow the fields. Example: screen
                // 1000, v 500, a 0 at t 0.5 gives z = (1000 - 250) / 1000 = 0.75.
                float v = velocity;
                float a = acceleration;
                float z = (screen - (v * t + a * t * t / 2)) / screen;

                if (z < 0) {
                    // Each frame past the screen lowers the field acceleration by threshold, which
                    // never drops below 0.01, and that value replaces z.
                    FlingAnimator.this.acceleration -= threshold;
                    threshold -= decay;
                    if (threshold < 0.01f) {
                        threshold = 0.01f;
                    }
                    z = FlingAnimator.this.acceleration;
                }
                // At t 2 in the example, z is 0; with range {0,0}, z stays 0, index becomes 2 and
                // no frame follows.
                if (z > 0) {
                    sendEmptyMessageDelayed(0, 16); // 16 毫秒，约 60 帧
                } else if (FlingAnimator.this.range[index] >=
                        FlingAnimator.this.range[index - 1]) {
                    z = FlingAnimator.this.range[index - 1] -
                            z - FlingAnimator.this.velocity;
                    if (z >= FlingAnimator.this.range[index]) {
                        z = FlingAnimator.this.range[index];
                        // A reached boundary adds both boundary magnitudes to the field velocity
                        // before moving to the next pair.
                        FlingAnimator.this.velocity +=
                                (Math.abs(FlingAnimator.this.range[index]) +
                                        Math.abs(FlingAnimator.this.range[index - 1]));
                        index++; // 进入下一个区间
                    }
                    if (index < FlingAnimator.this.range.length) {
                        sendEmptyMessageDelayed(0, 16);
                    }
                } else {
                    z = FlingAnimator.this.range[index - 1] + z + FlingAnimator.this.velocity;
                    if (z <= FlingAnimator.this.range[index]) {
                        z = FlingAnimator.this.range[index];
                        FlingAnimator.this.velocity +=
                                (Math.abs(FlingAnimator.this.range[index]) +
                                        Math.abs(FlingAnimator.this.range[index - 1]));
                        index++;
                    }
                    if (index < FlingAnimator.this.range.length) {
                        sendEmptyMessageDelayed(0, 16);
                    }
                }
                listener.onUpdate(screen * z);
                if (!hasMessages(0)) {
                    listener.onFinish();
                }
            }
        };
        handler.sendEmptyMessageDelayed(0, 16);
    }

    public interface FlingListener {

        void onUpdate(float t);

        void onFinish();
    }
}
