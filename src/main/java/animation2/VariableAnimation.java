/*
 * Animates a Variable by linear interpolation between timed keyframes. parseKeyFrames builds one
 * FrameEntry for each AniFrame element, with its value held as a DynamicValue expression over the
 * host, and keeps the largest time as the duration. applyTime finds the keyframe segment around
 * the given time, reads the frame values at that moment and writes the result to the target as a
 * string. It skips the write when the result equals lastValue.
 */
package animation2;

import app.settings.AnimationHost;
import app.variable.Variable;
import expression.DynamicValue;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VariableAnimation extends Animation {

    public AnimationHost host;
    public Variable target;
    public long duration;

    public ArrayList<FrameEntry> frames;

    public float lastValue;

    public VariableAnimation(AnimationHost host, Variable target) {
        this.host = host;
        this.target = target;
        frames = new ArrayList<FrameEntry>();

        // The sentinel makes the first applied value differ from lastValue unless that value is
        // Float.MAX_VALUE itself.
        lastValue = Float.MAX_VALUE;

        // Starts at construction like ClockAnimation: nothing else starts a Var's animation.
        start();
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public void applyTime(long time) {
        // Before the first keyframe the segment starts from value 0 at time 0. Example: a single
        // frame (time 100, value 10) at time 50 gives 0 + 10 * 50/100 = 5.
        long frameTime = 0;
        float startValue = 0.0f;

        int count = frames.size();
        for (int i = 0; i < count; i++) {
            FrameEntry frameEntry = frames.get(i);

            // Frames already passed only carry their value and time forward. If the time is past
            // the final frame, the loop ends without a write, and the target keeps the last value
            // set.
            if (time > frameEntry.time) {
                startValue = frameEntry.value.getValue();
                frameTime = frameEntry.time;
            } else if (time == frameEntry.time) {

                // Float.equals compares bit patterns, so NaN matches NaN and 0.0 differs from
                // -0.0.
                if (!Float.valueOf(frameEntry.value.getValue()).equals(lastValue)) {
                    target.setValue("" + frameEntry.value.getValue());
                    lastValue = frameEntry.value.getValue();
                }
                break;
            } else {
                // linear interpolation between the previous frame and this one
                float value = startValue + (frameEntry.value.getValue() - startValue)
                        * ((float) (time - frameTime) / (float) (frameEntry.time - frameTime));

                // Example: a previous frame (100, 10), this frame (300, 30) and time 150 give 10 +
                // 20 * 50/200 = 15. The segment needs frame times in ascending order.
                if (!Float.valueOf(value).equals(lastValue)) {

                    target.setValue("" + value);
                    lastValue = value;
                }
                break;
            }
        }
    }

    @Override
    public boolean parseKeyFrames(XmlPullParser xpp) {
        try {
            int event;
            while ((event = xpp.next()) != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (xpp.getName().equals("AniFrame")) {
                            // The value is kept as an expression and its getValue() is read on
                            // each applyTime, not stored once as a number.
                            DynamicValue value = new DynamicValue(host, null,
                                    xpp.getAttributeValue(null, "value"), 0, null, false);
                            long time = Long.parseLong(xpp.getAttributeValue(null, "time"));

                            if (time > duration)
                                duration = time;

                            addFrame(value, time);
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        // Returns true only on the closing VariableAnimation tag. Otherwise it
                        // returns false, and any frames parsed so far are kept.
                        if (xpp.getName().equals("VariableAnimation"))
                            return true;
                        break;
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

    public final void addFrame(DynamicValue value, long time) {
        FrameEntry frameEntry = new FrameEntry(value, time);
        frames.add(frameEntry);
    }

    public static class FrameEntry {
        public DynamicValue value;
        public long time;

        public FrameEntry(DynamicValue value, long time) {
            this.value = value;
            this.time = time;
        }
    }

}
