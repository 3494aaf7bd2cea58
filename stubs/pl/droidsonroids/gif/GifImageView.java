/*
 * Stand-in for android-gif-drawable's GifImageView (pl.droidsonroids.gif), whose GIF decoder is an
 * Android native library: a plain ImageView, so a GIF set on it shows the drawable's first frame
 * and does not animate.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    /**
     * Only the Context constructor here; the library also has XML-inflation constructors.
     */
    public GifImageView(Context context) {
        super(context);
    }
}
