/*
 * Holds one trigger: the event name it answers, an optional visibility change for a named element,
 * and a list of commands run in the order they were parsed. parseTrigger reads its attributes, and
 * then each child tag becomes a command through parseCommand until the closing tag.
 */
package actions;

import app.scene.NamedElement;
import app.settings.AnimationHost;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class Trigger {
	public String action;
	public String target;
	public String property;
	public String value;
	public ArrayList<ScriptCommand> commands;
	public NamedElement targetComponent;
	public AnimationHost engine;

	public Trigger(AnimationHost engine) {
		this.engine = engine;
		commands = new ArrayList<ScriptCommand>();
	}

	public void fire() {
		if (target != null) {
			// The target is looked up on every fire, so elements named after parsing are found.
			// Only the visibility property is applied here, before any command runs.
			targetComponent = engine.namedElements.get(target);
			if (targetComponent != null && "visibility".equals(property))
				targetComponent.setVisibilityState(value);
		}
		for (ScriptCommand command : commands) {
			command.execute();
		}
	}

	public final void parseCommand(XmlPullParser xml) {
		String name = xml.getName();

		ScriptCommand command = null;

		// VariableCommand tags become DelayedAction objects; unknown tags and commands that fail
		// to parse are skipped.
		if ("Command".equals(name))
			command = new ScriptCommand(engine);
		else if ("SoundCommand".equals(name))
			command = new SoundCommand(engine);
		else if ("VariableCommand".equals(name))
			command = new DelayedAction(engine);
		else if ("ExternCommand".equals(name))
			command = new ExternCommand(engine);
		else if ("IntentCommand".equals(name))
			command = new IntentCommand(engine);
		else if ("VideoCommand".equals(name))
			command = new VideoCommand(engine);

		if (command != null && command.parseAttributes(xml, "VariableCommand"))
			commands.add(command);
	}

	public boolean parseTrigger(XmlPullParser xml, String closeTag) {

		// Attributes are read before next moves the parser off this tag.
		action = xml.getAttributeValue(null, "action");
		target = xml.getAttributeValue(null, "target");
		property = xml.getAttributeValue(null, "property");
		value = xml.getAttributeValue(null, "value");

		try {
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
						parseCommand(xml);
						break;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return false;
	}
}
