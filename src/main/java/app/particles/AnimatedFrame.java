/*
 * Builds an Android FrameLayout scene element whose position, size, pivot, rotation, alpha,
 * visibility and dragging are driven by DynamicValue expressions read from XML attributes.
 * parseAttributes creates those values, most with this frame as listener. Each change arrives in
 * onValueChanged, which looks up a setter in propertySetters by attribute name; many setters
 * publish "<name>.actual_*" variables back to the AnimationHost. parseUntilEnd turns child tags
 * into Animation objects through animationFactories, and those animations start or reset as the
 * frame becomes visible or hidden. The overridden transform setters add extra offsets and the
 * parent VectorGroup's values, and visibility changes run on the host's UI thread.
 */
package app.particles;

import app.settings.AnimationHost;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

import animation2.AlphaAnimation;
import animation2.Animation;
import animation2.PositionAnimation;
import animation2.RotationAnimation;
import animation2.SizeAnimation;
import animation2.SourcesAnimation;
import app.scene.Interactive;
import app.scene.Mapper;
import app.scene.NamedElement;
import app.scene.SceneNode;
import expression.DynamicValue;

public class AnimatedFrame extends FrameLayout implements DynamicValue.AttributeListener, SceneNode, NamedElement
{
    /**
     * Base translation expressions. They report to this frame as "x" and "y", and the overridden
     * setTranslationX/Y add the alignment, layout, drag and group offsets to them.
     */
    public DynamicValue xValue;
    public DynamicValue yValue;
    public DynamicValue visibilityValue;
    public DynamicValue rotationYValue;
    public DynamicValue widthValue;
    public DynamicValue heightValue;
    /**
     * Rotation expressions are added to the matching extraRotation fields before they reach the
     * overridden setRotation setters, which also add the parent group's rotation.
     */
    public DynamicValue rotation,
    rotationXValue,
    pivotXValue,
    pivotYValue,
    alphaValue;
	
    public AnimationHost engineUtil;
    public ArrayList<Animation> animations;
    public Rect bounds;
    public int category;
    /**
     * The last visibility value: 1 or 0 from setVisibilityState, or whatever the visibility
     * expression gives. setVisibility multiplies it by category, activeFactor and the parent's
     * effective alpha.
     */
    public float visibilityFactor;
    public float activeFactor;
    /**
     * Alpha in the range 0..1, taken from the clamped 0..255 alpha expression and multiplied by
     * extraAlpha / 255 when applied.
     */
    public float alphaFactor;
    /**
     * Set by the first onMeasure, so measureAndLayout does nothing until the view system has
     * measured the frame once.
     */
    public boolean measured;
    public String name;
    public String alignH;
    public String alignV;
    /**
     * dragOriginX/Y hold moveX/moveY at touch down and touchDownX/Y hold the finger position, so a
     * drag moves the frame by the finger's delta from that point.
     */
    public float dragOriginX;
    public float touchDownX;
    /**
     * offsetX/offsetY are the alignment offsets that setTranslationX/Y subtract, recomputed
     * whenever width or height changes.
     */
    public float offsetX;
    public float moveMinY;
    public float offsetY;
    public float applyTranslationY;
    public float extraRotation,
    extraAlpha,
    extraRotationX,
    extraRotationY;
    /**
     * animationFactories is keyed by XML tag name and propertySetters by the attribute name that
     * DynamicValue passes to onValueChanged.
     */
    public HashMap<String, Mapper<String, Animation>> animationFactories;
    public HashMap<String, Mapper<Float, Void>> propertySetters;
    public VectorGroup parentGroup;
    /**
     * layoutX/Y come from translate() and moveX/Y from setOffset(); both are added to every
     * translation that is applied.
     */
    public float layoutX;

    public float layoutY;
    public float moveY;
    public float moveX;
	/**
	 * The moveMin/moveMax bounds clamp the drag offset only when a moveRect attribute was given.
	 */
	public boolean hasMoveRect;
	public float moveMinX;
	public float moveMaxX;
	public float moveMaxY;
	public Interactive moveListener;
	public float touchDownY;
	public float dragOriginY;
    
	/**
	 * extraAlpha starts at 255 and activeFactor at 1, so neither changes the result until a caller
	 * sets it. Both maps are filled before any parsing, so onValueChanged can look setters up.
	 * setWillNotDraw(false) lets this ViewGroup draw its own content.
	 */
	public AnimatedFrame(AnimationHost engine)
	{
		super(engine.context);
		
		this.engineUtil = engine;
		this.animations = new ArrayList<>();
		this.bounds = new Rect();
		this.extraAlpha = 255f;
		this.activeFactor = 1f;
		
		registerPropertySetters();
		
		registerAnimationFactories();
		
		setWillNotDraw(false);
		
	}

	/**
	 * Each key matches the attribute name given to a DynamicValue in parseAttributes or parseMove;
	 * a name with no entry is ignored by onValueChanged.
	 */
	private void registerPropertySetters()
	{
		propertySetters = new HashMap<String, Mapper<Float, Void>>();
		
		propertySetters.put("x", new Mapper<Float, Void>()
		{
			@Override
			public Void apply(Float value)
			{
				applyTranslationXValue(value);
				return null;
			}
		});
		
		propertySetters.put("y", new Mapper<Float, Void>()
		{
			@Override
			public Void apply(Float value)
			{
				applyTranslationYValue(value);
				return null;
			}
		});
		
		propertySetters.put("width", new Mapper<Float, Void>()
		{
			@Override
			public Void apply(Float value)
			{
				applyWidthChange(value);
				return null;
			}
		});
		
		propertySetters.put("height", new Mapper<Float, Void>()
		{
			@Override
			public Void apply(Float value)
			{
				applyHeightChange(value);
				return null;
			}
		});
		
		propertySetters.put("pivotX", new Mapper<Float, Void>()
		{
			@Override
			public Void apply(Float value)
			{
				setPivotX(value);
				return null;
			}
		});
		
		propertySetters.put("pivotY", new Mapper<Float, Void>()
		{
			@Override
			public Void apply(Float value)
			{
				setPivotY(value);
				return null;
			}
		});
		
		propertySetters.put("rotation", new Mapper<Float, Void>()
		{
			@Override
			public Void apply(Float value)
			{
				setRotation(value + extraRotation);
				return null;
			}
		});
		
		propertySetters.put("rotationX", new Mapper<Float, Void>()
		{
			@Override
			public Void apply(Float value)
			{
				setRotationX(value + extraRotationX);
				return null;
			}
		});
		
		propertySetters.put("rotationY", new Mapper<Float, Void>()
		{
			@Override
			public Void apply(Float value)
			{
				setRotationY(value + extraRotationY);
				return null;
			}
		});
		
		propertySetters.put("alpha", new Mapper<Float, Void>()
		{
			@Override
			public Void apply(Float value)
			{
				applyAlphaFactor(value);
				return null;
			}
		});
		
		propertySetters.put("visibility", new Mapper<Float, Void>()
		{
			@Override
			public Void apply(Float value)
			{
				applyVisibilityValue(value);
				return null;
			}
		});
		
		propertySetters.put("enableMove", new Mapper<Float, Void>()
		{
			@Override
			public Void apply(Float value)
			{
				applyEnableMove(value);
				
				return null;
			}
		});
	}

	/**
	 * Clamps the value to 0..255 before scaling it to 0..1. For example, 300 becomes 255 and gives
	 * alphaFactor 1, while 127.5 gives 0.5; with extraAlpha 255 the overridden setAlpha then
	 * receives 0.5.
	 */
	private void applyAlphaFactor(float value)
	{
		if (value < 0)
		{
			value = 0f;
		}
		else if (value > 0xFF)
		{
			value = 255f;
		}


		this.alphaFactor = value / 255f;

		setAlpha(alphaFactor * extraAlpha / 255f);
	}

	/**
	 * Zero removes the drag listener and resets the drag offset to (0,0). Any other value re-adds
	 * the listener, but only when parseMove created one and it is not already registered, so it is
	 * never added twice.
	 */
	private void applyEnableMove(float value)
	{
		if (value == 0f)
		{
			engineUtil.interactives.remove(moveListener);
			
			setOffset(0f, 0f);
		}
		else
		{
			if (moveListener != null && !engineUtil.interactives.contains(moveListener))
			{
				engineUtil.interactives.add(moveListener);
			}
		}
	}

	/**
	 * alignV "center" gives half the height, "top" gives 0, and any other string gives the full
	 * height. For example, height 80 centred gives offsetY 40. The translation is then reapplied
	 * from yValue so the new offset takes effect at once.
	 */
	private void applyHeightChange(float value)
	{
		if (alignV != null)
		{

			offsetY = new Mapper<Float, Float>()
			{
				@Override
				public Float apply(Float value)
				{
					return alignV.equals("center") ? value / 2 : alignV.equals("top") ? 0 : value;
				}
			}.apply(value);

			setTranslationY(yValue.getValue());


			// The pivot follows the alignment offset only when pivotY has no expression of its
			// own, so an authored pivot is not overwritten.
			if (pivotYValue != null && pivotYValue.expression == null)
			{

				pivotYValue.setValue(offsetY);
			}
		}

		if (name != null)
		{
			if (this instanceof BrushView || this instanceof ImageDigitView)
			{
				// Published sizes are divided by scale so they are stored in unscaled units.
				engineUtil.setVariable(name + ".bmp_height", "" + (value / engineUtil.scale));
			}
			// Every named frame publishes its height in unscaled units. For example, height 120 at
			// scale 2 sets "<name>.actual_h" to "60.0".
			engineUtil.setVariable(name + ".actual_h", "" + (value / engineUtil.scale));
		}

		// Bounds and relayout need both sizes, so nothing is laid out while either DynamicValue is
		// still missing.
		if (widthValue != null && heightValue != null)
		{
			bounds.set(0, 0, (int) widthValue.getValue(), (int) heightValue.getValue());

			measureAndLayout();

			invalidate();
		}
	}

	/**
	 * Creates the drag listener and, if a moveRect attribute is present, reads its bounds.
	 */
	private void parseMove(XmlPullParser parser)
	{
		// The enableMove expression is evaluated at parse time. A frame that has the attribute gets
		// its listener even while the value is zero, so a later nonzero value can register it.
		boolean enableMove = new DynamicValue(engineUtil, "enableMove", parser.getAttributeValue(null, "enableMove"), 0f, AnimatedFrame.this, false).getValue() != 0;
		
		if (parser.getAttributeValue(null, "enableMove") != null)
		{
			String moveRect = parser.getAttributeValue(null, "moveRect");
			
			if (moveRect != null)
			{
				hasMoveRect = true;
				
				// moveRect is read as minX,minY,maxX,maxY. Fewer than four parts throw
				// ArrayIndexOutOfBoundsException, and a part that is not a number throws
				// NumberFormatException.
				String[] pts = moveRect.split(",");

				moveMinX = Float.parseFloat(pts[0]);
				moveMinY = Float.parseFloat(pts[1]);
				moveMaxX = Float.parseFloat(pts[2]);
				moveMaxY = Float.parseFloat(pts[3]);
				
			}
			
			moveListener = new Interactive()
			{

				@Override
				public boolean containsPoint(float x, float y)
				{
					// The hit test treats the current translation as the top-left corner and uses
					// strict comparisons, so points exactly on an edge do not count.
					return x > getTranslationX() && x < getTranslationX() + widthValue.getValue() && y > getTranslationY() && y < getTranslationY() + heightValue.getValue();
				}

				@Override
				public void onTouchUp(float dx, float dy)
				{
				}

				@Override
				public void onTouchDown(float cx, float cy)
				{
					dragOriginX = moveX;
					dragOriginY = moveY;
					
					touchDownX = cx;
					touchDownY = cy;
				}

				@Override
				public void onTouchCancel(float dx, float dy)
				{
				}

				@Override
				public void setPosition(float cx, float cy)
				{
					// The new offset is the offset at touch down plus the finger's movement. For
					// example, origin 10, touch down at 100 and a finger now at 130 give 40; with
					// moveRect maxX 30 it is clamped to 30.
					float targetTranslationX = dragOriginX + cx - touchDownX;
					float targetTranslationY = dragOriginY + cy - touchDownY;
					
					if (hasMoveRect)
					{
						if (targetTranslationX < moveMinX)
						{
							targetTranslationX = moveMinX;
						}
						
						if (targetTranslationX > moveMaxX)
						{
							targetTranslationX = moveMaxX;
						}
						
						if (targetTranslationY < moveMinY)
						{
							targetTranslationY = moveMinY;
						}

						if (targetTranslationY > moveMaxY)
						{
							targetTranslationY = moveMaxY;
						}
						
					}
					
					// setOffset() stores the offset in moveX/moveY and reapplies the
					// translation.
					setOffset(targetTranslationX, targetTranslationY);
					
				}

				@Override
				public boolean isHidden()
				{
					return false;
				}

				@Override
				public void onClick()
				{

				}

				@Override
				public void onDoubleTap()
				{

				}
			};

			// The listener is registered here only when the parse-time value was nonzero;
			// otherwise applyEnableMove adds it later.
			if (enableMove)
			{
				engineUtil.interactives.add(moveListener);
			}
		}
	}

	/**
	 * Mirrors applyHeightChange for the horizontal axis: align "center" gives half the width,
	 * "left" gives 0, and any other string gives the full width.
	 */
	private void applyWidthChange(float value)
	{
		if (alignH != null)
		{
			offsetX = new Mapper<Float, Float>()
			{
				@Override
				public Float apply(Float value)
				{
					return alignH.equals("center") ? (value / 2) : alignH.equals("left") ? 0 : value;
				}
			}.apply(value);

			setTranslationX(xValue.getValue());

			if (pivotXValue != null && pivotXValue.expression == null)
			{
				pivotXValue.setValue(offsetX);
			}
		}

		if (name != null)
		{
			if (this instanceof BrushView || this instanceof ImageDigitView)
			{
				engineUtil.setVariable(name + ".bmp_width", "" + (value / engineUtil.scale));
			}
			engineUtil.setVariable(name + ".actual_w", "" + (value / engineUtil.scale));
		}

		if (widthValue != null && heightValue != null)
		{
			bounds.set(0, 0, (int) widthValue.getValue(), (int) heightValue.getValue());

			measureAndLayout();

			invalidate();
		}
	}

	/**
	 * Publishes the final translation, with all offsets included, divided by scale, rather than
	 * the raw expression value.
	 */
	private void applyTranslationXValue(float value)
	{
		setTranslationX(value);

		if (name != null)
		{
			engineUtil.setVariable(name + ".actual_x", "" + (getTranslationX() / engineUtil.scale));
		}
	}

	private void applyTranslationYValue(float value)
	{
		setTranslationY(value);

		if (name != null)
		{
			engineUtil.setVariable(name + ".actual_y", "" + (getTranslationY() / engineUtil.scale));
		}
	}

	/**
	 * A clipped parent makes the measure code size this frame to the parent group instead of to
	 * its own width and height.
	 */
	private boolean isParentClipped()
	{
		return parentGroup != null && parentGroup.isClipped();
	}

	/**
	 * The String argument of each factory is ignored. SourcesAnimation casts this frame to
	 * BrushView, so that tag works only on BrushView frames.
	 */
	private void registerAnimationFactories()
	{
		animationFactories = new HashMap<String, Mapper<String, Animation>>();
		
		animationFactories.put("PositionAnimation", new Mapper<String, Animation>()
		{
			@Override
			public Animation apply(String value)
			{
				return new PositionAnimation(AnimatedFrame.this);
			}
		});
		
		animationFactories.put("AlphaAnimation", new Mapper<String, Animation>()
		{
			@Override
			public Animation apply(String value)
			{
				return new AlphaAnimation(AnimatedFrame.this);
			}
		});
		
		animationFactories.put("SizeAnimation", new Mapper<String, Animation>()
		{
			@Override
			public Animation apply(String value)
			{
				return new SizeAnimation(AnimatedFrame.this);
			}
		});
		
		animationFactories.put("RotationAnimation", new Mapper<String, Animation>()
		{
			@Override
			public Animation apply(String value)
			{
				return new RotationAnimation(AnimatedFrame.this);
			}
		});
		
		animationFactories.put("SourcesAnimation", new Mapper<String, Animation>()
		{
			@Override
			public Animation apply(String value)
			{
				return new SourcesAnimation((BrushView)AnimatedFrame.this);
			}
		});
	}

	/**
	 * Returns null for tags with no factory. An animation whose parseKeyFrames returns false is
	 * still returned but is not registered. The list is changed under the same lock that show,
	 * hide and dispose hold while iterating it.
	 */
	public final Animation parseAnimation(XmlPullParser parser)
	{
		String animName = parser.getName(); 

		Animation out = animName != null && animationFactories.get(animName) != null ?

			animationFactories.get(animName).apply(animName) : null;


		if (out != null && out.parseKeyFrames(parser))
		{
			synchronized (this)
			{
				engineUtil.addAnimation(out);
				animations.add(out);
			}
			
		}
		
		return out;
	}

	/**
	 * Routes a changed DynamicValue to its setter by attribute name; a null or unknown name does
	 * nothing.
	 */
	@Override
	public void onValueChanged(String atr, float value)
	{
		if (atr == null)
		{
			return;
		}
		
		final Mapper<Float, Void> mapper = propertySetters.get(atr);
		if (mapper != null)
		{
			mapper.apply(value);
		}
	}
	
	/**
	 * Lets onParentPropertyChanged match alpha and visibility by the DynamicValue's own name,
	 * falling back to the plain attribute name.
	 */
	public String nameOrDefault(DynamicValue value, String defValue)
	{
		return value != null ? value.name: defValue;
	}

	/**
	 * Converts target sizes into scale factors. For example, width 100 and dx 150 give scaleX 1.5.
	 * Any exception, such as one from a missing width value, is swallowed, and the scale stays
	 * unchanged.
	 */
	@Override
	public void scale(float dx, float dy)
	{
		try
		{
			setScaleX(dx / widthValue.getValue());
			
			setScaleY(dy / heightValue.getValue());
		}
		catch(Exception e)
		{
			
		}
		
	}

	/**
	 * Stores the layout offset and reapplies both translations through the overridden setters,
	 * which add it.
	 */
	@Override
	public void translate(float x, float y)
	{
		this.layoutX = x;
		this.layoutY = y;
		
		setTranslationX(xValue.getValue());
		setTranslationY(yValue.getValue());
	}

	/**
	 * Stores the drag offset; the same reapply path makes it visible at once.
	 */
	@Override
	public void setOffset(float x, float y)
	{
		this.moveX = x;
		this.moveY = y;
		
		setTranslationX(xValue.getValue());
		setTranslationY(yValue.getValue());
	}
	
	/**
	 * Stops every registered animation under the lock that guards the list.
	 */
	@Override
	public void dispose()
	{
		synchronized(this)
		{
			for(Animation a : animations)
			{
				a.stop();
				
			}
		}
		
	}

	/**
	 * "play" starts the animations and "stop" resets them; other titles are ignored.
	 */
	@Override
	public void setAnimationState(String title)
	{
		if(title.equals("play"))
		{
			show();
		}
		else if(title.equals("stop"))
		{
			hide();
		}
		
	}

	/**
	 * Re-runs the matching setter with this frame's current value, so the overridden setter picks
	 * up the parent's new value.
	 */
	@Override
	public void onParentPropertyChanged(String source2)
	{
		if(source2.equals("x"))
		{
			setTranslationX(xValue.getValue());
		}
		else if(source2.equals("y"))
		{
			setTranslationY(yValue.getValue());
		}
		else if(source2.equals(nameOrDefault(alphaValue, "alpha")))
		{
			setAlpha(alphaFactor*extraAlpha / 255f);
		}
		else if(source2.equals("rotation"))
		{
			setRotation(rotation.getValue()+extraRotation);
		}
		else if(source2.equals(("rotationX")))
		{
			setRotationX(rotationXValue.getValue()+extraRotationX);
		}
		else if(source2.equals("rotationY"))
		{
			setRotationY(rotationYValue.getValue()+extraRotationY);
		}
		else if(source2.equals(nameOrDefault(visibilityValue, "visibility")))
		{
			setVisibility(visibilityFactor);
		}
	}

	@Override
	public void show()
	{
		synchronized(this)
		{
			for(Animation a : animations)
			{
				a.start();
				
			}
		}
		
	}

	/**
	 * "toggle" turns any factor other than exactly 1 into 1, and 1 into 0. An unrecognised string
	 * keeps the factor but still reapplies visibility.
	 */
	@Override
	public void setVisibilityState(String description)
	{
		if(description.equals("true"))
		{
			visibilityFactor = 1f;
		}
		else if(description.equals("false"))
		{
			visibilityFactor = 0f;
		}
		else if(description.equals("toggle"))
		{
			if(visibilityFactor != 1f)
			{
				visibilityFactor = 1f;
			}
			else
			{
				visibilityFactor = 0f;
			}
		}
		
		setVisibility(visibilityFactor);
	}

	@Override
	public void hide()
	{
		synchronized(this)
		{
			for(Animation a : animations)
			{
				a.reset();
			}
		}
		
	}
	
	public void setSource(String source)
	{
	}
	@Override
	public void setClickableState(String type)
	{
	}
	@Override
	public AnimationHost getEngineUtil()
	{
		return engineUtil;
	}

	/**
	 * These getters return 0 when the value was never parsed, instead of failing.
	 */
	public float getHeightValue()
	{
		return heightValue != null ?  heightValue.getValue(): 0;
	}

	@Override
	public String getName()
	{
		return name;
	}

	public VectorGroup getParentGroup()
	{
		return parentGroup;
	}

	public float getWidthValue()
	{
		return widthValue != null ?  widthValue.getValue(): 0;
	}
	
	public float getXValue()
	{
		return xValue != null ?  xValue.getValue(): 0;
	}

	public float getYValue()
	{
		return yValue != null ?  yValue.getValue(): 0;
	}
	
	public void setSize(int width, int height)
	{
		widthValue.setValue(width);
		
		heightValue.setValue(height);
	}

	/**
	 * Uses exact specs from the frame's own size, or from the parent group's size when masked or
	 * clipped. forceLayout ensures measure runs again, and layout is placed at 0,0 because the
	 * position comes only from translation.
	 */
	public void measureAndLayout()
	{
		if(measured)
		{
			int widthSpec = !isMasked() && !isParentClipped() ? MeasureSpec.makeMeasureSpec((int) widthValue.getValue(), MeasureSpec.EXACTLY): MeasureSpec.makeMeasureSpec((int) parentGroup.getWidth(), MeasureSpec.EXACTLY);

			int heightSpec = !isMasked() && !isParentClipped() ? MeasureSpec.makeMeasureSpec((int) heightValue.getValue(), MeasureSpec.EXACTLY): MeasureSpec.makeMeasureSpec((int) parentGroup.getHeight(), MeasureSpec.EXACTLY);

			forceLayout();

			measure(widthSpec, heightSpec);

			layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
		}
	}

	/**
	 * Ignores the specs passed in and measures with this frame's own size or its parent's,
	 * matching measureAndLayout.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthSpec = !isMasked() && !isParentClipped() ? MeasureSpec.makeMeasureSpec((int) widthValue.getValue(), MeasureSpec.EXACTLY): MeasureSpec.makeMeasureSpec((int) parentGroup.getWidth(), MeasureSpec.EXACTLY);

		int heightSpec = !isMasked() && !isParentClipped() ? MeasureSpec.makeMeasureSpec((int) heightValue.getValue(), MeasureSpec.EXACTLY): MeasureSpec.makeMeasureSpec((int) parentGroup.getHeight(), MeasureSpec.EXACTLY);

		super.onMeasure(widthSpec, heightSpec);

		measured = true;
	}
	
	/**
	 * Always false in this class, so only a clipped parent group switches measuring to the group's
	 * size.
	 */
	public boolean isMasked()
	{
		return false;
	}	
	
	/**
	 * Declines every touch event; dragging goes through the Interactive listener registered with
	 * the host instead.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return false;
	}

	/**
	 * The name is read first because the setters publish variables under it. parseMove runs last;
	 * its listener reads widthValue and heightValue when touched.
	 */
	public boolean parseAttributes(XmlPullParser parser)
	{

		this.name = parser.getAttributeValue(null, "name");
		
		xValue = new DynamicValue(engineUtil, "x", parser.getAttributeValue(null, "x"), 0f, this, true);

		yValue = new DynamicValue(engineUtil, "y", parser.getAttributeValue(null, "y"), 0f, this, true);

		alignH = parser.getAttributeValue(null, "align");
		alignV = parser.getAttributeValue(null, "alignV");

		// The short attribute names w and h take precedence over width and height; the same
		// fallback pattern applies to pivot and rotation.
		String text = parser.getAttributeValue(null, "w");

		text = text != null ? text: parser.getAttributeValue(null, "width");

		widthValue = new DynamicValue(engineUtil, "width", text, 0f, null, true);

		widthValue.addListener(this);

		text = parser.getAttributeValue(null,"h");

		text = text != null ? text: parser.getAttributeValue(null, "height");

		heightValue = new DynamicValue(engineUtil, "height", text, 0f, null, true);

		heightValue.addListener(this);

		text = parser.getAttributeValue(null, "pivotX");

		text = text != null ? text: parser.getAttributeValue(null, "centerX");

		pivotXValue = new DynamicValue(engineUtil, "pivotX", text, 0f, this, true);

		text = parser.getAttributeValue(null, "pivotY");

		text = text != null ? text: parser.getAttributeValue(null, "centerY");

		pivotYValue = new DynamicValue(engineUtil, "pivotY", text, 0f, this, true);

		text = parser.getAttributeValue(null, "rotation");

		text = text != null ? text: parser.getAttributeValue(null, "angle");

		rotation = new DynamicValue(engineUtil, "rotation", text, 0f, this, false);

		text = parser.getAttributeValue(null,"rotationX");

		text = text != null ? text: parser.getAttributeValue(null, "angleX");

		rotationXValue = new DynamicValue(engineUtil, "rotationX", text, 0f, this, false);

		text = parser.getAttributeValue(null, "rotationY");

		text = text != null ? text: parser.getAttributeValue(null, "angleY");

		rotationYValue = new DynamicValue(engineUtil, "rotationY", text, 0f, this, false);

		// The default 255 is fully opaque on the 0..255 scale that applyAlphaFactor expects.
		alphaValue = new DynamicValue(engineUtil, "alpha", parser.getAttributeValue(null, "alpha"), 255f, this, false);

		text = parser.getAttributeValue(null, "category");

		// The category's value is not used; any frame counts in the visibility product as 1.
		category = 1;

		// "active" is evaluated once with no listener, so later changes come only through
		// setActive.
		activeFactor = new DynamicValue(engineUtil, "active", parser.getAttributeValue(null, "active"), 1f, null, false).getValue();

		visibilityValue = new DynamicValue(engineUtil, "visibility", parser.getAttributeValue(null, "visibility"), 1f, this, false);
		
		parseMove(parser);
		
		return true;
	}

	/**
	 * Reads events until the end tag with the given name or a Mask or Paint start tag, then starts
	 * the animations if the frame is visible and returns true. Any other tag without a factory is
	 * skipped. The end of the document, or any Throwable, which is printed, returns false.
	 */
	public boolean parseUntilEnd(XmlPullParser parser, String name)
	{
		try
		{
			int eventType;

			while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
					case XmlPullParser.START_TAG:

						if (parseAnimation(parser) == null)
						{
							if (parser.getName().equals("Mask")) 
							{

								if (getVisibility() == VISIBLE) show();
								return true; 

							}
							else if (parser.getName().equals("Paint"))
							{
								return true; 
							}

						}

						break;

					case XmlPullParser.END_TAG:

						if (parser.getName().equals(name))
						{
							if (getVisibility() == VISIBLE) show();
							return true;
						}

						break;
				}
			}

		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Stores the factor and reapplies visibility so the new product takes effect.
	 */
	@Override
	public void setActive(float active)
	{
		this.activeFactor = active;
		
		setVisibility(visibilityFactor);
	}
	
	/**
	 * Hides the frame when any factor in the product is zero. For example, value 1, category 1 and
	 * activeFactor 1 with a parent effective alpha of 0 still hide it. Off the UI thread, the
	 * posted runnable captures the value but reads activeFactor and the parent's state when it
	 * runs.
	 */
	@Override
	public void setVisibility(final float value)
	{
		final Thread currentThread = Thread.currentThread();

		// view state may only be changed on the engine's main thread; otherwise the update is posted there
		if (currentThread == engineUtil.uiThread)
		{
			float effectiveAlpha = value * category * this.activeFactor * (parentGroup != null ? parentGroup.getEffectiveAlpha(): 1f);

			if (effectiveAlpha == 0)
			{
				super.setVisibility(INVISIBLE);
				hide();

				if (name == null)
				{
					return;
				}
				engineUtil.setVariable(name + ".visibility", "0");
			}
			else
			{
				super.setVisibility(VISIBLE);

				show();

				if (name == null)
				{
					return;
				}
				engineUtil.setVariable(name + ".visibility", "1");
			}
		}
		else
			engineUtil.mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        float effectiveAlpha = value * category * activeFactor * (parentGroup != null ?parentGroup.getEffectiveAlpha(): 1f);
                        if (effectiveAlpha == 0)
                        {
                            AnimatedFrame.super.setVisibility(INVISIBLE);
                            hide();
                            if (name == null)
                            {
                                return;
                            }
                            engineUtil.setVariable(name + ".visibility", "0");
                        }
                        else
                        {
                            AnimatedFrame.super.setVisibility(VISIBLE);
                            show();
                            if (name == null)
                            {
                                return;
                            }
                            engineUtil.setVariable(name + ".visibility", "1");
                        }
                    }
                });
	}

	/**
	 * Records the expression value before applying it so toggling and parent updates use it.
	 */
	private void applyVisibilityValue(float value)
	{

		visibilityFactor = value;

		setVisibility(value);
	}

	/**
	 * Combines the new extra alpha with alphaFactor. For example, alphaFactor 1 with extraAlpha
	 * 127.5 passes 0.5 to setAlpha.
	 */
	@Override
	public void setExtraAlpha(float extraAlpha)
	{
		this.extraAlpha = extraAlpha;
		
		setAlpha(alphaFactor*extraAlpha / 255f);
	}

	@Override
	public void setExtraRotation(float extraRotation)
	{
		this.extraRotation = extraRotation;
		
		setRotation(rotation.getValue() + extraRotation);
	}

	@Override
	public void setExtraRotationX(float extraRotation)
	{
		this.extraRotationX = extraRotation;
		
		setRotationX(rotationXValue.getValue() + extraRotation);
	}

	@Override
	public void setExtraRotationY(float extraRotation)
	{
		this.extraRotationY = extraRotation;
		
		setRotationY(rotationYValue.getValue() + extraRotation);
	}

	/**
	 * Scales by the parent's alpha over 255. Without a parent the factor is 255/255 = 1, so the
	 * value passes through unchanged.
	 */
	@Override
	public void setAlpha(float alpha)
	{
		super.setAlpha(alpha * (parentGroup != null ? parentGroup.getAlpha(): 255f) / 255f);
	}

	/**
	 * Adds the parent group's rotation, or 0 without a parent; the X and Y variants below do the
	 * same.
	 */
	@Override
	public void setRotation(float rotation)
	{
		super.setRotation(rotation + (parentGroup != null ? parentGroup.getRotation(): 0f));
	}

	@Override
	public void setRotationX(float x)
	{
		super.setRotationX(x + (parentGroup != null ? parentGroup.getRotationX(): 0f));
	}

	@Override
	public void setRotationY(float y)
	{
		super.setRotationY(y + (parentGroup != null ? parentGroup.getRotationY(): 0f));
	}

	/**
	 * Registers this frame as the group's property listener; group must not be null.
	 */
	public void setParentGroup(VectorGroup group)
	{
		this.parentGroup = group;
		
		group.addPropertyListener(this);
	}

	// alignment, layout, drag and parent-group offsets are applied on top of the base translation
	@Override
	public void setTranslationX(float translationX)
	{
		// The base value has the alignment offset removed, then the layout, drag and parent-group
		// offsets added. For example, width 100 with align "center" gives offsetX 50, so
		// x=200 becomes 150 before the other offsets.
		super.setTranslationX(translationX - offsetX + layoutX + moveX + (parentGroup != null ? parentGroup.getX(): 0f));
	}

	@Override
	public void setTranslationY(float translationY)
	{
		// This mirrors setTranslationX for the vertical axis. offsetY comes from alignV, layoutY
		// from translate(), the drag offset from setOffset(), and the group offset from the parent
		// group.
		super.setTranslationY(translationY - offsetY + layoutY + moveY + (parentGroup != null ? parentGroup.getY(): 0f));
	}
}
