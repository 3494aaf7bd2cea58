/*
 * Draws one image element of an animated scene and, when a Paint element follows it, lets touch
 * strokes be painted over it. parseImageAttributes reads the XML attributes and picks how the
 * image arrives: a direct load through engineUtil.loadBitmap, a srcid value that rebuilds the file
 * name, a srcExp expression, setSourceBitmap, or setSource, which decodes on a per-view
 * HandlerThread. draw gives a background-decoded bitmap priority, then the brush stroke, then
 * drawContent, which chooses among a MaskElement, xfermode compositing with the parent group's
 * images, and a plain draw. The touch callbacks build strokePath, which the brush's canvas renders
 * on each draw until the brush reports finished.
 */
package app.particles;

import app.listener.BitmapInfo;
import app.scene.Interactive;
import expression.DynamicValue;
import expression.ValueExpression;
import render.XfermodeFactory;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import app.settings.AnimationHost;

/**
 * brushView绘制相关
 */
public class BrushView extends AnimatedFrame implements ValueExpression.ValueListener, Interactive {
    /**
     * Set only through setBrushPaint; draw releases it and sets it back to null once it reports
     * finished, after which touch input is ignored.
     */
    public BrushPainter           brushStroke;
    /**
     * Holds every touch subpath, in touch coordinates minus the stroke offsets; it is not reset
     * between touches.
     */
    public Path                   strokePath;
    /**
     * Last point added to the stroke, in raw touch coordinates, used for the 3 px threshold.
     */
    public float                  lastX;
    public float                  lastY;
    public float                  strokeOffsetX;
    public float                  strokeOffsetY;
    public MaskElement maskElement;
    public Paint                  paint       = null;
    public String                 xfermodeName;
    public String                 src;
    public String                 resolvedSrc;
    public BitmapInfo             imageSource;
    /**
     * Set by setSourceBitmap; when non-null, getBitmap returns it instead of imageSource's bitmap.
     */
    public Bitmap                 cachedBitmap;
    /**
     * Last bitmap drawn by the plain path of drawContent, kept so a frame whose current bitmap is
     * null still shows the previous image.
     */
    public Bitmap                 lastBitmap  = null;
    /**
     * Written by the decode thread and read by draw, both under the view's lock; once set, draw
     * shows only this bitmap.
     */
    public Bitmap                 decodedBitmap;
    public HandlerThread          decodeThread;
    public Handler                decodeHandler;
    /**
     * Options for the background decode; inBitmap points at sourceBitmap so each decode reuses
     * that memory.
     */
    public BitmapFactory.Options decodeOptions;
    public Bitmap                 sourceBitmap;
    public boolean                loadingSource;
    /**
     * Passed unchanged to engineUtil.loadBitmap; the constructor default of 3 is replaced only by
     * a forceLoad attribute that parses as an int.
     */
    public int                    forceLoadMode;
    /**
     * Listener installed by setViewListener; after its first successful call it removes itself and
     * clears this field.
     */
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public BrushView(AnimationHost host) {
        super(host);
        forceLoadMode = 3;
    }

    /**
     * cachedBitmap wins over imageSource; the result is null when neither is set, or when
     * imageSource has no bitmap.
     */
    public Bitmap getBitmap() {
        return cachedBitmap != null ? cachedBitmap
                : imageSource != null ? imageSource.getBitmap() : null;
    }

    public String getSrc() {
        return src;
    }

    public String getXfermode() {
        return xfermodeName;
    }

    @Override
    public boolean onSetAlpha(int alpha) {
        // On API levels up to KITKAT, returning false leaves alpha to the framework; returning
        // true tells View that this view applies alpha itself through paint, which the plain and
        // decoded-bitmap draws pass.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            return false;
        }
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
        }
        // Clamped to 0..255, the range Paint.setAlpha takes; for example 300 becomes 255.
        if (alpha < 0) {
            alpha = 0;
        }
        if (alpha > 255) {
            alpha = 255;
        }
        paint.setAlpha(alpha);
        return true;
    }

    /**
     * Replaces any earlier brush and starts an empty path, then adds this view to
     * engineUtil.brushViews.
     */
    public void setBrushPaint(BrushPainter paint) {
        brushStroke = paint;
        strokePath = new Path();
        // Offsets are captured once here. Later xValue/yValue changes do not shift stroke
        // coordinates.
        strokeOffsetX = xValue.getValue();
        strokeOffsetY = yValue.getValue();
        engineUtil.brushViews.add(this);
    }

    @Override
    public void setSource(final String path) {
        // Sizes the view and prepares a reusable target bitmap synchronously, then queues the
        // pixel decode on the background thread; draw picks up the result after postInvalidate.
        // Every failure is swallowed.
        try {
            synchronized (this) {
                if (loadingSource) {
                    return;
                }
                // With no size set, only the image bounds are read and the view takes them times
                // engineUtil.scale, rounded to nearest by the added 0.5: a 201x101 image at scale
                // 1.5 gives 301.5+0.5 and 151.5+0.5, so 302x152.
                if ((widthValue.getValue() == 0) || (heightValue.getValue() == 0)) {
                    BitmapFactory.Options bitmapInfo = new BitmapFactory.Options();
                    bitmapInfo.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(engineUtil.basePath + path, bitmapInfo);
                    setSize(
                            (int) (bitmapInfo.outWidth * engineUtil.scale + 0.5f),
                            (int) (bitmapInfo.outHeight * engineUtil.scale + 0.5f));
                    requestLayout();
                    if (sourceBitmap == null) {
                        sourceBitmap = Bitmap.createBitmap(bitmapInfo.outWidth,
                                bitmapInfo.outHeight, Bitmap.Config.ARGB_8888);
                        decodeOptions = new BitmapFactory.Options();
                        // inDensity 0 and inScaled false keep the decode at the file's pixel size,
                        // so it fits the bitmap created above.
                        decodeOptions.inDensity = 0;
                        decodeOptions.inScaled = false;
                        decodeOptions.inMutable = true;
                        decodeOptions.inSampleSize = 1;
                        decodeOptions.inBitmap = sourceBitmap;
                    }
                } else if (sourceBitmap == null) {
                    BitmapFactory.Options bitmapInfo = new BitmapFactory.Options();
                    bitmapInfo.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(engineUtil.basePath + path, bitmapInfo);
                    if ((bitmapInfo.outWidth > 0) && (bitmapInfo.outHeight > 0)) {
                        sourceBitmap = Bitmap.createBitmap(bitmapInfo.outWidth,
                                bitmapInfo.outHeight, Bitmap.Config.ARGB_8888);
                        decodeOptions = new BitmapFactory.Options();
                        decodeOptions.inMutable = true;
                        decodeOptions.inSampleSize = 1;
                        decodeOptions.inBitmap = sourceBitmap;
                    }
                }

                // One decode thread per view, created on the first request and reused until the
                // view is detached.
                if (decodeThread == null) {
                    decodeThread = new HandlerThread("");
                    decodeThread.start();
                    decodeHandler = new Handler(decodeThread.getLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            try {
                                synchronized (BrushView.this) {
                                    decodedBitmap = BitmapFactory.decodeFile(
                                            engineUtil.basePath + msg.obj,
                                            decodeOptions);
                                    // An image larger than the reused bitmap decodes to null; it
                                    // gets a bitmap of its own.
                                    if (decodedBitmap == null) {
                                        decodedBitmap = BitmapFactory.decodeFile(
                                                engineUtil.basePath + msg.obj);
                                    }
                                }
                                // Runs off the UI thread, so postInvalidate is used to schedule
                                // the redraw in which draw picks up decodedBitmap.
                                postInvalidate();
                            } catch (Throwable e) {
                            }
                        }
                    };
                }

                // The path travels as msg.obj and is prefixed with engineUtil.basePath on the
                // decode thread; each call queues one decode, and a later one overwrites
                // decodedBitmap.
                Message msg = Message.obtain();
                msg.what = 0;
                msg.obj = path;
                decodeHandler.sendMessage(msg);
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public void onClick() {
    }

    /**
     * Shows in draw only while no background-decoded bitmap exists, since decodedBitmap is checked
     * first.
     */
    public void setSourceBitmap(String path, Bitmap bitmap) {
        src = path;
        cachedBitmap = bitmap;
        invalidate();
    }

    @Override
    public void onTextChanged(String newValue) {
        // Called by the srcExp ValueExpression; each new value is loaded as the image path.
        resolvedSrc = newValue;
        loadSource();
    }

    /**
     * Returns false on any exception or when a required load or child parse fails; the caller gets
     * no detail beyond the printed stack trace.
     */
    public boolean parseImageAttributes(XmlPullParser parser, String elementName) {
        parseAttributes(parser);
        try {
            src = parser.getAttributeValue(null, "src");
            String listener = parser.getAttributeValue(null, "viewlistener");
            setViewListener(listener);
            xfermodeName = parser.getAttributeValue(null, "xfermode");
            // A non-empty xfermode attribute is what creates paint here; drawWithXfermode uses it,
            // and isMasked requires the same attribute.
            if (!TextUtils.isEmpty(xfermodeName)) {
                paint = new Paint();
                paint.setAntiAlias(true);
            }

            if (src != null) {
                // A leading '@' names a resource key resolved through the host variables.
                if (src.charAt(0) == '@') {
                    src = engineUtil.variables.resolve(src.substring(1));
                }

                String id = parser.getAttributeValue(null, "srcid");
                // With srcid, the image is chosen later by onValueChanged("srcid"). The plain
                // src is not loaded here.
                if (id != null) {
                    new DynamicValue(engineUtil, "srcid", id, 0, this, false);
                } else if (!loadSourceFromAttr(parser)) {
                    return false;
                }
            } else {
                String srcExp = parser.getAttributeValue(null, "srcExp");
                if (srcExp != null) {
                    new ValueExpression(engineUtil, srcExp, this);
                }
            }

            // A value that does not parse as an int leaves forceLoadMode unchanged.
            String forceLoad = parser.getAttributeValue(null, "forceLoad");
            if (!TextUtils.isEmpty(forceLoad)) {
                try {
                    forceLoadMode = Integer.parseInt(forceLoad);
                } catch (Throwable e) {
                }
            }

            // Once parseUntilEnd returns, the parser's current element name decides whether a Mask
            // or a brush Paint is attached; any other name attaches neither.
            if (!parseUntilEnd(parser, elementName)) {
                return false;
            }

            if (parser.getName().equals("Mask")) {
                maskElement = new MaskElement(engineUtil, this);
                if (!maskElement.parseMask(parser, "Mask")) {
                    return false;
                }
            } else if (parser.getName().equals("Paint")) {
                if (!parseBrushPaint(parser)) {
                    return false;
                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * On success the brush gets this view as host and is initialised before setBrushPaint captures
     * the offsets; on failure it is recycled and nothing is attached.
     */
    public final boolean parseBrushPaint(XmlPullParser parser) {
        BrushPainter paint = new BrushPainter(engineUtil);
        if (paint.parseAttributes(parser)) {
            paint.setHost(this);
            paint.initPaint();
            setBrushPaint(paint);
        } else {
            paint.recycle();
            return false;
        }

        return true;
    }

    public final boolean loadSourceFromAttr(XmlPullParser parser) {
        resolvedSrc = src;
        if (!loadSource()) {
            return false;
        }
        return true;
    }

    /**
     * Loads resolvedSrc, not src. Unlike setSource, the size taken from the image is not
     * multiplied by engineUtil.scale. An Exception returns false silently; any other Throwable is
     * printed first.
     */
    public boolean loadSource() {
        try {
            imageSource = engineUtil.loadBitmap(resolvedSrc, this, forceLoadMode);
            if ((widthValue.getValue() == 0) || (heightValue.getValue() == 0)) {
                setSize(imageSource.getWidth(), imageSource.getHeight());
            }

            invalidate();
            return true;
        } catch (Exception ignore) {

        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean isHidden() {
        // Never hidden, whatever the view state.
        return false;
    }

    @Override
    public void setPosition(float mouseX, float mouseY) {
        // Example with offsets 20,10 and last point 100,100: a move to 104,101 passes the
        // threshold on x, adds a line to 84,91, and 104,101 becomes the new last point.
        if ((brushStroke != null) && (getVisibility() == View.VISIBLE)) {
            float dx = Math.abs(mouseX - lastX);
            float dy = Math.abs(mouseY - lastY);
            // Moves of 3 px or less on both axes add no segment yet; they add up until one does.
            if ((dx > 3) || (dy > 3)) {
                strokePath.lineTo(mouseX - strokeOffsetX, mouseY - strokeOffsetY);
                lastX = mouseX;
                lastY = mouseY;
            }
            // Redraws even when no segment was added.
            invalidate();
        }
    }

    @Override
    public void onTouchUp(float incrementX, float incrementY) {
        // The path is kept; only the brush's scheduleCalc is triggered.
        if ((brushStroke != null) && (getVisibility() == View.VISIBLE)) {
            brushStroke.scheduleCalc();
        }
    }

    @Override
    public void onTouchCancel(float incrementX, float incrementY) {
    }

    @Override
    public void onTouchDown(float x, float y) {
        if ((brushStroke != null) && (getVisibility() == View.VISIBLE)) {
            lastX = x;
            lastY = y;
            // Each touch-down starts a new subpath at the given point, offset by the captured
            // offsets.
            strokePath.moveTo(x - strokeOffsetX, y - strokeOffsetY);
        }
    }

    @Override
    public boolean containsPoint(float x, float y) {
        // Accepts every point, so hit tests never exclude this view.
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        // Order of precedence: decodedBitmap, then nothing when there is no image at all, then the
        // brush stroke when imageSource exists, otherwise drawContent.
        try {
            synchronized (this) {
                if (decodedBitmap != null) {
                    canvas.drawBitmap(decodedBitmap, null, bounds, paint);
                    return;
                }
            }

            if ((imageSource == null) && (cachedBitmap == null)) {
                return;
            }

            // A brush takes over only when imageSource is set; with just cachedBitmap the brush is
            // skipped and drawContent runs.
            if (imageSource != null) {
                if (brushStroke != null) {
                    // While the brush is not finished, the stroke is drawn into the brush's own
                    // canvas, over the image copied in first, and composited at 0,0. Once it
                    // reports finished, the brush is released and the view hidden.
                    if (!brushStroke.isFinished()) {
                        Bitmap brushBitmap = brushStroke.getOrDrawBitmap();
                        brushStroke.getCanvas().drawPath(strokePath, brushStroke.getPaint());
                        canvas.drawBitmap(brushBitmap, 0, 0, null);
                    } else {
                        brushStroke.recycle();
                        brushStroke = null;
                        setVisibility(View.GONE);
                    }
                    return;
                }
            }

            drawContent(canvas);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDoubleTap() {
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The decode thread goes with the view; setSource starts a new one if it comes back.
        synchronized (this) {
            if (decodeThread != null) {
                // quitSafely lets messages that are already due finish before the looper stops.
                decodeThread.quitSafely();
                decodeThread = null;
            }
        }
    }

    /**
     * A MaskElement, when present, replaces all other drawing; this view's paint and xfermode are
     * not used in that case.
     */
    public final void drawContent(Canvas canvas) {
        MaskElement mask = maskElement;

        if (mask != null) {
            mask.drawMask();
            canvas.drawBitmap(maskElement.getMaskedBitmap(), null, bounds, null);
        } else {
            Bitmap src = getBitmap();

            // True only with a parent group and an xfermode name; only then are the siblings
            // composited.
            if (isMasked()) {
                drawWithXfermode(canvas, src);
            } else {
                if (src != null) {
                    canvas.drawBitmap(src, null, bounds, paint);
                    lastBitmap = src;
                } else if ((lastBitmap != null) && !lastBitmap.isRecycled()) {
                    canvas.drawBitmap(lastBitmap, null, bounds, paint);
                }
            }
        }
    }

    @Override
    public void setTranslationX(float translationX) {
        // A masked view keeps zero translation; its position comes from getRect in
        // drawWithXfermode. An absolute-aligned MaskElement subtracts this translation, so the
        // view is redrawn.
        super.setTranslationX(isMasked() ? 0 : translationX);
        if ((maskElement != null) && (maskElement.getMaskAlign() == 1)) {
            invalidate();
        }
    }

    @Override
    public void setTranslationY(float translationY) {
        super.setTranslationY(isMasked() ? 0 : translationY);
        if ((maskElement != null) && (maskElement.getMaskAlign() == 1)) {
            invalidate();
        }
    }

    public final void drawWithXfermode(Canvas canvas, Bitmap src) {
        if (src != null) {
            // Works in a layer the size of AnimationHost's design area, opened with paint so its
            // alpha applies when the layer is restored. Each image of the parent group is drawn at
            // its own getRect first, then this bitmap with the xfermode, so the mode blends only
            // against those siblings and not against what the canvas held before.
            int save = canvas.saveLayer(0, 0, AnimationHost.designWidth, AnimationHost.designHeight,
                    paint, Canvas.ALL_SAVE_FLAG);
            VectorGroup group = parentGroup;

            if ((group != null) && (group.getImages().size() > 0)) {
                for (BrushView child : parentGroup.getImages()) {
                    Bitmap b = child.getBitmap();
                    Rect r = child.getRect();

                    if (b != null) {
                        canvas.drawBitmap(b, null, r, null);
                    }
                }
            }

            if (!TextUtils.isEmpty(xfermodeName)) {
                paint.setXfermode(XfermodeFactory.create(xfermodeName));
            }
            canvas.drawBitmap(src, null, getRect(), paint);
            // paint is shared with the other draw paths, so the xfermode is cleared right after
            // use.
            paint.setXfermode(null);
            canvas.restoreToCount(save);
        }
    }

    /**
     * Returns bounds shifted by the current x and y values, each edge truncated toward zero:
     * bounds 0,0,100,50 with x 10.7 and y -3.2 give 10,-3,110,46.
     */
    private Rect getRect() {
        Rect rect = new Rect(bounds);
        float dx = xValue.getValue();
        float dy = yValue.getValue();
        rect.left = (int) (rect.left + dx);
        rect.top = (int) (rect.top + dy);
        rect.right = (int) (rect.right + dx);
        rect.bottom = (int) (rect.bottom + dy);
        return rect;
    }

    @Override
    public boolean isMasked() {
        return (parentGroup != null) && !TextUtils.isEmpty(xfermodeName);
    }

    @Override
    public void onValueChanged(String name, float value) {
        if (name == null) {
            return;
        }
        // srcid inserts the value, truncated to int, before the last dot of src: src a/star.png
        // with value 2.9 loads a/star_2.png. Other names go to the superclass.
        if (name.equals("srcid")) {
            int idx = src.lastIndexOf('.');
            resolvedSrc = src.substring(0, idx) + "_" + (int) value + src.substring(idx);
            loadSource();
        } else {
            super.onValueChanged(name, value);
        }
    }

    public final void setViewListener(String listener) {
        try {
            // Only the value 1 installs the listener. On the first layout pass it reports the
            // view's name, when set, and type onGlobalLayout to engineUtil.callback, then
            // unregisters itself. With no callback it returns early and stays registered.
            if (!TextUtils.isEmpty(listener) && "1".equals(listener)) {
                layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        try {
                            if (null == engineUtil || null == engineUtil.callback) {
                                return;
                            }
                            Map<String, Object> params = new HashMap<>();
                            if (!TextUtils.isEmpty(name)) {
                                params.put("name", name);
                            }
                            params.put("type", "onGlobalLayout");
                            engineUtil.callback.onViewUpdate(BrushView.this, params);
                            getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                            layoutListener = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
