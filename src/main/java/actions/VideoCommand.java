/*
 * Turns a parsed video tag into engine calls on the video given by name. A sound value other than
 * -1 sets both volume and pan to it. Otherwise a src starts playback of basePath plus src, and
 * without src, playing is set to whether play equals 1. parseAttributes must run first, because
 * execute reads its values.
 */
package actions;

import expression.DynamicValue;

import app.settings.AnimationHost;

import org.xmlpull.v1.XmlPullParser;

public class VideoCommand extends ScriptCommand {	
	
	public DynamicValue playValue, soundValue, resetValue;
	
	public String name, src;
	
	public VideoCommand(AnimationHost engine) {
		super(engine);
	}

	@Override
	public void execute() {		
		// The values are read as last evaluated; nothing here updates them.
		if (soundValue.getValue() != -1f) {
			float value = soundValue.getValue();
			
			engine.setVolume(name, value);
			engine.setPan(name, value);
			
		} else {
			if (src != null) {
				engine.playVideo(name, engine.basePath + src, scene, sceneType, extendInfo != null ? extendInfo.getValue() : "", reportKey);
				// Playback is forced on here; only the reset flag comes from the tag.
				engine.setPlaying(name, true, resetValue.getValue() == 1f);
			} else {
				engine.setPlaying(name, playValue.getValue() == 1f, resetValue.getValue() == 1f);
			}
		}
	}
	
	@Override
	public boolean parseAttributes(XmlPullParser attributes, String closeTag) {
		try {
			name = attributes.getAttributeValue(null, "name");
			src = attributes.getAttributeValue(null, "src");
			
			playValue = new DynamicValue(engine, "play", attributes.getAttributeValue(null, "play"), -1f, null, false);
			soundValue = new DynamicValue(engine, "sound", attributes.getAttributeValue(null, "sound"), -1f, null, false);
			resetValue = new DynamicValue(engine, "reset", attributes.getAttributeValue(null, "reset"), 1f, null, false);
			
			parseCommonAttributes(attributes);			
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}		
	}
	
}
