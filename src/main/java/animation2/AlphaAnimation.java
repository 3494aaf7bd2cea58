/*
 * Fades a scene node by interpolating its extra alpha linearly between timed key frames read from
 * Alpha tags. parseKeyFrames fills keyFrames and sets duration to the largest frame time. The
 * Animation base then calls applyTime with the elapsed time, and a new alpha goes to the view only
 * when it differs from lastAlpha.
 */
package animation2;

import java.io.IOException;
import java.util.ArrayList;

import app.scene.SceneNode;
import expression.DynamicValue;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AlphaAnimation extends Animation {
	public long duration;

	public ArrayList<AlphaFrame> keyFrames;

	public SceneNode view;

	/**
	 * Starts at -1, so the first applied alpha reaches the view unless it is exactly -1.
	 */
	public float lastAlpha;

	public static class AlphaFrame {
		public DynamicValue value;
		public long time;

		public AlphaFrame(DynamicValue value, long time) {
			this.value = value;
			this.time = time;
		}
	}

	public AlphaAnimation(SceneNode view) {
		this.view = view;
		keyFrames = new ArrayList<AlphaFrame>();
		lastAlpha = -1;
	}

	public long getDuration() {
		return duration;
	}

	public void applyTime(long time) {
		int size = keyFrames.size();
		long lastTime = 0;
		float lastValue = 0;
		// Frames are walked in list order, so they must be added in ascending time; the walk stops
		// at the first frame that is not earlier than time.
		for (int i = 0; i < size; i++) {
			AlphaFrame frame = keyFrames.get(i);
			if (time > frame.time) {
				lastTime = frame.time;
				lastValue = frame.value.getValue();
				continue;

			} else if (time == frame.time) {
				if (!Float.valueOf(frame.value.getValue()).equals(lastAlpha)) {
					view.setExtraAlpha(frame.value.getValue());
					lastAlpha = frame.value.getValue();
				}
				break;
			}

			// Before the first frame, the start point is time 0 with value 0. A first frame at 500
			// with alpha 1 gives c = 100 / 500 = 0.2 and an alpha of 0.2 at time 100.
			float c = (float) (time - lastTime) / (frame.time - lastTime);
			float v = lastValue + (frame.value.getValue() - lastValue) * c;
			if (!Float.valueOf(v).equals(lastAlpha)) {
				view.setExtraAlpha(v);
				lastAlpha = v;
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
					if (parser.getName().equals("Alpha")) {
						DynamicValue value = new DynamicValue(view.getEngineUtil(), null, parser.getAttributeValue(null, "a"), 0f, null, false);
						long time = Long.parseLong(parser.getAttributeValue(null, "time"));
						if (time > duration) {
							duration = time;
						}

						addKeyFrame(value, time);
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("AlphaAnimation")) {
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

	public final void addKeyFrame(DynamicValue value, long time) {
		AlphaFrame frame = new AlphaFrame(value, time);
		keyFrames.add(frame);
	}

}
