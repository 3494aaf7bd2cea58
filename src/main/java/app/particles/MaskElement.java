/*
 * Draws a masked copy of a BrushView's image into an offscreen bitmap, which that view then draws
 * into its bounds. parseMask must run first: it loads the mask image, builds the xfermode paint
 * and requests a buffer of the parent's size from engineUtil.callback. Each drawMask clears that
 * buffer and draws the parent's bitmap. It then draws the mask image with the xfermode, moved by
 * this element's x and y and rotated about its pivot.
 */
package app.particles;

import render.XfermodeFactory;
import app.listener.BitmapInfo;
import app.settings.AnimationHost;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.xmlpull.v1.XmlPullParser;

/**
 * MaskElement绘制相关
 */
public class MaskElement extends AnimatedFrame {

    /**
     * Supplies the image, bounds and size being masked, and is redrawn when mask values change.
     */
    public BrushView parentView;

    /**
     * Buffer sized once from the parent's width and height at parse time; later size changes do
     * not resize it.
     */
    public BitmapInfo contentSource;
    public Bitmap     maskedBitmap;
    public Canvas     maskCanvas;
    public Paint      paint;

    public String    srcPath;
    public BitmapInfo maskInfo;
    /**
     * 1 for align="absolute", 0 otherwise; an absolute mask cancels out the parent's translation.
     */
    public int        maskAlign;

    public MaskElement(AnimationHost host, BrushView parent) {
        super(host);
        parentView = parent;
    }

    @Override
    public void onValueChanged(String name, float value) {
        super.onValueChanged(name, value);
        // An absolute mask also depends on the parent's translation, so any value change redraws
        // the parent; a relative mask redraws only on width or height.
        if ((maskAlign == 1) || name.equals("width") || name.equals("height")) {
            parentView.invalidate();
        }
    }

    public boolean parseMask(XmlPullParser parser, String elementName) {
        parseAttributes(parser);
        srcPath = parser.getAttributeValue(null, "src");
        String maskMode = parser.getAttributeValue(null, "xfermode");
        String alignType = parser.getAttributeValue(null, "align");
        if ((alignType != null) && alignType.equals("absolute")) {
            maskAlign = 1;
        } else {
            maskAlign = 0;
        }

        // On a failed load the paint and buffer are never created, and the caller gets false.
        if (!loadMask()) {
            return false;
        }

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setXfermode(XfermodeFactory.create(maskMode));

        contentSource = engineUtil.callback.createBitmapBuffer((int) parentView.widthValue.getValue(),
                (int) parentView.heightValue.getValue(), Bitmap.Config.ARGB_8888);

        return true;
    }

    public final boolean loadMask() {
        try {
            // Uses load mode 3 with the parent as requester; the size falls back to the mask
            // image's size when width or height is 0.
            maskInfo = engineUtil.loadBitmap(srcPath, parentView, 3);
            if ((widthValue.getValue() == 0) || (heightValue.getValue() == 0)) {
                setSize(maskInfo.getWidth(), maskInfo.getHeight());
            }

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public void drawMask() {
        Bitmap target = contentSource.getBitmap();

        if (target == null) {
            return;
        }

        // The canvas is rebuilt only when the buffer hands out a different bitmap.
        if (target != maskedBitmap) {
            maskedBitmap = target;
            maskCanvas = new Canvas(maskedBitmap);
        }

        // Cleared to transparent each frame, so earlier frames do not show through.
        maskedBitmap.eraseColor(0);

        Bitmap src = parentView.getBitmap();
        if (src != null) {
            maskCanvas.drawBitmap(src, null, parentView.bounds, null);
        }

        maskCanvas.save();
        // Example: mask x 50 and parent translationX 20 give a shift of 30, which together with
        // the view's own 20 puts the mask 50 from the view's untranslated origin.
        if (maskAlign == 1) {
            maskCanvas.translate(xValue.getValue() - parentView.getTranslationX(),
                    yValue.getValue() - parentView.getTranslationY());
        } else {
            maskCanvas.translate(xValue.getValue(), yValue.getValue());
        }

        maskCanvas.rotate(rotation.getValue(), pivotXValue.getValue(), pivotYValue.getValue());
        Bitmap mask = maskInfo.getBitmap();

        if (mask != null) {
            maskCanvas.drawBitmap(mask, null, bounds, paint);
        }

        // restore undoes the translate and rotate, so they do not pile up across frames.
        maskCanvas.restore();
    }

    public int getMaskAlign() {
        return maskAlign;
    }

    public Bitmap getMaskedBitmap() {
        return maskedBitmap;
    }
}
