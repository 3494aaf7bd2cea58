/*
 * Builds an Android intent from XML attributes and starts it through the host when its condition
 * is nonzero, either at once or after a delay. parseIntentUri first replaces the empty intent from
 * a name URI or a selectIntent pair. The new-task flag is then added, and parseIntentFields layers
 * the action, data, type, category, component, condition and delay on top.
 */
package actions;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import app.settings.AnimationHost;
import expression.DynamicValue;

import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class IntentCommand extends ScriptCommand {
	public Intent intent;
	public Runnable launcher = new Runnable() {
		@Override
		public void run() {
			// Start failures are printed and swallowed, so a missing activity does not throw out
			// of execute.
			try {
				engine.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	public IntentCommand(AnimationHost engine) {
		super(engine);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void execute() {
		condition.update(null, null);
		if (condition.getValue() == 0)
			return;
		// The no-argument Handler posts on the looper of the calling thread; the delay is in
		// milliseconds.
		if (delayCondition.getValue() == 1 && delay != 0)
			new Handler().postDelayed(launcher, delay);
		else
			launcher.run();
	}

	@Override
	public boolean parseAttributes(XmlPullParser xml, String closeTag) {
		try {
			intent = new Intent();
			parseIntentUri(xml);
			// Added after parseIntentUri so the flag lands on whichever intent it stored.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			parseIntentFields(xml);
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}

	public final void parseIntentFields(XmlPullParser xml) {
		String param = xml.getAttributeValue(null, "action");
		if (param != null)
			intent.setAction(param);
		param = xml.getAttributeValue(null, "uri");
		if (param != null)
			intent.setData(Uri.parse(param));
		param = xml.getAttributeValue(null, "type");
		if (param != null)
			intent.setType(param);
		param = xml.getAttributeValue(null, "category");
		if (param != null)
			intent.addCategory(param);
		param = xml.getAttributeValue(null, "package");
		String cls = xml.getAttributeValue(null, "class");
		if (param != null && cls != null)
			intent.setClassName(param, cls);
		condition = new DynamicValue(engine, null, xml.getAttributeValue(null, "condition"), 1.f, null, false);
		param = xml.getAttributeValue(null, "delay");
		if (param != null)
			delay = Integer.parseInt(param);
		delayCondition = new DynamicValue(engine, null, xml.getAttributeValue(null, "delayCondition"), 1.f, null, false);
	}

	public final void parseIntentUri(XmlPullParser xml) {
		String param = xml.getAttributeValue(null, "name");
		try {
			if (param != null) {
				// A name URI takes precedence over selectIntent. A parse failure is printed, and
				// the empty intent from parseAttributes remains.
				intent = (Intent) Intent.parseUri(param, 0).clone();
			} else {
				param = xml.getAttributeValue(null, "selectIntent");
				if (param != null) {
					// the part from the last "#Intent" on is used when the first intent resolves to no
					// activity; without the marker the whole value is the one intent
					int splitIndex = param.lastIndexOf("#Intent");
					Intent selected = Intent.parseUri(splitIndex < 0 ? param : param.substring(0, splitIndex), 0);
					List<ResolveInfo> list = engine.context.getPackageManager().queryIntentActivities(selected, 0);
					// The first intent is kept whenever at least one activity resolves it.
					if (list.isEmpty() && splitIndex >= 0)
						selected = Intent.parseUri(param.substring(splitIndex), 0);
					this.intent = (Intent) selected.clone();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
