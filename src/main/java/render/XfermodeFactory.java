package render;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;

/**
 * Maps the xfermode name a template writes (a PorterDuff mode such as "clear", "dst_out" or
 * "src_in", any case) to its Xfermode. A null or unknown name gives null, which draws normally.
 */
public class XfermodeFactory {

    public static Xfermode create(String name) {
        if (name == null) {
            return null;
        }
        for (PorterDuff.Mode mode : PorterDuff.Mode.values()) {
            // Names are trimmed and matched to the enum name ignoring case, so " Dst_Out " gives
            // DST_OUT; each call makes a new Xfermode.
            if (mode.name().equalsIgnoreCase(name.trim())) {
                return new PorterDuffXfermode(mode);
            }
        }
        return null;
    }
}
