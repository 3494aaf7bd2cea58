/*
 * Builds one group of a scene from an XmlPullParser and keeps its children in step with it.
 * parseGroup reads the group's attributes into DynamicValue fields, sends each child start tag to
 * a handler chosen by tag name, and binds the group as a listener once its end tag is reached.
 * Position, rotation, alpha and effective visibility are summed or multiplied up the parent chain.
 * Changes reach child nodes through propertyListeners, buttons through layoutTargets and sliders
 * through visibilityTargets. Visibility also starts or resets the group's animations and writes a
 * host variable.
 */
package app.particles;

import app.settings.AnimationHost;

import expression.DynamicValue;

import actions.HotspotWidget;

import animation2.Animation;
import animation2.AlphaAnimation;
import animation2.PositionAnimation;
import animation2.RotationAnimation;

import app.scene.Mapper;
import app.scene.NamedElement;
import app.scene.SceneNode;

import ui.bounce.BounceAnimator;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * The DynamicValue fields stay null until parseGroup runs, so getters such as getX, getAlpha or
 * getEffectiveAlpha need a parsed group; isClipped is the only one that checks for null.
 */
public class VectorGroup implements DynamicValue.AttributeListener, SceneNode, NamedElement {

    /**
     * Shared host that holds the registries children are added to (namedElements, interactives,
     * animations) and the variables written on visibility changes.
     */
    public AnimationHost engineUtil;
    /**
     * Multiplier used in getAlpha; the default of 255 gives a factor of 255 / 255 = 1, so alpha is
     * unchanged until setExtraAlpha sets it.
     */
    public float extraAlpha;
    public String name;
    /**
     * Nodes told the name of each changed property; child groups join through attachTo and videos
     * through parseVideo.
     */
    public ArrayList<SceneNode> propertyListeners;
    public Object tag;
    /**
     * Images of a layered group that have no xfermode; parseImage keeps them here instead of
     * attaching them.
     */
    public ArrayList<BrushView> images;
    /**
     * Sliders whose visibility state follows this group in onValueChanged.
     */
    public ArrayList<BounceAnimator> visibilityTargets;
    /**
     * Widgets whose bounds are recomputed when this group's x or y changes, whether from its own
     * values, its offsets or a parent.
     */
    public ArrayList<HotspotWidget> layoutTargets;
    /**
     * Set by setOffset and added to getX and getY together with layoutX and layoutY.
     */
    public float moveX;
    public float moveY;
    public DynamicValue x;
    public DynamicValue y;
    public DynamicValue width;
    public DynamicValue height;
    public DynamicValue alpha;
    public DynamicValue rotation;
    public DynamicValue visibility;
    /**
     * Treated as on only when it equals exactly 1 (see parseImage); clip is tested the same way in
     * isClipped.
     */
    public DynamicValue layered;
    public DynamicValue clip;
    public VectorGroup parent;
    public float layoutX;
    public float layoutY;
    public float extraRotation;
    public DynamicValue rotationX;
    public DynamicValue rotationY;
    public float extraRotationY;
    public float extraRotationX;
    public ArrayList<Animation> animations;
    /**
     * Read once as a plain number in parseGroup and changed only through setActive; it scales
     * getEffectiveAlpha, so 0 hides the group whatever visibility holds.
     */
    public float active;
    /**
     * Maps a child tag name to its parse method; it is filled in the constructor, so it is ready
     * before parseGroup dispatches.
     */
    public HashMap<String, Mapper<XmlPullParser, Void>> elementHandlers;

    public VectorGroup(AnimationHost engineUtil) {
        this.engineUtil = engineUtil;
        this.propertyListeners = new ArrayList<SceneNode>();
        this.extraAlpha = 255;
        this.animations = new ArrayList<Animation>();
        this.visibilityTargets = new ArrayList<BounceAnimator>();
        this.layoutTargets = new ArrayList<HotspotWidget>();
        this.images = new ArrayList<BrushView>();
        // Must run here because parseGroup looks up handlers in elementHandlers and would fail on
        // a null map.
        initElementReaders();
    }

    /**
     * Gives the element this group's tag and parent and registers it by name; unnamed elements are
     * not registered.
     */
    public final void addElement(BrushView element) {
        element.setTag(tag);
        element.setParentGroup(this);
        if (element.getName() != null) {
            engineUtil.namedElements.put(element.getName(), element);
        }
    }

    @Override
    public void onValueChanged(String name, float value) {
        for (SceneNode elem : propertyListeners) {
            elem.onParentPropertyChanged(name);
        }
        if (name.equals("x") || name.equals("y")) {
            for (HotspotWidget elem : layoutTargets) {
                elem.updateBounds();
            }
        }
        if (name.equals("visibility")) {
            if (getEffectiveAlpha() != 0) {
                show();
                for (BounceAnimator elem : visibilityTargets) {
                    elem.setVisibilityState("true");
                }
            } else {
                dispose();
                for (BounceAnimator elem : visibilityTargets) {
                    elem.setVisibilityState("false");
                }
            }
            // Publishes the effective value as text, e.g. parent 1, visibility 1 and active 0 give
            // the string "0.0" for the variable "<name>.visibility".
            if (this.name != null) {
                engineUtil.setVariable(this.name + ".visibility", "" + getEffectiveAlpha());
            }
        }
    }

    public void addLayoutTarget(HotspotWidget target) {
        layoutTargets.add(target);
    }

    public void addPropertyListener(SceneNode elem) {
        propertyListeners.add(elem);
    }

    /**
     * Setting parent makes the getters add the parent's values; registering as a listener makes
     * the parent forward its changes down to this group.
     */
    public void attachTo(VectorGroup group) {
        this.parent = group;
        group.addPropertyListener(this);
    }

    @Override
    public void scale(float x, float y) {
    }

    /**
     * PositionAnimation's offsets: stores the arguments as position offsets added in getX and
     * getY, then notifies children and widget bounds.
     */
    @Override
    public void translate(float x, float y) {
        this.layoutX = x;
        this.layoutY = y;
        for (SceneNode elem : propertyListeners) {
            elem.onParentPropertyChanged("x");
            elem.onParentPropertyChanged("y");
        }
        // Buttons of this group have moved with it, so their bounds are refreshed after each new
        // offset.
        for (HotspotWidget elem : layoutTargets) {
            elem.updateBounds();
        }
    }

    /**
     * The drag offsets: stores the arguments as the other pair of position offsets added in getX
     * and getY.
     */
    @Override
    public void setOffset(float x, float y) {
        this.moveX = x;
        this.moveY = y;
        for (SceneNode elem : propertyListeners) {
            elem.onParentPropertyChanged("x");
            elem.onParentPropertyChanged("y");
        }
        for (HotspotWidget elem : layoutTargets) {
            elem.updateBounds();
        }
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * The animation is registered with the host and kept in animations so show, hide and dispose
     * can start, stop or reset it; if its key frames fail to parse it is dropped.
     */
    public final void parseAlphaAnimation(XmlPullParser parser) {
        AlphaAnimation anim = new AlphaAnimation(this);
        if (anim.parseKeyFrames(parser)) {
            engineUtil.addAnimation(anim);
            animations.add(anim);
        }
    }

    /**
     * The parser must sit on the group's start tag, since attributes are read before the first
     * next(). Short and long attribute names are both accepted (w or width, h or height, rotation
     * or angle). Missing attributes default to 0, except alpha 255 and visibility and active 1.
     * The method returns false when the document ends first or anything is thrown. In that case
     * the fields may be partly set and bindProperties is not called.
     */
    public boolean parseGroup(XmlPullParser parser, String end) {
        try {
            this.name = parser.getAttributeValue(null, "name");
            x = new DynamicValue(engineUtil, "x", parser.getAttributeValue(null, "x"), 0f, null, true);
            y = new DynamicValue(engineUtil, "y", parser.getAttributeValue(null, "y"), 0f, null, true);
            String width = parser.getAttributeValue(null, "w");
            if (width == null) {
                width = parser.getAttributeValue(null, "width");
            }
            this.width = new DynamicValue(engineUtil, "width", width, 0f, null, true);
            String h = parser.getAttributeValue(null, "h");
            if (h == null) {
                h = parser.getAttributeValue(null, "height");
            }
            this.height = new DynamicValue(engineUtil, "height", h, 0f, null, true);
            alpha = new DynamicValue(engineUtil, "alpha", parser.getAttributeValue(null, "alpha"), 255f, null, false);
            String angle = parser.getAttributeValue(null, "rotation");
            if (angle == null) {
                angle = parser.getAttributeValue(null, "angle");
            }
            rotation = new DynamicValue(engineUtil, "rotation", angle, 0f, null, false);
            rotationX = new DynamicValue(engineUtil, "rotationX", parser.getAttributeValue(null, "rotationX"), 0f, null, false);
            rotationY = new DynamicValue(engineUtil, "rotationY", parser.getAttributeValue(null, "rotationY"), 0f, null, false);
            active = new DynamicValue(engineUtil, "active", parser.getAttributeValue(null, "active"), 1f, null, false).getValue();
            visibility = new DynamicValue(engineUtil, "visibility", parser.getAttributeValue(null, "visibility"), 1f, null, false);
            layered = new DynamicValue(engineUtil, "layered", parser.getAttributeValue(null, "layered"), 0f, null, false);
            clip = new DynamicValue(engineUtil, "clip", parser.getAttributeValue(null, "clip"), 0f, null, false);
            int event;
            // Tags with no handler are skipped, but the loop still walks their content, so known
            // tags nested inside them are added to this group.
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    // A nested Group handler parses up to its own end tag, so the next matching
                    // end tag seen here belongs to this group.
                    Mapper<XmlPullParser, Void> handler = elementHandlers.get(parser.getName());
                    if (handler != null) {
                        handler.apply(parser);
                    }
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals(end)) {
                    // Listeners are bound only after all children exist, so the change handling in
                    // onValueChanged never runs during parsing.
                    bindProperties();
                    return true;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public float getAlpha() {
        // Parent alpha becomes a 0 to 1 factor, e.g. parent alpha 128 gives about 0.502, so a
        // child alpha of 255 yields (int)(128.0 + 0.5) = 128.
        float a = parent != null ? parent.getAlpha() / 255f : 1f;
        // Worked example: parent alpha 255, alpha 200, extraAlpha 255 gives 200 * 1 * 255 / 255 + 0.5
        // = 200.5, truncated to 200; adding 0.5 before the int cast rounds to nearest instead of
        // down.
        return (int) (alpha.getValue() * a * extraAlpha / 255f + 0.5f);
    }

    public final void addImage(BrushView element) {
        images.add(element);
    }

    public final void parseButton(XmlPullParser parser) {
        HotspotWidget element = new HotspotWidget(engineUtil);
        element.setLayoutHost(this);
        if (element.parseWidget(parser, "Button")) {
            engineUtil.interactives.add(element);
            if (element.getName() != null) {
                engineUtil.namedElements.put(element.getName(), element);
            }
        }
    }

    public ArrayList<SceneNode> getPropertyListeners() {
        return propertyListeners;
    }

    public final void parseFrame(XmlPullParser parser) {
        LayerView element = new LayerView(engineUtil);
        if (element.parseAttributes(parser, "Frame")) {
            element.setTag(tag);
            element.setParentGroup(this);
            if (element.getName() != null) {
                engineUtil.namedElements.put(element.getName(), element);
            }
        }
    }

    public final void parseGroupElement(XmlPullParser parser) {
        VectorGroup element = new VectorGroup(engineUtil);
        element.setTag(tag);
        if (element.parseGroup(parser, "Group")) {
            element.attachTo(this);
            if (element.getName() != null) {
                engineUtil.namedElements.put(element.getName(), element);
            }
        }
    }

    /**
     * Relies on layered having been set by parseGroup, which reads the attributes before its loop
     * dispatches here.
     */
    public final void parseImage(XmlPullParser parser) {
        BrushView element = new BrushView(engineUtil);
        if (element.parseImageAttributes(parser, "Image")) {
            // Only plain images of a layered group are kept in the image list; others become child elements
            if (layered.getValue() != 1 || !TextUtils.isEmpty(element.getXfermode())) {
                addElement(element);
            } else {
                addImage(element);
            }
        }
    }

    public boolean isClipped() {
        // Only an exact value of 1 counts, so 0.5 is not clipped.
        return clip != null && clip.getValue() == 1;
    }

    public final void parseImageNumber(XmlPullParser parser) {
        ImageDigitView element = new ImageDigitView(engineUtil);
        if (element.parseXml(parser, "ImageNumber")) {
            element.setTag(tag);
            element.setParentGroup(this);
            if (element.getName() != null) {
                engineUtil.namedElements.put(element.getName(), element);
            }
        }
    }

    public float getHeight() {
        return height.getValue();
    }

    public final void parsePositionAnimation(XmlPullParser parser) {
        PositionAnimation anim = new PositionAnimation(this);
        if (anim.parseKeyFrames(parser)) {
            engineUtil.addAnimation(anim);
            animations.add(anim);
        }
    }

    public ArrayList<BrushView> getImages() {
        return images;
    }

    /**
     * Absolute position: a parent at x 10 and a child with x 5, layoutX 2 and moveX 0 give 10 + 5
     * + 2 + 0 = 17.
     */
    public float getX() {
        float pos = parent != null ? parent.getX() : 0;
        return pos + x.getValue() + layoutX + moveX;
    }

    /**
     * parentGroup is set before parsing; a parsed slider is registered as interactive and named,
     * and added to visibilityTargets so this group's visibility drives it.
     */
    public final void parseSlider(XmlPullParser parser) {
        BounceAnimator element = new BounceAnimator(engineUtil);
        element.parentGroup = this;
        if (element.parse(parser, "Slider")) {
            engineUtil.interactives.add(element);
            if (element.getName() != null) {
                engineUtil.namedElements.put(element.getName(), element);
            }
            visibilityTargets.add(element);
        }
    }

    public final void parseRotationAnimation(XmlPullParser parser) {
        RotationAnimation anim = new RotationAnimation(this);
        if (anim.parseKeyFrames(parser)) {
            engineUtil.addAnimation(anim);
            animations.add(anim);
        }
    }

    /**
     * Rotations add along the chain, e.g. parent 30 and child 15 with no extra rotation give 45;
     * getRotationX and getRotationY work the same way.
     */
    public float getRotation() {
        float a = this.parent != null ? this.parent.getRotation() : 0;
        return a + rotation.getValue() + extraRotation;
    }

    public float getRotationX() {
        float a = this.parent != null ? this.parent.getRotationX() : 0;
        return a + rotationX.getValue() + extraRotationX;
    }

    public float getRotationY() {
        float a = this.parent != null ? this.parent.getRotationY() : 0;
        return a + rotationY.getValue() + extraRotationY;
    }

    public final void parseText(XmlPullParser parser) {
        TextWidget element = new TextWidget(engineUtil);
        if (element.parseAttributes(parser, "Text")) {
            element.setTag(tag);
            element.setParentGroup(this);
            if (element.getName() != null) {
                engineUtil.namedElements.put(element.getName(), element);
            }
        }
    }

    /**
     * A video is laid among the elements where it is declared; the group's values do not move it.
     */
    public final void parseVideo(XmlPullParser parser) {
        MediaContainerView element = new MediaContainerView(engineUtil);
        if (element.parseContent(parser, "Video")) {
            // Registered only as a listener, so the video hears each property name this group
            // forwards without having this group as its parent.
            addPropertyListener(element);
            if (element.getName() != null) {
                engineUtil.namedElements.put(element.getName(), element);
            }
        }
    }

    /**
     * Effective visibility is a product, e.g. parent 1, visibility 0.5 and active 1 give 0.5, and
     * any 0 in the chain gives 0.
     */
    public float getEffectiveAlpha() {
        float vis = parent != null ? parent.getEffectiveAlpha() : 1;
        return vis * visibility.getValue() * active;
    }

    public float getWidth() {
        return width.getValue();
    }

    /**
     * One handler per supported child tag, each calling the parse method with the same name; tags
     * missing from this map are ignored by parseGroup.
     */
    public void initElementReaders() {
        elementHandlers = new HashMap<String, Mapper<XmlPullParser, Void>>();
        elementHandlers.put("Image", new Mapper<XmlPullParser, Void>() {

            @Override
            public Void apply(XmlPullParser parser) {
                parseImage(parser);
                return null;
            }
        });
        elementHandlers.put("Frame", new Mapper<XmlPullParser, Void>() {

            @Override
            public Void apply(XmlPullParser parser) {
                parseFrame(parser);
                return null;
            }
        });
        elementHandlers.put("Text", new Mapper<XmlPullParser, Void>() {

            @Override
            public Void apply(XmlPullParser parser) {
                parseText(parser);
                return null;
            }
        });
        elementHandlers.put("ImageNumber", new Mapper<XmlPullParser, Void>() {

            @Override
            public Void apply(XmlPullParser parser) {
                parseImageNumber(parser);
                return null;
            }
        });
        elementHandlers.put("Slider", new Mapper<XmlPullParser, Void>() {

            @Override
            public Void apply(XmlPullParser parser) {
                parseSlider(parser);
                return null;
            }
        });
        elementHandlers.put("Button", new Mapper<XmlPullParser, Void>() {

            @Override
            public Void apply(XmlPullParser parser) {
                parseButton(parser);
                return null;
            }
        });
        elementHandlers.put("Group", new Mapper<XmlPullParser, Void>() {

            @Override
            public Void apply(XmlPullParser parser) {
                parseGroupElement(parser);
                return null;
            }
        });
        elementHandlers.put("PositionAnimation", new Mapper<XmlPullParser, Void>() {

            @Override
            public Void apply(XmlPullParser parser) {
                parsePositionAnimation(parser);
                return null;
            }
        });
        elementHandlers.put("AlphaAnimation", new Mapper<XmlPullParser, Void>() {

            @Override
            public Void apply(XmlPullParser parser) {
                parseAlphaAnimation(parser);
                return null;
            }
        });
        elementHandlers.put("RotationAnimation", new Mapper<XmlPullParser, Void>() {

            @Override
            public Void apply(XmlPullParser parser) {
                parseRotationAnimation(parser);
                return null;
            }
        });
        elementHandlers.put("Video", new Mapper<XmlPullParser, Void>() {

            @Override
            public Void apply(XmlPullParser parser) {
                parseVideo(parser);
                return null;
            }
        });
    }

    public float getY() {
        float a = this.parent != null ? this.parent.getY() : 0;
        return a + y.getValue() + layoutY + moveY;
    }

    /**
     * These nine values report changes to onValueChanged; layered and clip are not bound, so later
     * changes to them are not forwarded.
     */
    public void bindProperties() {
        x.addListener(this);
        y.addListener(this);
        width.addListener(this);
        height.addListener(this);
        alpha.addListener(this);
        rotation.addListener(this);
        rotationX.addListener(this);
        rotationY.addListener(this);
        visibility.addListener(this);
    }

    @Override
    public void hide() {
        // Stops animations without resetting them, unlike dispose.
        for (Animation anim : animations) {
            anim.stop();
        }
    }

    @Override
    public void setAnimationState(String action) {
        // Only "play" and "stop" act; any other action is ignored.
        if (action.equals("play")) {
            show();
        } else if (action.equals("stop")) {
            dispose();
        }
    }

    @Override
    public void onParentPropertyChanged(String path) {
        for (SceneNode elem : propertyListeners) {
            elem.onParentPropertyChanged(path);
        }
        // A parent's move moves this group too, and so its buttons.
        if (path.equals("x") || path.equals("y")) {
            for (HotspotWidget elem : layoutTargets) {
                elem.updateBounds();
            }
        }
    }

    @Override
    public void show() {
        for (Animation anim : animations) {
            anim.start();
        }
    }

    @Override
    public void setVisibilityState(String value) {
        if (value.equals("true")) {
            visibility.setValue(1);
        } else if (value.equals("false")) {
            visibility.setValue(0);
        } else if (value.equals("toggle")) {
            visibility.setValue(visibility.getValue() == 1 ? 0 : 1);
        }
    }

    @Override
    public void dispose() {
        for (Animation anim : animations) {
            anim.reset();
        }
    }

    @Override
    public void setClickableState(String type) {
        // Only listeners that are also NamedElement receive the state; other nodes are skipped.
        for (SceneNode item : propertyListeners) {
            if (item instanceof NamedElement) {
                ((NamedElement) item).setClickableState(type);
            }
        }
    }

    @Override
    public AnimationHost getEngineUtil() {
        return engineUtil;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setActive(float value) {
        this.active = value;
        onValueChanged("visibility", 0);
    }

    @Override
    public void setExtraAlpha(float value) {
        // Children are told "alpha" so they can read the new value through getAlpha.
        this.extraAlpha = value;
        for (SceneNode elem : propertyListeners) {
            elem.onParentPropertyChanged("alpha");
        }
    }

    @Override
    public void setExtraRotation(float value) {
        this.extraRotation = value;
        for (SceneNode elem : propertyListeners) {
            elem.onParentPropertyChanged("rotation");
        }
    }

    @Override
    public void setExtraRotationX(float value) {
        this.extraRotationX = value;
        for (SceneNode elem : propertyListeners) {
            elem.onParentPropertyChanged("rotationX");
        }
    }

    @Override
    public void setExtraRotationY(float value) {
        this.extraRotationY = value;
        for (SceneNode elem : propertyListeners) {
            elem.onParentPropertyChanged("rotationY");
        }
    }

    @Override
    public void setVisibility(float value) {
        visibility.setValue(value);
    }
}
