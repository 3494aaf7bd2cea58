/*
 * Routes touch input for a scene of Interactive elements and publishes the touch coordinates to
 * the host as variables. dispatchTouchEvent passes on only the first pointer, and on release it
 * first gathers click candidates. For each down, onInterceptTouchEvent hit-tests
 * host.interactives, updates curClickable and clickTimes, and chooses between onTouchDown and
 * onDoubleTap. onTouchEvent then hands each action to a handle method and to the touch listeners,
 * one of which feeds the GestureDetector. handleUp queues message 2 (touch-up) and a delayed
 * message 0 (clicks) on a main-looper handler, and child views are attached on host.uiThread,
 * posted through host.mainHandler when called from another thread.
 */
package app.particles;

import app.scene.Interactive;
import app.scene.SceneNode;
import app.settings.AnimationHost;
import ui.bounce.BounceAnimator;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TouchLayout extends ViewGroup {
    /**
     * Uptime in ms of each element's most recent down inside its bounds. The entry is removed when
     * a down lands outside the element, and the 300ms press and 100ms candidate windows are
     * measured against it.
     */
    public HashMap<Interactive, Long> clickTimes;
    public GestureDetector gestureDetector;
    /**
     * Elements hit twice within 300ms on the current down. While this list is non-empty, moves
     * stop repositioning elements.
     */
    public List<Interactive> pressedViews;
    /**
     * Elements hit by the latest down. They receive touch-down, move, up and cancel positions.
     */
    public List<Interactive> curClickable;
    /**
     * Elements whose release came within 100ms of their down, as gathered by collectCandidates.
     * Message 0 calls onClick on them.
     */
    public List<Interactive> candidateViews;
    public Rect clipRect;

    public ArrayList<View.OnTouchListener> touchListeners;
    public ArrayList<View> childViews;
    public Handler handler;
    public Scroller scroller;
    /**
     * Pointer id of the finger that started the current gesture, fixed on ACTION_DOWN.
     */
    public int activePointerId;
    /**
     * Set only once, on the first down ever intercepted, and never reset here.
     */
    public long firstTouchTime = 0;
    /**
     * Release point kept by handleUp, in view pixels, for the fling replay.
     */
    public float lastX = 0;
    public float lastY = 0;
    public float downX;
    public float downY;
    public boolean longPressed;
    public boolean flinged;

    public AnimationHost host;

    /**
     * Returns the live list itself, not a copy.
     */
    public List<Interactive> getCurClickable() {
        return curClickable;
    }

    public TouchLayout(AnimationHost host) {
        super(host.context);

        this.host = host;
        childViews = new ArrayList<>();
        curClickable = new CopyOnWriteArrayList<>();
        clickTimes = new HashMap<>();
        pressedViews = new CopyOnWriteArrayList<>();
        candidateViews = new CopyOnWriteArrayList<>();
        touchListeners = new ArrayList<>();
        // Message 0 calls onClick on the candidates, 1 clears pressed and candidate state and
        // signals onReady, and 2 ends the touch of every current element at the TouchPoint in
        // msg.obj.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 0) {
                    // An exception from any onClick ends the loop silently, and the remaining
                    // candidates get no click.
                    try {
                        if (!candidateViews.isEmpty()) {
                            for (Interactive clickable : candidateViews) {
                                clickable.onClick();
                            }
                        }
                    } catch (Throwable t) {
                    }
                } else if (msg.what == 1) {
                    if (pressedViews != null) {
                        pressedViews.clear();
                    }
                    if (candidateViews != null) {
                        candidateViews.clear();
                    }
                    if (host != null && host.callback != null) {
                        host.callback.onReady();
                    }
                } else if (msg.what == 2) {
                    try {
                        // The touch-up runs unless an element is both pressed and a candidate at once.
                        if (pressedViews.isEmpty() || candidateViews.isEmpty()) {
                            for (Interactive view : curClickable) {
                                view.setPosition(((TouchPoint) msg.obj).x, ((TouchPoint) msg.obj).y);
                                view.onTouchUp(((TouchPoint) msg.obj).x, ((TouchPoint) msg.obj).y);
                            }
                        }
                    } catch (Throwable t) {
                    }
                }
            }
        };
        // The bounce interpolator shapes every offset the scroller reports to computeScroll.
        BounceInterpolator interpolator = new BounceInterpolator();
        // host.context is read here before host is checked for null.
        scroller = new Scroller(this.host.context, interpolator);
        if (host != null) {
            // GestureDetector creates its handler on the thread that builds it, so it is built on
            // host.uiThread, either directly or through a post.
            if (Thread.currentThread() == host.uiThread) {
                initGestures();
            } else {
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        initGestures();
                    }
                };
                host.mainHandler.post(task);
            }
        }
    }

    /**
     * Walks nested VectorGroup listeners recursively. Only AnimatedFrame, TextView and video
     * (MediaContainerView) leaves become child views; any other node type is ignored.
     */
    public void addClickableViews(SceneNode view) {
        // The cast to View assumes each of these three types is a View subclass.
        if (view instanceof AnimatedFrame || view instanceof TextView || view instanceof MediaContainerView) {
            addChildView((View) view);
        } else if (view instanceof VectorGroup) {
            VectorGroup vector = (VectorGroup) view;
            List<SceneNode> views = vector.getPropertyListeners();
            for (SceneNode view1 : views) {
                addClickableViews(view1);
            }
        }
    }

    /**
     * Also registers the touch listener that feeds the detector. Calling it twice would add a
     * second listener, and each event would then reach a detector twice.
     */
    public final void initGestures() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // This listener's return values are ignored, because the onTouch wrapper always
                // returns true. A long press is still detected after a down that returns false.
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent ev) {
                if (host != null && host.callback != null) {
                    host.callback.onReady();
                    // The flag is set only when a callback exists. Nothing in this class resets
                    // it.
                    longPressed = true;
                }
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                try {
                    if (host != null && host.callback != null) {
                        // The flag is set only after the callback returns without throwing.
                        host.callback.onFling(e1, e2, velocityX, velocityY);
                        flinged = true;
                    }
                    // replay the last release position on animated elements
                    for (Interactive clickable : curClickable) {
                        if (clickable instanceof BounceAnimator) {
                            // lastX and lastY already hold this release. onTouchEvent runs
                            // handleUp before the touch listeners, so handleUp has already stored
                            // the point by the time the detector reports the fling.
                            clickable.setPosition(lastX, lastY);
                            clickable.onTouchUp(lastX, lastY);
                        }
                    }
                } catch (Throwable t) {
                }
                return true;
            }
        });
        // Listeners added later run after this one, in the order they were added.
        this.addTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetector != null) {
                    gestureDetector.onTouchEvent(event);
                }
                // Always consumes the event.
                return true;
            }
        });
    }


    public View getChildView(int index) {
        // Uses the recorded list when the index falls inside it. A larger index falls back to the
        // real children, which may be null past their end.
        if (childViews != null && index < childViews.size()) {
            return childViews.get(index);
        } else {
            return super.getChildAt(index);
        }
    }

    public void addTouchListener(View.OnTouchListener listener) {
        touchListeners.add(listener);
    }

    /**
     * childViews is updated at once, but an addView posted from another thread attaches the view
     * later. Until then, childViews can hold views that getChildCount does not yet count.
     */
    public void addChildView(final View child) {
        childViews.add(child);
        if (Thread.currentThread() == host.uiThread) {
            addView(child);
        } else {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    addView(child);
                }
            };
            host.mainHandler.post(task);
        }
    }

    public void removeChildView(final View child) {
        try {
            // The view leaves childViews before removeView runs, which may itself be posted to the
            // UI thread.
            childViews.remove(child);
            if (Thread.currentThread() == host.uiThread) {
                removeView(child);
            } else {
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        removeView(child);
                    }
                };
                host.mainHandler.post(task);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Coordinates arrive in view pixels. The variables are stored in scene units as strings; for
     * example, x=300 with scale 1.5 gives "200.0".
     */
    public final void handleDown(MotionEvent ev, float x, float y) {
        downX = x;
        downY = y;
        float scale = host.scale;
        host.setVariable("touch_x", "" + (x / scale));
        host.setVariable("touch_y", "" + (y / scale));
        if (host.callback != null) {
            host.callback.onTouchDown(ev, (int) x, (int) y);
        }
        if (host.logPressure) {
            host.setVariable("touch_pressure", "" + ev.getPressure());
        }
    }

    public final void handleMove(MotionEvent ev, float x, float y) {
        host.setVariable("touch_x", "" + (x / host.scale));
        host.setVariable("touch_y", "" + (y / host.scale));

        if (host.callback != null) {
            host.callback.onTouchMove(ev, (int) x, (int) y);
        }
        if (host.logPressure) {
            host.setVariable("touch_pressure", "" + ev.getPressure());
        }
        // Elements follow the finger only when the current down was not a double-tap press.
        if (pressedViews.isEmpty()) {
            for (Interactive clickable : curClickable) {
                clickable.setPosition(x, y);
            }
        }
        try {
            // moving farther than 10dp from the down point cancels the pending message 1
            float diffX = x - downX;
            float diffY = y - downY;
            double distance = Math.sqrt(diffX * diffX + diffY * diffY);
            // For example, with density 2 the radius is 20px. A move of (12,16) measures exactly
            // 20 and keeps the message, while (15,16) measures about 21.9 and removes it.
            float radius = 10 * host.context.getResources().getDisplayMetrics().density;
            if (distance > radius) {
                handler.removeMessages(1);
            }
        } catch (Throwable t) {

        }
    }

    public final void handleUp(MotionEvent ev, float x, float y) {
        float scale = host.scale;
        host.setVariable("touch_x", "" + (x / scale));
        host.setVariable("touch_y", "" + (y / scale));

        if (host.callback != null) {
            host.callback.onTouchUp(ev, (int) x, (int) y);
        }
        if (host.logPressure) {
            host.setVariable("touch_pressure", "" + ev.getPressure());
        }
        if (handler != null) {
            // Message 1 is dropped so a release never also triggers the clear-and-ready step.
            // Removing a pending message 2 leaves only the newest release's touch-up queued.
            handler.removeMessages(1);
            handler.removeMessages(2);
            Message msg = Message.obtain();
            msg.what = 2;
            // The point is in view pixels, not divided by scale, so message 2 places the elements
            // in the same units the element callbacks receive elsewhere.
            msg.obj = new TouchPoint(x, y);
            handler.sendMessage(msg);
        }
        lastX = x;
        lastY = y;
        // candidateViews was just refilled by collectCandidates in dispatchTouchEvent. Their
        // onClick runs 300ms after the release.
        if (!candidateViews.isEmpty() && handler != null) {
            // For example, a down at 1000ms and an up at 1080ms makes the element a candidate,
            // since 80 is within 100. Its onClick then runs at about 1380ms. An up at 1150ms
            // misses the window and gives no click.
            handler.sendEmptyMessageDelayed(0, 300);
        }

    }

    /**
     * Unlike handleUp, this calls the host callback not at all and calls the elements directly
     * rather than through the handler.
     */
    public final void handleCancel(MotionEvent ev, float x, float y) {
        host.setVariable("touch_x", "" + (x / host.scale));
        host.setVariable("touch_y", "" + (y / host.scale));
        if (host.logPressure) {
            host.setVariable("touch_pressure", "" + ev.getPressure());
        }
        // Cancel places the elements at the last point and cancels their touch instead of ending it.
        if (pressedViews.isEmpty() || candidateViews.isEmpty()) {
            for (Interactive clickable : curClickable) {
                clickable.setPosition(x, y);
                clickable.onTouchCancel(x, y);
            }
        }
    }

    public final void collectCandidates(MotionEvent ev) {
        try {
            // The list is cleared first, so candidates never carry over from an earlier release.
            candidateViews.clear();
            float x = ev.getX();
            float y = ev.getY();
            long now = SystemClock.uptimeMillis();
            // elements hit again within 100ms of their last down become candidates
            for (Interactive clickable : host.interactives) {
                // An element already pressed on this gesture is excluded. A double tap therefore
                // never also clicks.
                if (!clickable.isHidden() && clickable.containsPoint(x, y) && !pressedViews.contains(clickable)) {
                    if(!curClickable.contains(clickable)){
                        continue;
                    }

                    // clickTimes holds an entry for every element in curClickable, because both
                    // are filled together on down.
                    if (now - clickTimes.get(clickable) <= 100) {
                        candidateViews.add(clickable);
                    }
                }
            }
        } catch (Throwable t) {
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Every child is placed at the top-left corner at its measured size. The l, t, r, b bounds
        // are ignored.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            // The scroller drives translation rather than scroll position. postInvalidate requests
            // another frame, and that frame calls computeScroll again until the animation
            // finishes.
            setTranslationY(scroller.getCurrY());
            setTranslationX(scroller.getCurrX());
            postInvalidate();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false for the down means this view receives nothing more from that gesture.
        if (host.touchDisabled) {
            return false;
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            activePointerId = ev.getPointerId(0);
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            collectCandidates(ev);
        }
        // only events of the first pointer are passed on
        int index = ev.findPointerIndex(activePointerId);
        if(index!=0){
           return true;
        }
        // An exact ACTION_POINTER_UP means the pointer at index 0 lifted, which the check above
        // made the active one. It is rewritten so onTouchEvent handles it as a release.
        if(ev.getAction()==MotionEvent.ACTION_POINTER_UP){
            ev.setAction(MotionEvent.ACTION_UP);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // Only the down is examined, and the method always returns false, so events are never
            // taken from the children.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                float x = ev.getX();
                float y = ev.getY();
                float scale = host.scale;
                float scaledX = x / scale;
                float scaledY = y / scale;
                host.setVariable("touch_x", "" + (scaledX));
                host.setVariable("touch_y", "" + (scaledY));
                host.setVariable("touch_begin_x", "" + (scaledX));
                host.setVariable("touch_begin_y", "" + (scaledY));
                pressedViews.clear();
                long now = SystemClock.uptimeMillis();
                if (firstTouchTime == 0) {
                    firstTouchTime = now;
                }
                // a second down on the same element within 300ms counts as a press
                for (Interactive clickable : host.interactives) {
                    if (!clickable.isHidden() && clickable.containsPoint(x, y)) {
                        if (curClickable.contains(clickable)) {
                            // For example, a down at 1000ms then another at 1250ms on the same
                            // element differs by 250, so the element is pressed. A second down at
                            // 1400ms would differ by 400 and count as a fresh down.
                            if (now - clickTimes.get(clickable) <= 300) {
                                pressedViews.add(clickable);
                                candidateViews.remove(clickable);
                            }
                        }
                        // The time is refreshed on every hit, so a third quick down compares
                        // against the second, not the first.
                        clickTimes.put(clickable, now);
                        if (!curClickable.contains(clickable)) {
                            curClickable.add(clickable);
                        }
                    } else {
                        // An element missed by this down stops receiving positions and loses its
                        // recorded time.
                        curClickable.remove(clickable);
                        clickTimes.remove(clickable);
                    }
                }
                // With no press, the current elements get the touch-down point. Pressed
                // elements get a double tap and can no longer be candidates.
                if (pressedViews.isEmpty()) {
                    for (Interactive clickable : curClickable) {
                        clickable.onTouchDown(x, y);
                    }
                } else {
                    for (Interactive clickable : pressedViews) {
                        candidateViews.remove(clickable);
                        clickable.onDoubleTap();
                    }
                }
            }
        } catch (Throwable t) {
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            float x = ev.getX();
            float y = ev.getY();

            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    handleDown(ev, x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    handleMove(ev, x, y);
                    break;
                case MotionEvent.ACTION_UP:
                    handleUp(ev, x, y);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    handleCancel(ev, x, y);
                    break;
                default:
                    break;
            }
            for (OnTouchListener listener : touchListeners) {
                // Listeners receive a null view, and their return values are ignored.
                listener.onTouch(null, ev);
            }
        } catch (Throwable t) {
        }
        // Always consumes the event, so moves and the release keep arriving for the gesture.
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        if (clipRect != null) {
            // The clip applies to everything drawn below, including the children. The rectangle is
            // in this view's own coordinates.
            canvas.clipRect(clipRect);
        }
        super.draw(canvas);
    }

    public Rect getClipRect() {
        return clipRect;
    }

    public void setClipRect(Rect clipRect) {
        this.clipRect = clipRect;
        // Invalidates so the new clip takes effect on the next draw.
        invalidate();
    }

    /**
     * Counts recorded views, which can differ from getChildCount while attaches or removals are
     * still posted.
     */
    public int getMyChildCount() {
        if (childViews != null) {
            return childViews.size();
        } else {
            return super.getChildCount();
        }
    }

    /**
     * Carries a release point from handleUp to message 2, in view pixels. As an inner class, each
     * instance also holds a reference to its TouchLayout.
     */
    public class TouchPoint {
        public float x;
        public float y;

        public TouchPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }
}
