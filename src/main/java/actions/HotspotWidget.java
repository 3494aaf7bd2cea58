/*
 * A rectangular touch area whose position, size and visibility come from expressions, with
 * optional normal and pressed element lists and with triggers fired by touch events. parseWidget
 * builds the expressions and reads nested Trigger, Normal and Pressed tags. On the closing tag it
 * shows the normal list and registers with the layout host. Expression changes call back into
 * onValueChanged, which either updates the hidden flag or recomputes the bounds. Touch down shows
 * the pressed list; touch up and click restore the normal one.
 */
package actions;

import android.graphics.RectF;
import app.particles.VectorGroup;
import app.scene.Interactive;
import app.scene.NamedElement;
import app.settings.AnimationHost;
import expression.DynamicValue;
import ui.bounce.ElementList;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class HotspotWidget implements DynamicValue.AttributeListener, Interactive, NamedElement {

	public String widgetName;
	public ElementList normalAnimation;
	public ElementList pressedAnimation;
	public ArrayList<Trigger> triggers;
	public RectF bounds;
	public VectorGroup layoutHost;
	/**
	 * Set from the visibility expression or by setVisibilityState; isHidden also reports hidden
	 * when the host is faded.
	 */
	public boolean hidden;

	public DynamicValue xExpr;
	public DynamicValue yExpr;
	public DynamicValue widthExpr;
	public DynamicValue heightExpr;
	public DynamicValue visibilityExpr;
	public AnimationHost engine;

	public HotspotWidget(AnimationHost engine) {
		this.engine = engine;
		bounds = new RectF();
		triggers = new ArrayList<Trigger>();
	}

	/**
	 * setLayoutHost must be called before parsing, because each element list takes the host as its
	 * parent group when it is created. A list whose children fail to parse is dropped to null, and
	 * a Trigger that fails to parse is not added; other tags are ignored.
	 */
	public final void parseChild(XmlPullParser xml) {

		if ("Trigger".equals(xml.getName())) {
			Trigger trigger = new Trigger(engine);
			if (trigger.parseTrigger(xml, "Trigger"))
				triggers.add(trigger);
		} else if (xml.getName().equals("Normal")) {
			normalAnimation = new ElementList(engine);
			normalAnimation.setParentGroup(layoutHost);
			if (!normalAnimation.parseChildren(xml, "Normal"))
				normalAnimation = null;
		} else if (xml.getName().equals("Pressed")) {
			pressedAnimation = new ElementList(engine);
			pressedAnimation.setParentGroup(layoutHost);
			if (!pressedAnimation.parseChildren(xml, "Pressed"))
				pressedAnimation = null;
		}
	}

	@Override
	public void onValueChanged(String attribute, float value) {
		// A positive value shows the widget, and zero or a negative value hides it. Any other
		// attribute is a geometry change.
		if (attribute != null && attribute.equals(valueOr(visibilityExpr, "visibility"))) {
			hidden = value > 0 ? false : true;
		} else {
			updateBounds();
		}
	}

	@Override
	public boolean containsPoint(float x, float y) {
		return bounds.contains(x, y);
	}

	@Override
	public void onTouchCancel(float x, float y) {

	}

	@Override
	public void onTouchUp(float x, float y) {
		for (Trigger trigger : triggers) {
			if (trigger.action != null && trigger.action.equals("up"))
				trigger.fire();
		}
		if (pressedAnimation != null)
			pressedAnimation.resetChildren(true);
		if (normalAnimation != null)
			normalAnimation.activate();
	}

	@Override
	public void onTouchDown(float x, float y) {
		for (Trigger trigger : triggers) {
			if (trigger.action != null && trigger.action.equals("down"))
				trigger.fire();
		}
		if (pressedAnimation != null)
			pressedAnimation.activate();
		if (normalAnimation != null)
			normalAnimation.resetChildren(true);
	}

	/**
	 * Needs all four geometry expressions. The rectangle is then shifted by the host position: x
	 * 10, y 20, w 100, h 50 with the host at (5, 5) gives left 15, top 25, right 115, bottom 75.
	 */
	public void updateBounds() {
		if (xExpr == null || yExpr == null || widthExpr == null || heightExpr == null)
			return;
		bounds.set(xExpr.getValue(), yExpr.getValue(), xExpr.getValue() + widthExpr.getValue(), yExpr.getValue() + heightExpr.getValue());
		if (layoutHost != null)
			bounds.offset(layoutHost.getX(), layoutHost.getY());
	}

	@Override
	public void setPosition(float posx, float posy) {

	}

	public void setLayoutHost(VectorGroup layoutHost) {
		this.layoutHost = layoutHost;
	}

	public String valueOr(DynamicValue expr, String defaultValue) {
		return expr != null ? expr.name : defaultValue;
	}

	public boolean parseWidget(XmlPullParser xml, String closeTag) {
		try {
			widgetName = xml.getAttributeValue(null, "name");
			xExpr = new DynamicValue(engine, null, xml.getAttributeValue(null, "x"), 0, this, true);
			yExpr = new DynamicValue(engine, null, xml.getAttributeValue(null, "y"), 0, this, true);
			widthExpr = new DynamicValue(engine, null, xml.getAttributeValue(null, "w"), 0, this, true);
			heightExpr = new DynamicValue(engine, null, xml.getAttributeValue(null, "h"), 0, this, true);
			visibilityExpr = new DynamicValue(engine, "visibility", xml.getAttributeValue(null, "visibility"), 1.f, this, false);
			// This first rectangle is not shifted by the host; updateBounds adds that offset on
			// later changes.
			bounds.set(xExpr.getValue(), yExpr.getValue(), xExpr.getValue() + widthExpr.getValue(), yExpr.getValue() + heightExpr.getValue());
			while (true) {
				switch (xml.next()) {
					case XmlPullParser.END_DOCUMENT:
						return false;
					case XmlPullParser.END_TAG:
						String tag = xml.getName();
						if (tag.equals(closeTag)) {
							if (normalAnimation != null)
								normalAnimation.activate();
							if (pressedAnimation != null)
								pressedAnimation.resetChildren(true);
							if (layoutHost != null)
								layoutHost.addLayoutTarget(this);
							return true;
						}
						break;
					case XmlPullParser.START_TAG:
						parseChild(xml);
						break;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean isHidden() {
		if (hidden)
			return true;
		// Any effective alpha other than exactly 1, even 0.99 during a fade, counts as hidden.
		if (layoutHost != null)
			return layoutHost.getEffectiveAlpha() != 1.0f;
		return false;
	}

	@Override
	public void onClick() {
		for (Trigger trigger : triggers) {
			if (trigger.action != null && trigger.action.equals("click"))
				trigger.fire();
		}
		if (pressedAnimation != null)
			pressedAnimation.resetChildren(true);
		if (normalAnimation != null)
			normalAnimation.activate();
	}

	@Override
	public void setAnimationState(String action) {

	}

	@Override
	public void setVisibilityState(String value) {
		// Other values leave the flag unchanged.
		if (value.equals("true"))
			hidden = false;
		else if (value.equals("false"))
			hidden = true;
		else if (value.equals("toggle"))
			hidden = !hidden;
	}

	@Override
	public void setClickableState(String value) {
		// Clickable values are applied as visibility values, so they change the hidden flag.
		setVisibilityState(value);
	}

	@Override
	public void onDoubleTap() {
		for (Trigger trigger : triggers) {
			if (trigger.action != null && trigger.action.equals("double"))
				trigger.fire();
		}
	}

	@Override
	public String getName() {
		return widgetName;
	}
}
