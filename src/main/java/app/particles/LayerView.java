/*
 * A frame layer, parsed from XML, that draws an optional background bitmap under its children and
 * can refuse touches. parseAttributes runs the inherited one-argument parse, then the viewlistener
 * and bg attributes, then parses child nodes to the end tag. dispatchTouchEvent lets a touch
 * through only when the layer is clickable and the touch lies outside the "jump" element's bounds,
 * which are captured on ACTION_DOWN. A one-shot layout listener reports to engineUtil's callback,
 * and visibility changes go to a VisibilityListener.
 */
package app.particles;

import app.listener.BitmapInfo;
import app.settings.AnimationHost;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class LayerView extends AnimatedFrame {
    public VisibilityListener visibilityListener;
    public BitmapInfo background;
    public boolean clickable = true;
    /**
     * Holds the bounds captured on the last ACTION_DOWN, reused for the later events of that
     * gesture; null when no matching view was found.
     */
    public Rect touchRect = null;
    public LayerView(AnimationHost owner) {
        super(owner);
    }

    /**
     * Returns null for any view that is neither an AnimatedFrame nor a MediaContainerView,
     * including null.
     */
    public final Rect getViewRect(View view) {
        Rect rect = null;
        if (view instanceof AnimatedFrame) {
            rect = engineUtil.getElementBounds((AnimatedFrame)view);
        } else if(view instanceof  MediaContainerView){
            rect = engineUtil.getElementBounds((MediaContainerView)view);
        }
        return rect;
    }

    public ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    // True when the touch falls inside the "jump" element's bounds captured on ACTION_DOWN
    public final boolean hitTestJump(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View jumpButton = engineUtil.findView("jump");
            touchRect = getViewRect(jumpButton);
        }
        // the touch is taken into this layer's parent, where the "jump" bounds lie
        float[] point = {ev.getX(), ev.getY()};
        getMatrix().mapPoints(point);
        if (touchRect != null)
            return touchRect.contains((int) point[0] + getLeft(), (int) point[1] + getTop());
        return false;
    }

    public final void setViewListener(String value) {
        try {
            if (!TextUtils.isEmpty(value)) {
                // Only the value "1" installs the listener; any other value is ignored.
                if ("1".equals(value)) {
                    globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            try {
                                // If engineUtil or its callback is still null, the listener stays
                                // registered and tries again on the next layout pass.
                                if (engineUtil != null && engineUtil.callback != null) {
                                    Map<String, String> params = new HashMap<>();
                                    if (!TextUtils.isEmpty(name))
                                        params.put("name", name);
                                    params.put("type", "onGlobalLayout");
                                    engineUtil.callback.onViewUpdate(LayerView.this, params);
                                    // Removing itself after the first report makes the callback
                                    // fire at most once.
                                    getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
                                    globalLayoutListener = null;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean parseAttributes(XmlPullParser xmlParser, String nodeName) {
        try {
            parseAttributes(xmlParser);

            setViewListener(xmlParser.getAttributeValue(null, "viewlistener"));

            String bg = xmlParser.getAttributeValue(null, "bg");
            if (bg != null) {
                // A value starting with '#' is parsed as a color and anything else is loaded as a
                // bitmap; an empty bg throws here, and parseAttributes returns false.
                if (bg.charAt(0) == '#') {
                    this.setBackgroundColor(Color.parseColor(bg));
                } else {
                    background = engineUtil.loadBitmap(bg, this, 3);
                }
            }
            if (parseUntilEnd(xmlParser, nodeName) == false)
                return false;
        } catch (Exception e) {
            // Any exception, including a bad color, ends parsing with false and no stack trace.
            return false;
        }
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent evt) {
        if (!clickable)
            return false;
        // Returning false reports the event as unhandled, so neither this layer nor its children
        // receive it.
        if (hitTestJump(evt))
            return false;
        return super.dispatchTouchEvent(evt);
    }

    @Override
    public void draw(Canvas canvas) {
        if (background != null && background.getBitmap() != null) {
            // Drawn before super.draw, so the view's own background color and its children paint
            // on top of this bitmap.
            canvas.drawBitmap(background.getBitmap(), 0, 0, null);
        }
        super.draw(canvas);
    }

    @Override
    public void setClickableState(String value) {
        // Any other string leaves clickable unchanged.
        if (value.equals("true")) {
            clickable = true;
        } else if (value.equals("false")) {
            clickable = false;
        } else if (value.equals("toggle")) {
            clickable = !clickable;
        }
    }

    @Override
    public boolean isClickable() {
        // Reflects the clickable field, not the flag set through View.setClickable.
        return clickable;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        visibilityListener = null;
        try {
            if (getChildCount() > 0) {
                removeAllViews();
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Reports this layer's own visibility rather than the changed view's value, which may
        // belong to an ancestor.
        int v = getVisibility();
        if (visibilityListener != null)
            visibilityListener.onFrameVisibilityChanged(changedView, v);
    }

    public void setFrameVisibilityChanged(VisibilityListener visibilityListener) {
        this.visibilityListener = visibilityListener;
    }

    public interface VisibilityListener {
        void onFrameVisibilityChanged(View v, int visibility);
    }
}
