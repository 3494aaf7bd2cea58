package app.variable;

import app.settings.AnimationHost;

import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * 读取内容提供者绑定：uri 属性为查询地址，子标签 Variable 以 column 指定列、name 指定宿主变量。
 * The first row of the query fills the variables.
 */
public class ContentProviderBinder {
    public AnimationHost owner;
    public String uri;
    public ArrayList<String> columns = new ArrayList<String>();
    public ArrayList<String> names = new ArrayList<String>();

    public ContentProviderBinder(AnimationHost owner) {
        this.owner = owner;
    }

    /**
     * Reads Variable tags until the end tag named by end, then runs the query. Returns false if
     * the document ends first or a parse error occurs.
     */
    public boolean parseBinder(XmlPullParser parser, String end) {
        uri = parser.getAttributeValue(null, "uri");
        try {
            int eventType = parser.next();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Column and name stay at the same index in their two lists. A Variable tag
                // without column adds null.
                if (eventType == XmlPullParser.START_TAG && parser.getName().equals("Variable")) {
                    columns.add(parser.getAttributeValue(null, "column"));
                    names.add(parser.getAttributeValue(null, "name"));
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals(end)) {
                    // The query runs only once the closing tag is reached, so it sees every
                    // Variable.
                    query();
                    return true;
                }
                eventType = parser.next();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    public void query() {
        // The listed columns form the projection. There is no selection and no sort order.
        Cursor cursor = owner.context.getContentResolver().query(Uri.parse(uri),
                columns.toArray(new String[0]), null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            // Only the first row is used. An empty result leaves the variables unchanged.
            if (cursor.moveToFirst()) {
                for (int i = 0; i < columns.size(); i++) {
                    // A missing column throws. When called from parseBinder, that returns false,
                    // but variables set before it stay set.
                    owner.setVariable(names.get(i), cursor.getString(cursor.getColumnIndexOrThrow(columns.get(i))));
                }
            }
        } finally {
            // Closed even when a column lookup throws.
            cursor.close();
        }
    }
}
