/*
 * Resizes a scene node by interpolating a width and height linearly between timed Size key frames.
 * parseKeyFrames reads the frames and sets duration to the largest time. applyTime, called by the
 * Animation base with the elapsed time, calls scale only when the result differs from the last
 * pair sent.
 */
package animation2;

import java.io.IOException;
import java.util.ArrayList;

import app.scene.SceneNode;
import expression.DynamicValue;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SizeAnimation extends Animation {
	public long duration;

	public ArrayList<SizeFrame> keyFrames;

	public SceneNode view;

	/**
	 * Both start at -1, so the first applied size is sent unless it is exactly (-1, -1).
	 */
	public float lastWidth, lastHeight;

	public static class SizeFrame {
		public DynamicValue w, h;
		public long time;

		public SizeFrame(DynamicValue w, DynamicValue h, long time) {
			this.w = w;
			this.h = h;
			this.time = time;
		}
	}

	public SizeAnimation(SceneNode view) {
		this.view = view;
		keyFrames = new ArrayList<SizeFrame>();
		lastWidth = lastHeight = -1;
	}

	public long getDuration() {
		return duration;
	}

	public void applyTime(long time) {
		int size = keyFrames.size();
		long lastTime = 0;
		// These locals shadow the fields and hold the earlier frame's size; the fields keep what
		// was last sent to the view.
		float lastWidth = 0;
		float lastHeight = 0;
		for (int i = 0; i < size; i++) {
			SizeFrame frame = keyFrames.get(i);
			// Frames must be in ascending time, because the walk stops at the first frame that is
			// not earlier than time.
			if (time > frame.time) {
				lastTime = frame.time;
				lastWidth = frame.w.getValue();
				lastHeight = frame.h.getValue();
				continue;

			} else if (time == frame.time) {
				if (!Float.valueOf(frame.w.getValue()).equals(this.lastWidth) || !Float.valueOf(frame.h.getValue()).equals(this.lastHeight)) {
					view.scale(frame.w.getValue(), frame.h.getValue());
					this.lastWidth = frame.w.getValue();
					this.lastHeight = frame.h.getValue();
				}

				break;
			}

			// Between frames at 0 (w 100) and 400 (w 300), time 100 gives c = 100 / 400 = 0.25 and
			// w = 100 + 200 * 0.25 = 150.
			float c = (float) (time - lastTime) / (frame.time - lastTime);
			float w = lastWidth + (frame.w.getValue() - lastWidth) * c;
			float h = lastHeight + (frame.h.getValue() - lastHeight) * c;
			if (!Float.valueOf(w).equals(this.lastWidth) || !Float.valueOf(h).equals(this.lastHeight)) {
				view.scale(w, h);
				this.lastWidth = w;
				this.lastHeight = h;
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
					if (parser.getName().equals("Size")) {
						DynamicValue w = new DynamicValue(view.getEngineUtil(), null, parser.getAttributeValue(null, "w"), 0f, null, true);
						DynamicValue h = new DynamicValue(view.getEngineUtil(), null, parser.getAttributeValue(null, "h"), 0f, null, true);
						// A missing time attribute throws NumberFormatException, which this
						// method reports as false.
						long time = Long.parseLong(parser.getAttributeValue(null, "time"));
						if (time > duration) {
							duration = time;
						}

						addKeyFrame(w, h, time);
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					// Parsing ends at the SizeAnimation end tag; reaching the end of the document
					// first returns false.
					if (parser.getName().equals("SizeAnimation")) {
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

	public final void addKeyFrame(DynamicValue w, DynamicValue h, long time) {
		SizeFrame frame = new SizeFrame(w, h, time);
		keyFrames.add(frame);
	}

}
