/*
 * Animates a logo bitmap that runs clockwise around the view's rectangular edge, followed by a
 * trail of fading copies of itself. setupPath must run first, either directly or through restart,
 * because onDraw returns early while the path or paint is null. Each frame draws the trail and
 * moves the head one step. While running is true, the frame then calls invalidate to request the
 * next one, and start and stop only flip that flag.
 */
package animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;

import com.ss.lib_ads.R;

public class BorderLogoView extends View {

    private Paint mPaint;
    private Bitmap logoBitmap;
    private int bWidth, bHeight;
    private PathMeasure pathMeasure;
    private Path path;
    private float length;
    private double step;
    private float offset;
    private float[] position, tangent;
    private Matrix matrix;
    /**
     * The perimeter is cut into 100 steps, and half that many logo copies are drawn, two steps
     * apart.
     */
    private static final int POINT_COUNT = 100;
    private boolean clear;
    private boolean running;

    public BorderLogoView(Context context) {
        this(context, null);
    }

    public BorderLogoView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public BorderLogoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void drawFrame(Canvas canvas) {
        canvas.drawPath(path, mPaint);
        for (int i = 0; i < POINT_COUNT / 2; i++) {
            // Copy i sits 2*i steps behind the head, and a negative distance wraps round to the
            // end of the loop. Example: a 100x50 view has length 300 and step 3, so with offset 6,
            // copy 5 gets 6-30=-24, which becomes 276.
            int distance = (int)(offset - i * 2 * step);
            if (distance < 0) {
                distance += length;
            }
            pathMeasure.getPosTan(distance, position, tangent);
            matrix.reset();
            // Shifting by minus half the bitmap size centres the bitmap on the origin. The
            // rotation to the tangent angle then turns it about its middle, before it is moved
            // onto the path point.
            matrix.postTranslate(-bWidth, -bHeight);
            float degrees = (float) (Math.atan2(tangent[1], tangent[0]) * 180.0 / Math.PI);
            matrix.postRotate(degrees);
            matrix.postTranslate(position[0], position[1]);
            Paint paint = new Paint();
            // Alpha falls by 10 per copy, from 255 down to 0 from the 27th copy on.
            paint.setAlpha(Math.max(0, 255 - i * 10));
            canvas.drawBitmap(logoBitmap, matrix, paint);
        }
        // The head moves one step per frame, so a full lap takes 100 frames before offset resets.
        offset += step;
        if (offset >= length) {
            offset = 0;
        }
        // After stop, the current frame is still drawn, but no further frame is requested.
        if(running) {
            invalidate();
        }
    }

    public void start(){
        running = true;
        invalidate();
    }
    public void restart(int width, int height){
        setupPath(width, height);
        offset = 0;
        clear = false;
        running = true;
        invalidate();
    }

    public void stop(){
        running = false;
    }

    public void setupPath(int width, int height){
        mPaint = new Paint();
        // The border is stroked transparent, so only the logos are visible.
        mPaint.setColor(Color.TRANSPARENT);
        mPaint.setStrokeWidth(0);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);//设置抗锯齿

        logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ad_logo);
        bWidth = logoBitmap.getWidth() / 2;
        bHeight = logoBitmap.getHeight() / 2;
        path = new Path();
        path.lineTo(width, 0);
        path.lineTo(width, height);
        path.lineTo(0, height);
        path.lineTo(0, 0);
        path.close();
        // forceClosed=true also measures the closing edge, so length is the full perimeter,
        // 2*(width+height).
        pathMeasure = new PathMeasure(path, true);
        length = pathMeasure.getLength();
        step = length / POINT_COUNT;
        offset = 0.0f;
        position = new float[2];
        tangent = new float[2];
        matrix = new Matrix();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(getHeight() <= 0) return;
        if(path == null || mPaint == null) return;
        drawFrame(canvas);
    }

}
