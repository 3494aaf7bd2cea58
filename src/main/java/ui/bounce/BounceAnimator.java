/*
 * Drives a block that is dragged from a start segment toward one or more end segments and flung
 * when released. parse reads the layout from XML: it first calls readAttributes, which calls
 * bindProperties, then builds the start segment and the end segments, so parentGroup must be set
 * before parse. The gesture methods expect this order: onTouchDown, then setPosition for each
 * move, then onTouchUp or onTouchCancel. onTouchUp relies on the touched and touchedSegment values
 * that setPosition leaves. The int state is shared by all methods: -1 before any change, 0 shown,
 * 1 pressed away from any end segment, 2 over an end segment, 3 hidden.
 */
package ui.bounce;

import app.settings.AnimationHost;

import app.scene.Interactive;
import app.scene.NamedElement;
import app.particles.VectorGroup;

import android.os.Handler;
import android.os.Looper;

import expression.DynamicValue;

import java.util.ArrayList;

import app.variable.Variable;

import org.xmlpull.v1.XmlPullParser;

/**
 * 跳跃方块动画
 */

public class BounceAnimator implements DynamicValue.AttributeListener, NamedElement, Interactive {
    /**
     * Expressions read from XML. Speed and acceleration feed the release fling; parse registers
     * this object as a listener only on visibilityValue and alwaysValue.
     */
    public DynamicValue bounceInitSpeed,bounceAcceleration,visibilityValue,alwaysValue;
    public AnimationHost host;
    public String name;
    public ButtonElement startSegment;
    public ArrayList<ButtonElement> segments;
    /**
     * Starts at -1, which no caller passes, so the first setState with 0, 1 or 2 always counts as
     * a change and is published.
     */
    public int state;
    /**
     * Parsed from the keyPoint attribute and passed to every flingTo call. It stays null when the
     * attribute is absent or fails to parse.
     */
    public float[] keyPoints;
    /**
     * Recomputed on each setPosition. It is true when the start segment's position lies inside an
     * end segment, and touchedSegment is then that segment.
     */
    public boolean touched;
    /**
     * Bound to the main looper so the delayed fling in onTouchUp runs on the UI thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set only by bindProperties and only when a name attribute exists, so every use is guarded by
     * name != null.
     */
    public Variable moveX,moveY,moveDist,stateProperty;
    public ButtonElement touchedSegment;
    /**
     * Copied to each segment in parse and subtracted from touch points in containsPoint.
     */
    public VectorGroup parentGroup;

    /**
     * Registers itself in the host's list at construction, before any XML is read.
     */
    public BounceAnimator(AnimationHost host) {
        this.host = host;
        segments = new ArrayList<>();
        state = -1;
        host.bounceAnimators.add(this);
    }

    /**
     * Moves the start segment by the drag and publishes the result. For example, a drag of 30,40
     * at scale 2 gives move_x 15, move_y 20 and move_dist 25.
     */
    public void updateProperties(float dx, float dy,boolean isSpeedUp) {
        startSegment.dragTo(dx,dy,isSpeedUp);
        startSegment.updatePositions();
        if(name != null) {
            // Published drag values are divided by host.scale. The variables exist only when a
            // name was given.
            moveX.setValue("" + (startSegment.getDragX()) / host.scale);
            moveY.setValue("" + (startSegment.getDragY()) / host.scale);
            moveDist.setValue("" + Math.sqrt(startSegment.getDragX() * startSegment.getDragX()
                    + startSegment.getDragY() * startSegment.getDragY()) / host.scale);
        }
    }

    @Override
    public void onValueChanged(String property, float value) {
        // A null property marks a visibility event. applyVisibility shows only for exactly 1; any
        // other value, such as 0.5, hides.
        if(property == null){// 可见性的事件
            applyVisibility(value);
        }else{
            // Only a change of alwaysValue (named "always") fires an update.
            if(valueOr(alwaysValue,"always").equals(property)){
                // 总是触发
                postUpdate();
            }
        }
    }

    @Override
    public boolean containsPoint(float x, float y) {
        // A hidden block (state 3) never takes a hit.
        if(state == 3)
            return false;
        // A touch point is taken into the slider's group, where its segments lie.
        if (parentGroup != null) {
            x -= parentGroup.getX();
            y -= parentGroup.getY();
        }
        return startSegment.contains(x,y);
    }

    @Override
    public void onTouchUp(float x, float y) {
        // touched is the value left by the last setPosition, so a release inside an end segment
        // clicks that segment.
        if(touched){
            touchedSegment.performClick(); // 激活
        }else {
            host.scheduleRedraw(50);
        }
        // A release in state 2 waits 100 ms, then flings with speed -1 and acceleration 0 instead
        // of the configured values.
        if(state == 2) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startSegment.flingTo(-1f,0,BounceAnimator.this,keyPoints);
                }
            },100);
        }else
            startSegment.flingTo(bounceInitSpeed.getValue(), bounceAcceleration.getValue(), this, keyPoints);
    }

    public final void postUpdate() {
        host.notifyUpdate(this);
    }

    @Override
    public void onTouchCancel(float x, float y) {
        // A cancel always flings with the configured speed and acceleration, whatever the current
        // state.
        startSegment.flingTo(bounceInitSpeed.getValue(), bounceAcceleration.getValue(), BounceAnimator.this, keyPoints);
    }

    /**
     * Applies the same value to the start segment and every end segment, and mirrors it into
     * name.visibility as "1" or "0".
     */
    public final void applyVisibility(float value) {
        int s;
        if(value == 1){
            s = 0;
            startSegment.setState(s);
            for (ButtonElement seg : segments) {
                seg.setState(s);
            }
            if(name != null)
                host.setVariable(name + ".visibility","1");
        }else{
            s = 3;
            startSegment.setState(s);
            for (ButtonElement seg : segments) {
                seg.setState(s);
            }
            if(name != null)
                host.setVariable(name + ".visibility","0");
        }
        // setState records the new state and publishes it to stateProperty.
        setState(s);
    }

    /**
     * Only changes are stored, and state 3 is never published. While the block is hidden,
     * name.state keeps its last value below 3.
     */
    public void setState(int state) {
        if(this.state != state){
            this.state = state;
            if(name != null && state < 3){
                stateProperty.setValue(""+state);
            }
        }

    }

    /**
     * Every exception is caught and printed, so parse goes on reading children even when an
     * attribute fails.
     */
    public final void readAttributes(XmlPullParser parser) {
        try {
            // 名字
            bindProperties(parser);
            // 初始速度
            bounceInitSpeed = new DynamicValue(host,null,parser.getAttributeValue(null,"bounceInitSpeed"),0,null,true);
            // 加速度
            bounceAcceleration = new DynamicValue(host,null,parser.getAttributeValue(null,"bounceAccelation"),0,null,true);
            // 可见性
            visibilityValue = new DynamicValue(host,null,parser.getAttributeValue(null,"visibility"),1,null,false);
            // This is the only value given a name. onValueChanged compares the incoming property
            // against that name.
            alwaysValue = new DynamicValue(host,"always",parser.getAttributeValue(null,"always"),0,null,false);
            String keyPointDescription = parser.getAttributeValue(null,"keyPoint");
            // 对关键点进行解析
            if(keyPointDescription != null) {
                // keyPoint is a comma-separated list of floats. A bad entry throws; the throw is
                // caught, the fields assigned earlier stay set, and keyPoints stays null.
                String[] keyPoints = keyPointDescription.split(",");
                float[] points = new float[keyPoints.length];
                for (int i = 0, keyPointsLength = keyPoints.length; i < keyPointsLength; i++) {
                    String point = keyPoints[i];
                    points[i] = Float.parseFloat(point);
                }
                this.keyPoints = points;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析一个跳跃对象
     *
     **/
    public boolean parse(XmlPullParser parser,String endTag) {
        // 属性
        readAttributes(parser);
        // Returns true only on reaching the closing tag named endTag. It returns false when a
        // child fails to parse, when the document ends first, or on an exception.
        try {
            int eventType = parser.next();
            while(eventType!=XmlPullParser.END_DOCUMENT){
                switch (eventType){
                    case XmlPullParser.START_TAG:
                        String startPoint = "StartPoint";
                        String endPoint = "EndPoint";
                        // A StartPoint replaces startSegment, so a later one wins. Each EndPoint
                        // is appended in document order, and other tags are skipped.
                        if(parser.getName().equals(startPoint)){
                            startSegment = new ButtonElement(host); // 开始位置路径
                            startSegment.parentGroup = parentGroup;
                            // Aborting here leaves both listeners unregistered, so visibility and
                            // always changes are never received.
                            if(!startSegment.parseElement(parser,startPoint)) {
                                return false;
                            }
                        }else if(parser.getName().equals(endPoint)){
                            ButtonElement seg = new ButtonElement(host); // 结束路径
                            seg.parentGroup = parentGroup;
                            if(!seg.parseElement(parser,endPoint)) {
                                return false;
                            }
                            segments.add(seg);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if(parser.getName().equals(endTag)){
                            // With exactly one end segment, the start segment takes that segment's
                            // path; with two or more, it keeps its own.
                            if(segments.size() == 1)
                                startSegment.path = segments.get(0).path; // 复制路径信息
                            // Listeners are added only after a successful parse, so events cannot
                            // reach a half-built animator.
                            visibilityValue.addListener(BounceAnimator.this);
                            alwaysValue.addListener(BounceAnimator.this);
                            return true;
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public String valueOr(DynamicValue val,String defValue){
        // A null value yields the default. Otherwise the value's name is returned.
        return val == null?defValue:val.name;
    }

    /**
     * True only when the always expression evaluates to exactly 1.
     */
    public boolean isAtEnd(){
        return alwaysValue.getValue() == 1.0f;
    }

    /**
     * Disables host dragging in every case. A hidden block keeps state 3, and its segments are not
     * reset.
     */
    public void reset() {
        host.dragEnabled = false;
        if(state != 3) {
            startSegment.setState(ButtonElement.NORMAL);
            for (ButtonElement seg : segments) {
                seg.setState(ButtonElement.NORMAL);
            }
            setState(0);
        }
    }

    /**
     * Each variable is looked up by name first. An existing one is reused, and a new one is
     * created and registered only when none exists.
     */
    public final void bindProperties(XmlPullParser parser) {
        name = parser.getAttributeValue(null,"name");
        if(name != null){
            moveX = host.variables.getVariable(name + ".move_x");
            if(moveX == null){
                moveX = new Variable(host,name + ".move_x");
                host.variables.addVariable(moveX);
            }

            moveY = host.variables.getVariable(name + ".move_y");
            if(moveY == null){
                moveY = new Variable(host,name + ".move_y");
                host.variables.addVariable(moveY);
            }

            moveDist = host.variables.getVariable(name + ".move_dist");
            if(moveDist == null){
                moveDist = new Variable(host,name + ".move_dist");
                host.variables.addVariable(moveDist);
            }

            stateProperty = host.variables.getVariable(name + ".state");
            if(stateProperty == null){
                stateProperty = new Variable(host,name + ".state");
                host.variables.addVariable(stateProperty);
            }
        }
    }

    @Override
    public void setPosition(float x, float y) {
        updateProperties(x,y,false);
        touched = false;
        touchedSegment = null;
        // Non-matching segments get PRESSED even after a match. If several contain the point, the
        // last one in the list becomes touchedSegment.
        for (ButtonElement seg : segments) {
            if(seg.contains(startSegment.getX(),startSegment.getY())){
                touched = true;
                touchedSegment = seg;
                seg.setState(ButtonElement.REACHED);
            }else{
                seg.setState(ButtonElement.PRESSED);
            }
        }

        if(touched){
            // Acting only on a change of the start segment's state makes the state update and
            // redraw happen once per entry, not on every move.
            if(startSegment.getState() != ButtonElement.REACHED) { // 没有被触摸
                startSegment.setState(ButtonElement.REACHED);
                setState(2);
                host.scheduleRedraw(50);
            }
        }else{
            if(startSegment.getState() != ButtonElement.PRESSED){ // 没有被触摸
                startSegment.setState(ButtonElement.PRESSED);
                setState(1);
            }
        }

    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setAnimationState(String title) {

    }

    @Override
    public void setClickableState(String type) {
        // Clickable states use the same strings as visibility: "true", "false" and "toggle".
        setVisibilityState(type);
    }

    @Override
    public void setVisibilityState(String description) {
        int s;
        // Any string other than "true", "false" or "toggle" returns without changing anything.
        if(description.equals("true")){
            s = 0;
            startSegment.setState(s);
            for (ButtonElement seg : segments) {
                seg.setState(s);
            }
            if(name != null)
                host.setVariable(name + ".visibility","1");
        }else if(description.equals("false")){
            s = 3;
            startSegment.setState(s);
            for (ButtonElement seg : segments) {
                seg.setState(s);
            }
            if(name != null)
                host.setVariable(name + ".visibility","0");
        }else if(description.equals("toggle")){
            // Toggle: state 0 passes 0 to onValueChanged, which hides; any other state passes 1, which
            // shows.
            onValueChanged(null,(float)(state == 0?0:1));
            return;
        }else
            return;
        setState(s);
    }

    @Override
    public void onDoubleTap() {

    }

    @Override
    public void onClick() {

    }

    @Override
    public boolean isHidden() {
        return state == 3;
    }

    @Override
    public void onTouchDown(float sx, float sy) {
        // Every segment is set to PRESSED and state becomes 1 before any movement.
        startSegment.setState(ButtonElement.PRESSED);
        for (ButtonElement seg : segments) {
            seg.setState(ButtonElement.PRESSED);
        }
        setState(1);
        // The touch-down point becomes the start segment's touch offset.
        startSegment.setTouchOffset(sx,sy);
        host.scheduleRedraw(50);
    }

}
