/*
 * Decodes image bytes into bitmaps, keeping one Entry per path-and-scale key. getBitmap finds or
 * creates the Entry through obtain, then the Entry decodes, resizes and remembers the result
 * through a weak reference only, so later calls reuse it until it is collected or recycled. obtain
 * never removes entries from the map.
 */
package app.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class BitmapCache {
    public HashMap<String, Entry> entries;

    public BitmapCache() {
        entries = new HashMap<String, Entry>();
    }

    public final Entry obtain(String path, float scale, int width, int height) {
        // The key joins path and the float's string form, e.g. "a.png" with 1.5 gives "a.png_1.5".
        // Width and height are not part of it, so the first caller's size is the one an Entry
        // keeps.
        String key = buildKey(path, scale);

        synchronized (this) {
            Entry entry = entries.get(key);

            if (entry == null) {
                entry = new Entry(path, scale, width, height);
                entries.put(key, entry);
            }

            return entries.get(key);
        }
    }

    public Bitmap getBitmap(String path, float scale, int width, int height, byte[] data) {
        Entry entry = obtain(path, scale, width, height);
        return entry.decode(data);
    }

    public String buildKey(String path, float scale) {
        return path + "_" + scale;
    }

    public class Entry {
        public String path;
        public float scale;
        public int width;
        public int height;
        public WeakReference<Bitmap> bitmapRef;

        public Entry(String path, float scale, int width, int height) {
            this.path = path;
            this.scale = scale;
            this.width = width;
            this.height = height;
        }

        /**
         * Synchronized per Entry, so concurrent callers for one key decode once and the later one
         * finds the stored bitmap.
         */
        public synchronized Bitmap decode(byte[] data) {
            if (bitmapRef != null) {
                Bitmap bitmap = bitmapRef.get();
                if (bitmap != null && !bitmap.isRecycled()) {
                    return bitmap;
                }
            }

            // With nothing cached and no bytes given, null is returned even though the path is
            // known.
            if (data == null) {
                return null;
            }

            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

            if (bitmap == null) {
                // When the given bytes fail to decode, bytes are fetched from FileBytesCache for
                // the path and decoded instead.
                FileBytesCache cache = new FileBytesCache();
                byte[] bs = cache.getFileBytes(path);
                bitmap = BitmapFactory.decodeByteArray(bs, 0, bs.length);
            }

            if (bitmap == null) {
                return null;
            }

            // Unscaled entries and the 480x854 layout are resized to the exact target size;
            // everything else is scaled by the factor.
            if (scale == -1 || (width == 480 && height == 854)) {
                // Already at the target size means no copy and no recycle.
                if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
                    Bitmap outputBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                    bitmap.recycle();
                    bitmap = outputBitmap;
                }
            } else if (scale != 1) {
                // A scale of 1 leaves the bitmap untouched. Other factors multiply both sides,
                // e.g. 200x100 at scale 0.5 becomes 100x50.
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                Bitmap outputBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // The source is recycled once the scaled copy exists, because only the copy is
                // cached and returned.
                bitmap.recycle();
                bitmap = outputBitmap;
            }

            // Held weakly, so the bitmap can be reclaimed once callers drop it, and the next
            // decode call then rebuilds it from data.
            bitmapRef = new WeakReference<Bitmap>(bitmap);
            return bitmapRef.get();
        }
    }
}
