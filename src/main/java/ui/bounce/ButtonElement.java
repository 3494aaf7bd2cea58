/*
 * Reads one draggable button from XML and then drives it at runtime. parseElement reads position,
 * size and sound attributes, then passes each nested start tag to a handler from the parsers map
 * until the button's own end tag. Those handlers build the state lists, the drag track, a trigger
 * and an intent. At runtime, dragTo records the drag offset or feeds the track, updatePositions
 * shifts the state lists by it, and setState switches the active list and plays its sound. flingTo
 * animates the drag offset through FlingAnimator, whose onUpdate and onFinish callbacks drive the
 * stored BounceAnimator; performClick launches the intent and fires the trigger.
 */
package ui.bounce;

import actions.Trigger;

import app.particles.VectorGroup;
import app.scene.Mapper;
import app.settings.AnimationHost;
import app.settings.FlingAnimator;

import expression.DynamicValue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.net.URISyntaxException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class ButtonElement implements DynamicValue.AttributeListener, FlingAnimator.FlingListener {
	/**
	 * NONE is the starting state and is not one of the three public states, so the first setState
	 * call with any of them is never skipped as a repeat.
	 */
	private static final int NONE = -1;
	public static final int NORMAL = 0;
	public static final int PRESSED = 1;
	public static final int REACHED = 2;
	public String normalSound, pressedSound, reachedSound;
	public AnimationHost host;
	/**
	 * Maps the child tags NormalState, PressedState, ReachedState, Path, Trigger and Intent to
	 * handlers. It is filled by registerParsers in the constructor, before parseElement can read
	 * from it.
	 */
	public HashMap<String, Mapper<XmlPullParser, Void>> parsers;
	public int state;
	/**
	 * dragX and dragY are set by dragTo, but getDragX and getDragY return them only when no path
	 * was parsed.
	 */
	public float dragX;
	public float dragY;
	public float touchOffsetX;
	public float touchOffsetY;
	public RectF bounds;
	public DynamicValue xValue;
	public DynamicValue yValue;
	public DynamicValue widthValue;
	public DynamicValue heightValue;
	public ElementList normalState;
	public ElementList pressedState;
	public ElementList reachedState;
	public BounceTrack path;
	public Intent intent;
	public Trigger trigger;
	/**
	 * flingDistance, startX, startY and flingCallback are captured by flingTo and later read by
	 * the onUpdate and onFinish callbacks.
	 */
	public float flingDistance;
	public float startX;
	public float startY;
	public BounceAnimator flingCallback;
	public VectorGroup parentGroup;

	public ButtonElement(AnimationHost host) {
		this.host = host;
		bounds = new RectF();
		state = NONE;
		registerParsers();
	}

	public boolean parseElement(final XmlPullParser parser, String tag) {
		try {
			// Each value is built with this object as its listener, so later changes reach
			// onValueChanged and bounds follows them.
			xValue = new DynamicValue(host, null, parser.getAttributeValue(null, "x"), 0, this, true);
			yValue = new DynamicValue(host, null, parser.getAttributeValue(null, "y"), 0, this, true);
			widthValue = new DynamicValue(host, null, parser.getAttributeValue(null, "w"), 0, this, true);
			heightValue = new DynamicValue(host, null, parser.getAttributeValue(null, "h"), 0, this, true);
			// bounds spans from (x, y) to (x + w, y + h); for example x 10, y 20, w 100, h 40
			// gives left 10, top 20, right 110, bottom 60.
			bounds.set(xValue.getValue(), yValue.getValue(), xValue.getValue() + widthValue.getValue(),
					yValue.getValue() + heightValue.getValue());
			// Each sound path is prefixed with host.basePath and preloaded at parse time; the
			// prefixed string is what showNormal, showPressed and showReached later pass to
			// playSound.
			if ((normalSound = parser.getAttributeValue(null, "normalSound")) != null) {
				normalSound = host.basePath + (normalSound);
				host.preloadSound(normalSound);
			}
			if ((pressedSound = parser.getAttributeValue(null, "pressedSound")) != null) {
				pressedSound = host.basePath + (pressedSound);
				host.preloadSound(pressedSound);
			}
			if ((reachedSound = parser.getAttributeValue(null, "reachedSound")) != null) {
				reachedSound = host.basePath + (reachedSound);
				host.preloadSound(reachedSound);
			}
			// Returns true at this element's end tag and false at the end of the document or on
			// any exception, which is printed. Tags without a handler are not consumed, so their
			// nested tags still reach this switch.
			while (true) {
				switch (parser.next()) {
					case XmlPullParser.START_TAG:
						Mapper<XmlPullParser, Void> mapper = parsers.get(parser.getName());
						if (mapper != null) {
							mapper.apply(parser);
						}
						break;
					case XmlPullParser.END_TAG:
						String n = parser.getName();
						if (n.equals(tag)) {
							return true;
						}
						break;
					case XmlPullParser.END_DOCUMENT:
						return false;
				}
			}

		} catch (Throwable t) {
			t.printStackTrace();
		}
		return false;
	}

	@Override
	public void onValueChanged(String attribute, float value) {
		// bounds is rebuilt only once all four values exist. A change reported before that is
		// ignored, and parseElement sets bounds itself after creating them.
		if (xValue != null && yValue != null && widthValue != null && heightValue != null) {
			bounds.set(xValue.getValue(), yValue.getValue(), xValue.getValue() + widthValue.getValue(),
					yValue.getValue() + heightValue.getValue());
		}
	}

	/**
	 * This is the base point that dragTo subtracts and that onUpdate adds back.
	 */
	public void setTouchOffset(float x, float y) {
		touchOffsetX = x;
		touchOffsetY = y;
	}

	/**
	 * velocity == -1 means no fling: the animator is moved to the touch offset and reset at once.
	 * Otherwise velocity is raised to at least 100 and acceleration to at least 10 before animating.
	 */
	public void flingTo(float velocity, float acceleration, BounceAnimator animator, float[] keyPoints) {
		// The flag is set before either branch, including both early returns.
		host.flinging = true;
		if (velocity == -1) {
			animator.updateProperties(touchOffsetX, touchOffsetY, true);
			animator.reset();
			return;
		}
		if (velocity < 100) {
			velocity = 100;
		}
		if (acceleration < 10) {
			acceleration = 10;
		}
		// The animator must be stored before the fling starts, because onUpdate and onFinish call
		// it.
		flingCallback = animator;
		// This is the length of the current drag offset; for example, a drag of (30, 40) gives 50.
		flingDistance = (float) Math
				.sqrt(getDragX() * getDragX() + getDragY() * getDragY());
		// A zero distance would make onUpdate divide by zero, so the animator is reset and no
		// fling starts.
		if (flingDistance == 0) {
			flingCallback.reset();
			return;
		}
		startX = getDragX();
		startY = getDragY();
		FlingAnimator flingAnimator = new FlingAnimator();
		flingAnimator.fling(velocity, acceleration, flingDistance,
				this, keyPoints);
	}

	@Override
	public void onFinish() {
		flingCallback.reset();
	}

	@Override
	public void onUpdate(float position) {
		// With a start offset of (30, 40), a distance of 50 and a position of 25, percent is 0.5,
		// so the point is (15, 20) plus the touch offset.
		float percent = position / flingDistance;
		float currentX = startX * percent + touchOffsetX;
		float currentY = startY * percent + touchOffsetY;
		flingCallback.updateProperties(currentX, currentY, true);
	}

	/**
	 * Repeating the current state does nothing, so activation and sounds run only on a change. Any
	 * value other than the three states, NONE included, resets every list.
	 */
	public void setState(int newstate) {
		if (state == newstate) {
			return;
		}
		switch (newstate) {
			case NORMAL:
				showNormal();
				break;
			case PRESSED:
				showPressed();
				break;
			case REACHED:
				showReached();
				break;
			default:
				resetStates();
		}
		state = newstate;
	}

	public void dragTo(float x, float y, boolean isSpeedUp) {
		// For example, a touch offset of (100, 200) and a pointer at (130, 240) give a drag of
		// (30, 40). When a path exists it gets this offset, and getDragX and getDragY then read
		// the track's position instead.
		dragX = x - touchOffsetX;
		dragY = y - touchOffsetY;
		if (path != null) {
			path.update(dragX, dragY, isSpeedUp);
		}
	}

	public final void parseIntentTarget(XmlPullParser parser) {
		String uri = parser.getAttributeValue(null, "name");
		if (uri != null) {
			try {
				// The parsed intent replaces the one that parseIntent created, so the flags that
				// parseIntentFilter adds afterwards go onto it. If the URI fails to parse, the
				// empty intent stays.
				intent = (Intent) Intent.parseUri(uri, 0).clone();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}

		} else {
			uri = parser.getAttributeValue(null, "selectIntent");
			if (uri == null) {
				return;
			}
			try {
				// The selectIntent value holds two intent URIs joined at the last "#Intent"; the
				// part before that marker is tried first, and the part from the marker on is used
				// when no activity resolves the first. Without the marker the value is one intent.
				int index = uri.lastIndexOf("#Intent");
				Intent intent = Intent
						.parseUri(index < 0 ? uri : uri.substring(0, index), 0);
				PackageManager pManager = host.context.getPackageManager();
				// With flags 0, queryIntentActivities reports whether any activity matches the
				// first intent. The second URI is used without checking whether it resolves.
				if (pManager.queryIntentActivities(intent, 0).isEmpty() && index >= 0) {
					intent = Intent.parseUri(uri.substring(index), 0);
				}
				this.intent = (Intent) intent.clone();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Base x plus the current drag offset, which comes from the track when one exists.
	 */
	public float getX() {
		return xValue.getValue() + getDragX();
	}

	public final void parseIntent(XmlPullParser parser) {
		// A fresh intent is created first so that parseIntentFilter always has one to modify. The
		// filter runs after the target, so its action, data, type, category and class are applied
		// on top of whatever the URI set.
		intent = new Intent();
		parseIntentTarget(parser);
		parseIntentFilter(parser);
	}

	public float getY() {
		return yValue.getValue() + getDragY();
	}

	public boolean contains(float x, float y) {
		// Adding 0.5 and truncating rounds non-negative values to the nearest integer, and the
		// edges count as inside. For example, bounds 10.4 to 110.6 becomes 10 to 111, so 110.7
		// (rounded to 111) is inside. The test uses bounds, which holds the parsed position
		// without the drag offset.
		x = (int) (x + 0.5f);
		y = (int) (y + 0.5f);
		float left = (int) (bounds.left + 0.5f);
		float right = (int) (bounds.right + 0.5f);
		float top = (int) (bounds.top + 0.5f);
		float bottom = (int) (bounds.bottom + 0.5f);
		if (x < left || x > right || y < top || y > bottom) {
			return false;
		}
		return true;
	}

	public final void parseIntentFilter(XmlPullParser parser) {
		// Every intent parsed here gets these two flags. On Android, setType clears previously set
		// data, so when both "uri" and "type" are given only the type remains. The class is set
		// only when both package and class are present.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		String action = parser.getAttributeValue(null, "action");
		if (action != null) {
			intent.setAction(action);
		}
		String data = parser.getAttributeValue(null, "uri");
		if (data != null) {
			intent.setData(Uri.parse(data));
		}
		String type = parser.getAttributeValue(null, "type");
		if (type != null) {
			intent.setType(type);
		}
		String category = parser.getAttributeValue(null, "category");
		if (category != null) {
			intent.addCategory(category);
		}
		String packageName = parser.getAttributeValue(null, "package");
		String className = parser.getAttributeValue(null, "class");
		if (packageName != null && className != null) {
			intent.setClassName(packageName, className);
		}
	}

	public float getDragX() {
		// With a path, the drag offset is the track position relative to the base x; for example,
		// a track x of 150 with x 100 gives 50.
		if (path != null) {
			return path.getPositionX()
					- xValue.getValue();
		}
		return dragX;
	}

	/**
	 * parentGroup has to be set before parsing for the nodes to attach to it. If the list never
	 * reaches its end tag, it is dropped.
	 */
	public final void parseNormalState(XmlPullParser parser) {
		normalState = new ElementList(host);
		normalState.setParentGroup(parentGroup);
		if (!normalState.parseChildren(parser, "NormalState")) {
			normalState = null;
		}
	}

	public float getDragY() {
		if (path != null) {
			return path.getPositionY()
					- yValue.getValue();
		}
		return dragY;
	}

	public final void parsePath(XmlPullParser parser) {
		path = new BounceTrack(host);
		if (!path.parseTrack(parser, "Path")) {
			path = null;
		}
	}

	public int getState() {
		return state;
	}

	/**
	 * Intent is read from attributes only, so its handler leaves the parser on the start tag, and
	 * the Intent's children and end tag pass through parseElement's loop unhandled.
	 */
	public final void registerParsers() {
		parsers = new HashMap<>();
		parsers.put("NormalState", new Mapper<XmlPullParser, Void>() {

			@Override
			public Void apply(XmlPullParser parser) {
				parseNormalState(parser);
				return null;
			}
		});
		parsers.put("PressedState", new Mapper<XmlPullParser, Void>() {

			@Override
			public Void apply(XmlPullParser parser) {
				parsePressedState(parser);
				return null;
			}
		});
		parsers.put("ReachedState", new Mapper<XmlPullParser, Void>() {

			@Override
			public Void apply(XmlPullParser parser) {
				parseReachedState(parser);
				return null;
			}
		});
		parsers.put("Path", new Mapper<XmlPullParser, Void>() {

			@Override
			public Void apply(XmlPullParser parser) {
				parsePath(parser);
				return null;
			}
		});
		parsers.put("Trigger", new Mapper<XmlPullParser, Void>() {

			@Override
			public Void apply(XmlPullParser parser) {
				parseTrigger(parser);
				return null;
			}
		});
		parsers.put("Intent", new Mapper<XmlPullParser, Void>() {

			@Override
			public Void apply(XmlPullParser parser) {
				parseIntent(parser);
				return null;
			}
		});
	}

	public final void parsePressedState(XmlPullParser parser) {
		pressedState = new ElementList(host);
		pressedState.setParentGroup(parentGroup);
		if (!pressedState.parseChildren(parser, "PressedState")) {
			pressedState = null;
		}
	}

	public final void parseReachedState(XmlPullParser parser) {
		reachedState = new ElementList(host);
		reachedState.setParentGroup(parentGroup);
		if (!reachedState.parseChildren(parser, "ReachedState")) {
			reachedState = null;
		}
	}

	public final void parseTrigger(XmlPullParser parser) {
		trigger = new Trigger(host);
		if (!trigger.parseTrigger(parser, "Trigger")) {
			trigger = null;
		}
	}

	/**
	 * All three lists are shifted by the same drag offset, whether or not they are active.
	 */
	public void updatePositions() {
		if (normalState != null) {
			normalState.layoutChildren(getDragX(), getDragY());
		}
		if (pressedState != null) {
			pressedState.layoutChildren(getDragX(), getDragY());
		}
		if (reachedState != null) {
			reachedState.layoutChildren(getDragX(), getDragY());
		}
	}

	public void performClick() {
		// The activity is started from a post to the main looper, and any exception it throws is
		// printed. The trigger fires right away on the calling thread.
		if(intent != null){
		new Handler(Looper.getMainLooper()).post(new Runnable(){

			@Override
			public void run() {
				try {
					host.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}}});
		}
		if (trigger != null) {
			trigger.fire();
		}
	}

	/**
	 * Disposes every list's nodes and marks all three lists inactive.
	 */
	public final void resetStates() {
		if (normalState != null) {
			normalState.resetChildren(true);
		}
		if (pressedState != null) {
			pressedState.resetChildren(true);
		}
		if (reachedState != null) {
			reachedState.resetChildren(true);
		}
	}

	public final void showNormal() {
		// The normal list is activated only if it is inactive, but the other two lists are reset
		// and the sound plays on every call.
		if (normalState != null && !normalState.isActive()) {
			normalState.activate();
		}
		if (pressedState != null) {
			pressedState.resetChildren(true);
		}
		if (reachedState != null) {
			reachedState.resetChildren(true);
		}
		if (normalSound != null) {
			host.playSound(normalSound, 1f, false, false);
		}
	}

	public final void showPressed() {
		// The other lists are reset only when the pressed list is newly activated. Without a
		// pressed list, whatever was showing stays and only the sound plays.
		if (pressedState != null && !pressedState.isActive()) {
			pressedState.activate();
			if (normalState != null) {
				normalState.resetChildren(true);
			}
			if (reachedState != null) {
				reachedState.resetChildren(true);
			}
		}
		if (pressedSound != null) {
			host.playSound(pressedSound, 1f, false, false);
		}
	}

	public final void showReached() {
		if (reachedState != null && !reachedState.isActive()) {
			reachedState.activate();
			if (normalState != null) {
				normalState.resetChildren(true);
			}
			if (pressedState != null) {
				// When coming from PRESSED, the pressed nodes are hidden rather than disposed;
				// from any other state they are disposed.
				pressedState.resetChildren(state == PRESSED ? false : true);
			}
		}
		if (reachedSound != null) {
			host.playSound(reachedSound, 1f, false, false);
		}
	}

	
}
