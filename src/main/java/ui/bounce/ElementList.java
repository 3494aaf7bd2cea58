/*
 * Holds the display nodes of one button state. parseChildren reads XML children up to a closing
 * tag, building images, frames, texts, digit images and groups through the parsers map. Each node
 * goes to parentGroup when one is set, and otherwise to the host's touch layout as a clickable
 * view; an optional Trigger is kept as well. activate makes every node visible, shows it and fires
 * the trigger, resetChildren disposes or hides the nodes, and layoutChildren offsets them all. The
 * active flag records whether activate or resetChildren ran last.
 */
package ui.bounce;

import actions.Trigger;

import app.scene.Mapper;
import app.scene.SceneNode;
import app.settings.AnimationHost;
import app.particles.BrushView;
import app.particles.ImageDigitView;
import app.particles.LayerView;
import app.particles.TextWidget;
import app.particles.TouchLayout;
import app.particles.VectorGroup;

import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class ElementList {
    public Trigger trigger;
    public HashMap<String, Mapper<XmlPullParser, Void>> parsers;
    public ArrayList<SceneNode> children;
    public boolean active;
    public AnimationHost host;
    /**
     * Taken from host.touchLayout at construction; it receives each parsed node when parentGroup
     * is null.
     */
    public TouchLayout root;
    /**
     * Must be set before parseChildren runs; nodes parsed earlier stay wherever they were added.
     */
    public VectorGroup parentGroup;

    public ElementList(AnimationHost host) {
        this.host = host;
        root = host.touchLayout;
        children = new ArrayList<>();
        registerParsers();
    }

    public void layoutChildren(float x, float y) {
        for (SceneNode element : children) {
            // Every node gets the same offset, whether or not the list is active.
            element.setOffset(x, y);
        }
    }

    public final void parseGroup(XmlPullParser parser) {
        VectorGroup group = new VectorGroup(host);
        // A node is attached and kept only if its own parse succeeds; a failed node is dropped.
        // Groups use attachTo, while the other node types call setParentGroup.
        if (group.parseGroup(parser, "Group")) {
            if (parentGroup != null) {
                group.attachTo(parentGroup);
            } else {
                root.addClickableViews(group);
            }
            children.add(group);
        }
    }

    public void setParentGroup(VectorGroup gp) {
        this.parentGroup = gp;
    }

    /**
     * With recycle true each node is disposed; otherwise its animations stop. Either way its
     * active and visibility values drop to 0 and the list is marked inactive.
     */
    public void resetChildren(boolean recycle) {
        for (SceneNode element : children) {
            if (recycle) {
                element.dispose();
            } else {
                element.hide();
            }
            // The active and visibility values are zeroed after dispose or hide runs, for every
            // node.
            element.setActive(0);
            element.setVisibility(0);
        }
        active = false;
    }

    public final void parseFrame(XmlPullParser parser) {
        LayerView frame = new LayerView(host);
        if (frame.parseAttributes(parser, "Frame")) {
            if (parentGroup != null) {
                frame.setParentGroup(parentGroup);
            } else {
                root.addClickableViews(frame);
            }
            children.add(frame);
        }
    }

    /**
     * Returns true at the end tag named tag and false at the end of the document or on an
     * exception, which is printed. Tags without a handler are not consumed, so their nested tags
     * still reach this switch.
     */
    public boolean parseChildren(XmlPullParser parser, String tag) {
        try {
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

    public boolean isActive() {
        return active;
    }

    /**
     * Every node gets active and visibility 1 before show() starts its animations, then the list
     * trigger fires, if one was parsed, and the list is marked active.
     */
    public void activate() {
        for (SceneNode element : children) {
            // Active and visibility are set before show(), so each node is already visible when
            // its animations start.
            element.setActive(1f);
            element.setVisibility(1f);
            element.show();
        }
        if (trigger != null) {
            trigger.fire();
        }
        active = true;
    }

    public final void registerParsers() {
        parsers = new HashMap<>();
        // Only these six tag names are handled; any other child tag is passed over by
        // parseChildren.
        parsers.put("Image", new Mapper<XmlPullParser, Void>() {

            @Override
            public Void apply(XmlPullParser parser) {
                parseImage(parser);
                return null;
            }
        });
        parsers.put("Frame", new Mapper<XmlPullParser, Void>() {

            @Override
            public Void apply(XmlPullParser parser) {
                parseFrame(parser);
                return null;
            }
        });
        parsers.put("Text", new Mapper<XmlPullParser, Void>() {

            @Override
            public Void apply(XmlPullParser parser) {
                parseText(parser);
                return null;
            }
        });
        parsers.put("ImageNumber", new Mapper<XmlPullParser, Void>() {

            @Override
            public Void apply(XmlPullParser parser) {
                parseImageNumber(parser);
                return null;
            }
        });
        parsers.put("Group", new Mapper<XmlPullParser, Void>() {

            @Override
            public Void apply(XmlPullParser parser) {
                parseGroup(parser);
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
    }

    public final void parseImage(XmlPullParser parser) {
        BrushView image = new BrushView(host);
        if (image.parseImageAttributes(parser, "Image")) {
            if (parentGroup != null) {
                image.setParentGroup(parentGroup);
            } else {
                root.addClickableViews(image);
            }
            children.add(image);
        }
    }

    public final void parseImageNumber(XmlPullParser parser) {
        ImageDigitView digit = new ImageDigitView(host);
        if (digit.parseXml(parser, "ImageNumber")) {
            if (parentGroup != null) {
                digit.setParentGroup(parentGroup);
            } else {
                root.addClickableViews(digit);
            }
            children.add(digit);
        }
    }

    public final void parseText(XmlPullParser parser) {
        TextWidget text = new TextWidget(host);
        if (text.parseAttributes(parser, "Text")) {
            if (parentGroup != null) {
                text.setParentGroup(parentGroup);
            } else {
                root.addClickableViews(text);
            }
            children.add(text);
        }
    }

    /**
     * A later Trigger tag replaces an earlier one, and a failed parse leaves the field null, which
     * also discards any earlier trigger.
     */
    public final void parseTrigger(XmlPullParser parser) {
        trigger = new Trigger(host);
        if (!trigger.parseTrigger(parser, "Trigger")) {
            trigger = null;
        }
    }

}
