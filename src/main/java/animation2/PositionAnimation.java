/*
 * Moves a scene node by interpolating an x, y translation linearly between timed Position key
 * frames. parseKeyFrames reads the frames and sets duration to the largest time. applyTime, called
 * by the Animation base with the elapsed time, finds the surrounding frames and calls translate
 * only when the result differs from the last pair applied.
 */
package animation2;

import java.io.IOException;
import java.util.ArrayList;

import app.scene.SceneNode;
import expression.DynamicValue;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PositionAnimation extends Animation {
	public long duration;

	public ArrayList<PositionFrame> keyFrames;

	public SceneNode view;

	/**
	 * Both start at -1, so the first applied position is sent to the view unless it is exactly
	 * (-1, -1).
	 */
	public float lastX, lastY;

	public static class PositionFrame {
		public DynamicValue x, y;
		public long time;

		public PositionFrame(DynamicValue x, DynamicValue y, long time) {
			this.x = x;
			this.y = y;
			this.time = time;
		}
	}

	public PositionAnimation(SceneNode view) {
		this.view = view;
		keyFrames = new ArrayList<PositionFrame>();
		lastX = lastY = -1;
	}

	public long getDuration() {
		return duration;
	}

	public void applyTime(long time) {
		int size = keyFrames.size();
		long lastTime = 0;
		// These locals shadow the fields and hold the earlier frame's point; this.lastX and
		// this.lastY keep what was last sent to the view.
		float lastX = 0;
		float lastY = 0;
		for (int i = 0; i < size; i++) {
			PositionFrame frame = keyFrames.get(i);
			if (time > frame.time) {
				lastTime = frame.time;
				lastX = frame.x.getValue();
				lastY = frame.y.getValue();
				continue;

			} else if (time == frame.time) {
				// Float.equals compares bit patterns, so 0.0 and -0.0 count as different and a NaN
				// counts as equal to itself.
				if (!Float.valueOf(frame.x.getValue()).equals(this.lastX) || !Float.valueOf(frame.y.getValue()).equals(this.lastY)) {
					view.translate(frame.x.getValue(), frame.y.getValue());
					this.lastX = frame.x.getValue();
					this.lastY = frame.y.getValue();
				}

				break;
			}

			// Between frames at 1000 (x 0) and 2000 (x 100), time 1500 gives c = 500 / 1000 = 0.5
			// and x = 50.
			float c = (float) (time - lastTime) / (frame.time - lastTime);
			float x = lastX + (frame.x.getValue() - lastX) * c;
			float y = lastY + (frame.y.getValue() - lastY) * c;
			if (!Float.valueOf(x).equals(this.lastX) || !Float.valueOf(y).equals(this.lastY)) {
				view.translate(x, y);
				this.lastX = x;
				this.lastY = y;
			}

			break;
		}
	}

	public boolean parseKeyFrames(XmlPullParser parser) {
		try {
			while (true) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.END_DOCUMENT) {
					break;

				} else if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("Position")) {
						DynamicValue x = new DynamicValue(view.getEngineUtil(), null, parser.getAttributeValue(null, "x"), 0f, null, true);
						DynamicValue y = new DynamicValue(view.getEngineUtil(), null, parser.getAttributeValue(null, "y"), 0f, null, true);
						// Without a time attribute, parseLong throws and the animation is not
						// parsed (false).
						long time = Long.parseLong(parser.getAttributeValue(null, "time"));
						if (time > duration) {
							duration = time;
						}

						addKeyFrame(x, y, time);
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("PositionAnimation")) {
						return true;
					}
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return false;
	}

	public final void addKeyFrame(DynamicValue x, DynamicValue y, long time) {
		PositionFrame frame = new PositionFrame(x, y, time);
		keyFrames.add(frame);
	}

}
