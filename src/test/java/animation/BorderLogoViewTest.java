package animation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BorderLogoViewTest {
    /** Each drawn logo: the point its centre lands on and its alpha. */
    final List<float[]> logos = new ArrayList<>();
    /**
     * Records each logo's centre and alpha instead of drawing it. The centre is the bitmap's
     * middle mapped through the draw matrix.
     */
    final Canvas canvas = new Canvas(Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888)) {
        @Override
        public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
            float[] centre = {bitmap.getWidth() / 2f, bitmap.getHeight() / 2f};
            matrix.mapPoints(centre);
            logos.add(new float[]{centre[0], centre[1], paint.getAlpha()});
        }
    };

    @Test
    public void restartCirclesFadingLogosAlongTheBorderUntilStop() {
        BorderLogoView view = new BorderLogoView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 100, 60);
        // The border path follows the given size, here the same 100 x 60 as the layout.
        view.restart(100, 60);
        view.onDraw(canvas);
        // 50 copies, the head at the corner, each copy 2 steps (2 x 3.2) behind the one before,
        // wrapping back along the left edge, and fading out without coming back
        assertEquals(50, logos.size());
        assertArrayEquals(new float[]{0, 0, 255}, logos.get(0), 0.01f);
        // The second copy is two steps behind the head and 10 alpha lower (255 to 245).
        assertArrayEquals(new float[]{0, 6, 245}, logos.get(1), 0.01f);
        for (int i = 1; i < 50; i++) {
            float[] p = logos.get(i);
            // Every copy lies on one of the four edges of the 100 x 60 box.
            assertTrue(p[0] < 0.01f || p[0] > 99.99f || p[1] < 0.01f || p[1] > 59.99f);
            assertTrue("copy " + i + " alpha " + p[2], p[2] <= logos.get(i - 1)[2]);
        }
        assertEquals(0, logos.get(49)[2], 0);
        assertTrue(shadowOf(view).wasInvalidated());

        // the next frame moves the head one step on; after stop no further frame is asked for
        logos.clear();
        // Stopped before this draw: the frame is still drawn, but no further invalidate is asked
        // for.
        view.stop();
        shadowOf(view).clearWasInvalidated();
        view.onDraw(canvas);
        // One step on, the head has moved 3 along the top edge.
        assertArrayEquals(new float[]{3, 0, 255}, logos.get(0), 0.01f);
        assertFalse(shadowOf(view).wasInvalidated());
    }
}
