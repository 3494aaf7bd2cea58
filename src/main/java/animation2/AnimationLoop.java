/*
 * Runs every registered Animation on the main thread through a Handler message with what 0 that
 * reposts itself on each tick. start() resumes the animations and schedules the first tick; each
 * tick calls update() on all of them unless host.paused is set, which ends the chain. stop() and
 * clear() cancel the pending tick.
 */
package animation2;

import app.settings.AnimationHost;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

public class AnimationLoop {

    public AnimationHost host;
    public ArrayList<Animation> animations;
    public Handler handler;

    public AnimationLoop(final AnimationHost host) {

        this.host = host;

        animations = new ArrayList<Animation>();

        handler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {

                if (AnimationLoop.this.host.paused) {
                    removeMessages(0);
                    return;
                }

                for (Animation animation : animations)
                    animation.update();

                // The next tick is delayed by frameInterval minus 3 ms, so an interval of 30 gives
                // a delay of 27.
                sendEmptyMessageDelayed(0, AnimationLoop.this.host.frameInterval - 3L);
            }

        };
    }

    public void clear() {
        animations.clear();
        handler.removeMessages(0);
    }

    public void add(Animation animation) {
        animations.add(animation);
    }

    public void stop() {
        handler.removeMessages(0);

        for (Animation animation : animations)
            animation.pause();

    }

    public void start() {

        // With no animations, nothing is scheduled and the loop stays idle.
        if (animations.size() > 0) {

            for (Animation animation : animations)
                animation.resume();

            handler.sendEmptyMessageDelayed(0, host.frameInterval);
        }
    }

}
