/*
 * Runs a looping timeline for subclasses, which turn elapsed milliseconds into state through
 * applyTime. The control methods adjust running and startTime, and each update call passes the
 * elapsed time, wrapping to 0 at getDuration.
 */
package animation2;

import android.os.SystemClock;

import org.xmlpull.v1.XmlPullParser;

public abstract class Animation {
	public long startTime;
	public boolean running;
	public boolean stopped;
	public boolean paused;
	public long pauseStartTime;

	public Animation() {
	}

	public void update() {
		if (!running) {
			return;
		}

		// loop back to the start once the duration is reached
		long currentTime = SystemClock.uptimeMillis() - startTime;
		if (currentTime >= getDuration() || currentTime < 0) {
			startTime = SystemClock.uptimeMillis();
			currentTime = 0;
		}

		applyTime(currentTime);
	}

	public abstract long getDuration();

	public abstract void applyTime(long time);

	public abstract boolean parseKeyFrames(XmlPullParser parser);

	public void stop() {
		running = false;
		stopped = true;
	}

	public void pause() {
		pauseStartTime = SystemClock.uptimeMillis();
		paused = true;
	}

	public void resume() {
		if (paused) {
			paused = false;
			// Moves the start forward by the paused span, so the timeline carries on from where it
			// was paused.
			startTime += SystemClock.uptimeMillis() - pauseStartTime;
		}
	}

	public void start() {
		if (running) {
			return;
		}

		running = true;
		if (!stopped) {
			startTime = SystemClock.uptimeMillis();
			applyTime(0);
		} else {
			// Restarting after stop keeps the old startTime, so time spent stopped still counts
			// and update may wrap at once.
			stopped = false;
		}
	}

	public void reset() {
		if (!running) {
			return;
		}

		running = false;
		applyTime(0);
	}
}
