/*
 * Keeps an off-screen ARGB bitmap that is painted through getCanvas and getPaint, and measures how
 * much of it has been wiped to transparent. parseAttributes reads the name, weight, clear percent,
 * color and blend mode. initPaint then builds the stroke paint and fills the bitmap with the color
 * or the host's image, so it needs setHost called first. scheduleCalc debounces a pixel count onto
 * a private handler thread, which publishes the percentage as the variable "<name>.wipe" and sets
 * finished at the threshold. recycle stops that thread before freeing the bitmap.
 */
package app.particles;

import app.listener.BitmapInfo;
import app.settings.AnimationHost;
import expression.DynamicValue;
import render.XfermodeFactory;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Xfermode;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import org.xmlpull.v1.XmlPullParser;

public class BrushPainter implements DynamicValue.AttributeListener {
    public static final float DEF_CLEAR_PERCENT = 60.0f;
    public String name;
    public DynamicValue weightAttr;
    public DynamicValue clearPercentAttr;
    public Bitmap bitmap;
    public Paint paint;
    public Canvas canvas;
    public int color;
    public String xfermodeName;
    public BrushView host;
    public AnimationHost owner;
    public boolean recycled;
    /**
     * Set once the bitmap has had its first fill (color or host image), so getOrDrawBitmap copies
     * the image at most once.
     */
    public boolean bitmapDrawn;

    /**
     * Written by calcTask on the handler thread and read through isFinished on other threads,
     * hence volatile.
     */
    public volatile boolean finished = false;
    public HandlerThread handlerThread;
    public Handler handler;
    /**
     * Runs on handlerThread. It reads the live bitmap, so recycle() drops a queued pass and waits
     * for a running one before the bitmap goes.
     */
    public Runnable calcTask = new Runnable() {
        @Override
        public void run() {
            if (bitmap != null && !bitmap.isRecycled() && host != null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int total = width * height;
                int[] pixels = new int[total];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                // Count fully transparent pixels to get the wiped percentage
                float cleared = 0f;
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < height; y++) {
                        int color = pixels[x + y * width];
                        // Only a pixel that equals exactly 0 counts, so an alpha-0 pixel with
                        // leftover color bits is not treated as cleared.
                        if (color == 0) {
                            cleared++;
                        }
                    }
                }
                // A bitmap with nothing wiped posts no progress at all, and the total check keeps
                // the division away from zero.
                if (cleared > 0 && total > 0) {
                    // The cast truncates: on a 100x100 bitmap, 5,999 clear pixels give 59, so a
                    // threshold of 60 is only met at 6,000.
                    int num = (int) (cleared * 100f / total);
                    postProgress(num);
                    if (num >= clearPercentAttr.getValue()) {
                        // postInvalidate is used because this runs off the UI thread; progress is
                        // then reported twice, the measured value and then 100.
                        finished = true;
                        host.postInvalidate();
                        postProgress(100);
                    }
                }
            }
        }
    };

    public BrushPainter(AnimationHost owner) {
        this.owner = owner;
        owner.brushPainters.add(this);
        handlerThread = new HandlerThread("brush_paint");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public void onValueChanged(String attributeName, float attributeValue) {
        if (attributeName == null)
            return;
        if (attributeName.equals("weight")) {
            if (weightAttr != null) {
                paint.setStrokeWidth(attributeValue);
            }
        }
    }

    public void scheduleCalc() {
        // Each call drops any pending pass and reposts it 50 ms out, so a burst of calls yields
        // one count 50 ms after the last; a pass already running is not stopped.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(calcTask, 50);
    }

    public final void postProgress(int progress) {
        // Does nothing when name is null or empty; the progress is stored as a string.
        if (!TextUtils.isEmpty(name))
            owner.variables.setVariable(name + ".wipe", "" + progress);
    }

    public void setHost(BrushView host) {
        this.host = host;
    }

    /**
     * Returns false when parsing throws, for example on a bad color.
     */
    public boolean parseAttributes(XmlPullParser xmlParser) {
        try {
            name = xmlParser.getAttributeValue(null, "name");
            String weight = xmlParser.getAttributeValue(null, "weight");
            weightAttr = new DynamicValue(owner, "weight", weight, 0f, this, true);

            String percent = xmlParser.getAttributeValue(null, "clear_percent");
            clearPercentAttr = new DynamicValue(owner, "clear_percent", percent, DEF_CLEAR_PERCENT, this, false);

            String colorName = xmlParser.getAttributeValue(null, "color");
            String modeName = xmlParser.getAttributeValue(null, "xfermode");

            // An unrecognized color makes parseColor throw, and the catch below returns false;
            // fields set before that point keep their new values.
            if (!TextUtils.isEmpty(colorName))
                this.color = Color.parseColor(colorName);

            // Values above 100 become 100 and exactly 0 becomes DEF_CLEAR_PERCENT; anything else
            // is kept as is.
            if (clearPercentAttr.getValue() > 100) {
                clearPercentAttr.setValue(100);
            } else if (clearPercentAttr.getValue() == 0) {
                clearPercentAttr.setValue(DEF_CLEAR_PERCENT);
            }

            if (!TextUtils.isEmpty(modeName)) {
                this.xfermodeName = modeName;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean isFinished(){
        return finished;
    }

    /**
     * Lazily copies the host image in when it was not ready during initPaint; a solid color fill
     * sets bitmapDrawn, so the image is not drawn over it.
     */
    public Bitmap getOrDrawBitmap() {
        if (bitmapDrawn == false) {
            Bitmap bmp = host.imageSource.getBitmap();
            if (bmp != null) {
                canvas.drawBitmap(bmp, 0, 0, null);
                bitmapDrawn = true;
            }
        }
        return bitmap;
    }

    public Paint getPaint() {
        return paint;
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public void initPaint() {
        this.paint = new Paint();
        paint.setAntiAlias(true);
        // The stroke color itself is fully transparent, so what a stroke does to the bitmap
        // depends on the xfermode from XfermodeFactory.
        paint.setAlpha(0x00);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(weightAttr.getValue());
        Xfermode xfermode = XfermodeFactory.create(xfermodeName);
        paint.setXfermode(xfermode);
        BitmapInfo bmp = host.imageSource;
        if (bmp != null) {
            // The bitmap matches the host image's size; with no imageSource, bitmap and canvas
            // stay null.
            bitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            // A nonzero color wins over the image; a color of 0, whether unset or parsed as
            // transparent black, falls back to the image.
            if (color != 0) {
                canvas.drawColor(color);
                bitmapDrawn = true;
            } else {
                Bitmap bgbmp = host.imageSource.getBitmap();
                if (bgbmp != null) {
                    canvas.drawBitmap(bgbmp, 0, 0, null);
                    bitmapDrawn = true;
                }
            }
        }
        host.invalidate();
    }

    /**
     * Idempotent. A queued calcTask is removed, and the handler thread quits once a running one
     * has ended, before the bitmap is recycled.
     */
    public void recycle() {
        if (recycled) return;
        handler.removeCallbacksAndMessages(null);
        // quitSafely lets the message being handled finish, and join waits for the thread to end;
        // an interrupted join is ignored and the bitmap is still recycled.
        handlerThread.quitSafely();
        try {
            handlerThread.join();
        } catch (InterruptedException e) {
        }
        if (bitmap != null && !bitmap.isRecycled())
            bitmap.recycle();
        canvas = null;
        recycled = true;
    }
}
