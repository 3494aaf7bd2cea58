/*
 * Base command parsed from a trigger's XML. It sets a property of a named element to a fixed value
 * when its condition expression is nonzero, either at once or after a delay. Subclasses replace
 * parseAttributes and execute, but reuse the condition, delay and delayCondition fields and the
 * shared attribute parser.
 */
package actions;

import android.os.Handler;
import app.particles.AnimatedFrame;
import app.scene.NamedElement;
import app.settings.AnimationHost;
import expression.DynamicValue;
import expression.ValueExpression;

import org.xmlpull.v1.XmlPullParser;

public class ScriptCommand {
	public DynamicValue condition;
	public ValueExpression extendInfo;
	public String reportKey;
	public int sceneType = -1;
	public DynamicValue delayCondition;
	public int delay;
	public String targetName;
	public String targetValue;
	public String targetProperty;
	public String scene;
	public AnimationHost engine;
	/**
	 * The visibility, animation and clickable properties are passed to the element as strings. Any
	 * other property is parsed as a float and sent to the element as an AnimatedFrame; a
	 * non-numeric value or another element type is printed and ignored. An unknown element name
	 * does nothing.
	 */
	public Runnable delayedRunner = new Runnable() {
		@Override
		public void run() {
			NamedElement target = engine.namedElements.get(targetName);
			if (target != null) {
				if (targetProperty.equals("visibility"))
					target.setVisibilityState(targetValue);
				else if (targetProperty.equals("animation"))
					target.setAnimationState(targetValue);
				else if (targetProperty.equals("clickable"))
					target.setClickableState(targetValue);
				else {
					try {
						float value = Float.parseFloat(targetValue);
						AnimatedFrame frame = (AnimatedFrame) target;
						frame.onValueChanged(targetProperty, value);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	public ScriptCommand(AnimationHost engine) {
		this.engine = engine;
	}

	public void execute() {
		condition.update(null, null);
		if (condition.getValue() == 0)
			return;
		// A delay needs delayCondition exactly 1 and a nonzero delay in milliseconds; otherwise
		// the change is applied now.
		if (delayCondition.getValue() == 1 && delay != 0)
			new Handler().postDelayed(delayedRunner, delay);
		else
			delayedRunner.run();
	}

	public void parseCommonAttributes(XmlPullParser xml) {
		try {

			String sceneType = xml.getAttributeValue(null, "scenetype");
			if (sceneType != null) {
				try {
					this.sceneType = Integer.parseInt(sceneType);
				} catch (NumberFormatException e) {
					// a non-numeric scenetype keeps -1; the attributes after it are still read
				}
			}
			String sparam = xml.getAttributeValue(null, "extend");
			if (sparam != null)
				extendInfo = new ValueExpression(engine, sparam, null);
			reportKey = xml.getAttributeValue(null, "report");
			scene = xml.getAttributeValue(null, "scene");

		} catch (Throwable e) {
			// malformed optional attributes are ignored
		}
	}

	public boolean parseAttributes(XmlPullParser xml, String closeTag) {
		try {
			String target = xml.getAttributeValue(null, "target");
			// Splits at the first dot, so clock.visibility gives name clock and property
			// visibility. A missing target, or a target with no dot, makes indexOf or substring
			// throw, and the command is rejected.
			int dotIndex = target.indexOf('.');
			targetName = target.substring(0, dotIndex);
			targetProperty = target.substring(dotIndex + 1);
			targetValue = xml.getAttributeValue(null, "value");
			condition = new DynamicValue(engine, null, xml.getAttributeValue(null, "condition"), 1.f, null, false);
			String sparam = xml.getAttributeValue(null, "delay");
			if (sparam != null)
				delay = Integer.parseInt(sparam);
			delayCondition = new DynamicValue(engine, null, xml.getAttributeValue(null, "delayCondition"), 1.f, null, false);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
