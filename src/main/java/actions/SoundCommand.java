/*
 * Plays a sound file through the host, with volume, loop and keep-current options read from XML.
 */
package actions;

import app.settings.AnimationHost;

import org.xmlpull.v1.XmlPullParser;

public class SoundCommand extends ScriptCommand {
	public String soundPath;
	public float volume = 1;
	public boolean loop = false;
	public boolean keepCurrent = false;

	public SoundCommand(AnimationHost engine) {
		super(engine);
	}

	@Override
	public void execute() {
		// Plays on every call; the inherited condition and delay are not consulted.
		engine.playSound(soundPath, volume, loop, keepCurrent);
	}

	@Override
	public boolean parseAttributes(XmlPullParser xml, String closeTag) {
		try {
			soundPath = xml.getAttributeValue(null, "sound");
			if (soundPath == null)
				return false;
			// The path is resolved against the host base path and preloaded at parse time; a
			// missing sound attribute rejects the command.
			soundPath = engine.basePath + soundPath;
			engine.preloadSound(soundPath);
			String sparam = xml.getAttributeValue(null, "volume");
			if (sparam != null)
				volume = Float.parseFloat(sparam);
			sparam = xml.getAttributeValue(null, "loop");
			if (sparam != null)
				loop = Boolean.parseBoolean(sparam);
			sparam = xml.getAttributeValue(null, "keepCur");
			if (sparam != null)
				keepCurrent = Boolean.parseBoolean(sparam);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
