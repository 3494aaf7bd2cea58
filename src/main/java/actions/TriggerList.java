/*
 * Collects the Trigger children of one XML element and fires every trigger whose action equals an
 * event name, matched case-sensitively and in parse order.
 */
package actions;

import app.settings.AnimationHost;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TriggerList {
	public ArrayList<Trigger> triggers;
	public AnimationHost engine;

	public TriggerList(AnimationHost engine) {
		this.engine = engine;
		triggers = new ArrayList<Trigger>();
	}

	public void fireTriggers(String eventName) {
		for (Trigger trigger : triggers) {
			if (trigger.action != null && trigger.action.equals(eventName))
				trigger.fire();
		}
	}

	public boolean parseTriggers(XmlPullParser xml, String closeTag) {
		try {

			// Only Trigger tags are parsed; other tags are passed over. Reaching the end of the
			// document before closeTag, or any parse error, returns false and keeps the triggers
			// already added.
			while (true) {
				switch (xml.next()) {
					case XmlPullParser.END_DOCUMENT:
						return false;
					case XmlPullParser.END_TAG:
						String tag = xml.getName();
						if (tag.equals(closeTag)) {
							return true;
						}
						break;
					case XmlPullParser.START_TAG:
						if (xml.getName().equals("Trigger")) {
							Trigger trigger = new Trigger(engine);
							if (trigger.parseTrigger(xml, "Trigger"))
								triggers.add(trigger);
						}
						break;
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}
}
