/*
 * Reads the Variable child elements of the current XML element into names, by their index
 * attribute, until the end tag named by end. It then hands the element's type attribute and the
 * collected names to owner.callback.bindSensor. It returns true only after that call. It returns
 * false if the document ends first or parsing throws.
 */
package app.variable;

import app.settings.AnimationHost;

import org.xmlpull.v1.XmlPullParser;

/**
 * 读取按index排列的变量名，直到结束标签
 */
public class SensorBinder {
    public AnimationHost owner;
    public String[] names;

    public SensorBinder(AnimationHost owner) {
        this.owner = owner;
        // Four slots. An index outside 0..3, or a missing or non-numeric index, throws; the catch
        // below turns that into a false return with no binding.
        names = new String[4];
    }

    public boolean parseVariables(XmlPullParser parser, String end) {
        // Read before parser.next() because the attributes belong to the opening tag the parser is
        // on when called.
        String type = parser.getAttributeValue(null, "type");
        try {
            int eventType = parser.next();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String varName = parser.getName();
                        if (varName.equals("Variable")) {
                            int index = Integer.parseInt(parser.getAttributeValue(null, "index"));
                            names[index] = parser.getAttributeValue(null, "name");
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals(end)) {
                            owner.callback.bindSensor(type, names);
                            return true;
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
