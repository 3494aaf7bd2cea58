/*
 * Gives a lazy view of one path-and-scale bitmap held in a CacheStore. Construction loads it with
 * type 1 and registers the handle as its listener. Size and bitmap queries then go back to the
 * store on each call, the bitmap with type 0.
 */
package app.cache;

import app.listener.BitmapInfo;

import android.graphics.Bitmap;

public class CacheHandle implements BitmapInfo, ReleaseListener {
    public CacheStore store;
    public String path;
    public float scale;

    public CacheHandle(CacheStore store, String path, float scale) {
        this.store = store;
        this.path = path;
        this.scale = scale;
        store.loadBitmap(path, scale, 1);
        this.store.addCallback(path, scale, this);
    }

    @Override
    public void release(String path, float scale, boolean newLoaded) {
        // Passes events straight back to the store; BitmapCacheManager then hands this handle to
        // the SDK on a new load.
        store.release(path, scale, newLoaded);
    }

    @Override
    public int getWidth() {
        return store.getWidth(path, scale);
    }

    @Override
    public int getHeight() {
        return store.getHeight(path, scale);
    }

    @Override
    public Bitmap getBitmap() {
        return store.loadBitmap(path, scale, 0);
    }
}
