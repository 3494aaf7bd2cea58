/*
 * Runs a named host command when its condition expression is nonzero, either at once or after a
 * delay. Parsing reads the command name, condition, delay and delay condition, then the shared
 * scenetype, extend and report attributes; execute then dispatches through systemRunner.
 */
package actions;

import android.os.Handler;
import android.os.Looper;
import app.settings.AnimationHost;
import expression.DynamicValue;

import org.xmlpull.v1.XmlPullParser;

public class ExternCommand extends ScriptCommand {
	public String command;
	/**
	 * Two names get a 50 ms vibration. Every other name goes to the host with the scene type and
	 * the current extend value, or null when no extend attribute was given.
	 */
	public Runnable systemRunner = new Runnable() {

		@Override
		public void run() {
			if (command.equals("unlock")) {
				engine.vibrate(50L);
				engine.unlock();
			} else if (command.equals("vibrate"))
				engine.vibrate(50L);
			else {
				String content = extendInfo != null ? extendInfo.getValue() : null;
				engine.runCommand(command, sceneType, content);
			}
		}
	};

	public ExternCommand(AnimationHost engine) {
		super(engine);
	}

	@Override
	public void execute() {
		condition.update(null, null);
		if (condition.getValue() == 0)
			return;
		// Posting to the main looper runs a delayed command on the UI thread, whatever thread
		// called execute.
		if (delayCondition.getValue() == 1 && delay != 0)
			new Handler(Looper.getMainLooper()).postDelayed(systemRunner, delay);
		else
			systemRunner.run();
	}

	@Override
	public boolean parseAttributes(XmlPullParser xml, String closeTag) {
		try {
			command = xml.getAttributeValue(null, "command");
			condition = new DynamicValue(engine, null, xml.getAttributeValue(null, "condition"), 1.f, null, false);
			String sparam = xml.getAttributeValue(null, "delay");
			if (sparam != null)
				delay = Integer.parseInt(sparam);
			delayCondition = new DynamicValue(engine, null, xml.getAttributeValue(null, "delayCondition"), 1.f, null, false);
			parseCommonAttributes(xml);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
