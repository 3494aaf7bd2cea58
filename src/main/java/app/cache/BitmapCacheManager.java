/*
 * Adds handle and buffer bookkeeping to BitmapManager. getHandle loads a bitmap and returns one
 * CacheHandle per path-and-scale key. Buffers made here are recycled together with the inherited
 * entries. When a tracked bitmap is reported newly loaded, its handle goes to the ad controller's
 * SDK. release sets the handle map and controller to null, and getHandle depends on that map.
 */
package app.cache;

import app.ad.splash.AdController;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.HashSet;

public class BitmapCacheManager extends BitmapManager implements ReleaseListener, CacheStore {
    public AdController controller;
    public HashMap<String, CacheHandle> handles = new HashMap<String, CacheHandle>();
    public HashSet<BitmapBuffer> buffers = new HashSet<BitmapBuffer>();

    @Override
    public int getWidth(String path, float scale) {
        return peekEntry(path, scale).getWidth();
    }

    @Override
    public int getHeight(String path, float scale) {
        return peekEntry(path, scale).getHeight();
    }

    public BitmapBuffer createBuffer(int width, int height, Bitmap.Config config) {
        BitmapBuffer buffer = new BitmapBuffer(width, height, config);
        // Tracked so that recycleEntries reaches every buffer this manager handed out.
        buffers.add(buffer);
        return buffer;
    }

    @Override
    public void recycleEntries() {
        // Buffers stay in the set after recycling, so they can be allocated again and are recycled
        // again on the next call.
        for (BitmapBuffer buffer : buffers) {
            buffer.recycle();
        }
        super.recycleEntries();
    }

    @Override
    public synchronized void release() {
        super.release();
        this.handles = null;
        this.controller = null;
    }

    public void setController(AdController controller) {
        this.controller = controller;
    }

    public synchronized CacheHandle getHandle(String path, float scale, int type) {
        loadBitmap(path, scale, type);
        // Handles use the same key as entries, so repeated calls for one path and scale return the
        // same CacheHandle.
        String key = buildKey(path, scale);
        CacheHandle handle = handles.get(key);
        if (handle == null) {
            handle = new CacheHandle(this, path, scale);
            handles.put(key, handle);
        }
        return handle;
    }

    @Override
    public void release(String path, float scale, boolean newLoaded) {
        // Only load notifications are forwarded; releases (false) are ignored.
        if (!newLoaded) {
            return;
        }

        try {
            String key = buildKey(path, scale);
            CacheHandle handle = handles.get(key);
            if (handle == null) {
                return;
            }
            // Any failure is swallowed here, including a null map or controller after release, so
            // a load callback never throws into its caller.
            controller.getSdk().setBitmapInfo(handle);
        } catch (Exception e) {
        }
    }
}
