/*
 * Defines what CacheHandle needs: sizes and bitmaps looked up by path and scale, and registration
 * for load and release callbacks.
 */
package app.cache;

import android.graphics.Bitmap;

public interface CacheStore {
    int getWidth(String path, float scale);

    int getHeight(String path, float scale);

    Bitmap loadBitmap(String path, float scale, int type);

    void addCallback(String path, float scale, ReleaseListener listener);

    void release(String path, float scale, boolean newLoaded);
}
