/*
 * Reads pull-parser events from the current position. Each ContentProviderBinder or SensorBinder
 * start tag is passed to a new binder built on the shared storage. The result is true at the first
 * end tag named elementName, and false at end of document or after an exception.
 */
package app.variable;

import app.settings.AnimationHost;

import org.xmlpull.v1.XmlPullParser;

// memparsing elemen ContentProviderBinder dan SensorBinder di dalam Xml
// hingga ditemukan tag penutup dengan nama elementName

public class BinderXmlParser {
    public AnimationHost storage;

    public BinderXmlParser(AnimationHost storage) {
        this.storage = storage;
    }

    public boolean parseBinders(XmlPullParser parser, String elementName) {
        try {
            int eventType;
            while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // The binder is not kept; the parser is handed over positioned at the binder's
                    // start tag.
                    if (parser.getName().equals("ContentProviderBinder")) {
                        ContentProviderBinder binder =
                                new ContentProviderBinder(storage);
                        binder.parseBinder(parser, "ContentProviderBinder");
                    } else if (parser.getName().equals("SensorBinder")) {
                        SensorBinder binder = new SensorBinder(storage);
                        binder.parseVariables(parser, "SensorBinder");
                    }
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals(elementName)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // The exception is printed and the method returns false.
            e.printStackTrace();
        }
        return false;
    }

}
