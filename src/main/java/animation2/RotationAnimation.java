/*
 * Turns a scene node by interpolating an angle linearly between timed key frames and passing it to
 * one of three rotation setters. parseKeyFrames reads Rotation, RotationX and RotationY tags and
 * sets duration to the largest time. applyTime, called by the Animation base with the elapsed
 * time, sends a new angle only when it differs from lastRotation.
 */
package animation2;

import java.io.IOException;
import java.util.ArrayList;

import app.scene.SceneNode;
import expression.DynamicValue;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RotationAnimation extends Animation {
	public long duration;

	public ArrayList<RotationFrame> keyFrames;

	public SceneNode view;

	// 0 = rotation, 1 = rotation around x, 2 = rotation around y
	public int axis;

	/**
	 * Starts at 0, so a first angle of exactly 0 is not sent to the view.
	 */
	public float lastRotation;

	public static class RotationFrame {
		public DynamicValue value;
		public long time;

		public RotationFrame(DynamicValue value, long time) {
			this.value = value;
			this.time = time;
		}
	}

	public RotationAnimation(SceneNode view) {
		this.view = view;
		keyFrames = new ArrayList<RotationFrame>();
		lastRotation = 0;
	}

	public long getDuration() {
		return duration;
	}

	public void applyTime(long time) {
		int size = keyFrames.size();
		long lastTime = 0;
		float lastValue = 0;
		// Frames are walked in list order, so they must be in ascending time; frames earlier than
		// time only supply the start point.
		for (int i = 0; i < size; i++) {
			RotationFrame frame = keyFrames.get(i);
			if (time > frame.time) {
				lastTime = frame.time;
				lastValue = frame.value.getValue();
				continue;

			} else if (time == frame.time) {
				if (!Float.valueOf(frame.value.getValue()).equals(lastRotation)) {
					if (axis == 0) {
						view.setExtraRotation(frame.value.getValue());

					} else if (axis == 1) {
						view.setExtraRotationX(frame.value.getValue());

					} else if (axis == 2) {
						view.setExtraRotationY(frame.value.getValue());
					}

					lastRotation = frame.value.getValue();
				}

				break;
			}

			// With no earlier frame, the start is time 0 and angle 0. A single frame at 1000 with
			// angle 90 gives c = 0.25 and an angle of 22.5 at time 250.
			float c = (float) (time - lastTime) / (frame.time - lastTime);
			float v = lastValue + (frame.value.getValue() - lastValue) * c;
			if (!Float.valueOf(v).equals(lastRotation)) {
				if (axis == 0) {
					view.setExtraRotation(v);

				} else if (axis == 1) {
					view.setExtraRotationX(v);

				} else if (axis == 2) {
					view.setExtraRotationY(v);
				}

				lastRotation = v;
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
					// Only Rotation, RotationX and RotationY tags are frames; each needs a time
					// attribute, or the animation is not parsed.
					if (parser.getName().equals("Rotation")) {
						axis = 0;
					} else if (parser.getName().equals("RotationX")) {
						axis = 1;
					} else if (parser.getName().equals("RotationY")) {
						axis = 2;
					} else {
						// Any other start tag is skipped without reading a time.
						continue;
					}

					DynamicValue value = new DynamicValue(view.getEngineUtil(), null, parser.getAttributeValue(null, "angle"), 0f, null, false);
					// A missing time attribute makes parseLong throw NumberFormatException,
					// which is reported as false.
					long time = Long.parseLong(parser.getAttributeValue(null, "time"));
					if (time > duration) {
						duration = time;
					}

					addKeyFrame(value, time);

				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals("RotationAnimation")) {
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
		RotationFrame frame = new RotationFrame(value, time);
		keyFrames.add(frame);
	}
}
