/*
 * Keyframe animation that switches the source string of a BrushView as time passes. parseKeyFrames
 * reads Source elements with src and time attributes up to the closing SourcesAnimation tag. It
 * appends them in document order and keeps the largest time as the duration. applyTime picks one
 * entry for the given time and calls target.setSource only when that entry's source differs from
 * the one applied last.
 */
package animation2;

import app.particles.BrushView;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SourcesAnimation extends Animation {

    public BrushView target;
    public long duration;

    public ArrayList<SourceEntry> sources;
    public String currentSource;

    public SourcesAnimation(BrushView target) {
        this.target = target;
        sources = new ArrayList<SourceEntry>();
        currentSource = "";
    }

    @Override
    public long getDuration() {
        return duration;
    }

    /**
     * Needs at least one parsed entry, since index 0 is read even when nothing was found. Example:
     * entries at 0, 500 and 1000 with time 600 select the entry at 1000, and time 1200 falls back
     * to it as the last one.
     */
    @Override
    public void applyTime(long time) {
        // first source whose time is not before the given time, else the last one
        int nframe = 0;
        int count = sources.size();
        for (int i = 0; i < count; i++) {
            nframe = i;
            if (time <= sources.get(i).time)
                break;
        }

        SourceEntry sourceEntry = sources.get(nframe);

        // Remembering the applied source keeps setSource from being called on every tick when the
        // selection has not changed.
        if (!currentSource.equals(sourceEntry.source)) {
            currentSource = sourceEntry.source;
            target.setSource(currentSource);
        }
    }

    @Override
    public boolean parseKeyFrames(XmlPullParser xpp) {
        try {
            int event;
            while ((event = xpp.next()) != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (xpp.getName().equals("Source")) {
                            String src = xpp.getAttributeValue(null, "src");
                            // A missing or non-numeric time attribute throws
                            // NumberFormatException, which is reported as false.
                            long time = Long.parseLong(xpp.getAttributeValue(null, "time"));

                            // Entries are not sorted, so the scan in applyTime only gives the
                            // intended result when the file lists times in ascending order.
                            if (time > duration)
                                duration = time;

                            addSource(src, time);
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        // Returns true only on the closing tag. Reaching END_DOCUMENT or any
                        // caught exception returns false, and entries added before that point stay
                        // in the list.
                        if (xpp.getName().equals("SourcesAnimation"))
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

    public final void addSource(String source, long time) {
        SourceEntry sourceEntry = new SourceEntry(source, time);
        sources.add(sourceEntry);
    }

    public static class SourceEntry {
        public String source;
        public long time;

        public SourceEntry(String source, long time) {
            this.source = source;
            this.time = time;
        }
    }
}
