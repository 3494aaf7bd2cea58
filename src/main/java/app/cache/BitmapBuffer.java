/*
 * Keeps one bitmap of fixed width, height and config, created in the constructor and able to be
 * recycled and then created again. Every method except the constructor synchronizes on the
 * instance, so recycling and reading never run at the same time.
 */
package app.cache;

import app.listener.BitmapInfo;

import android.graphics.Bitmap;

public class BitmapBuffer implements BitmapInfo {
    public int width;
    public int height;
    public Bitmap.Config config;
    public Bitmap bitmap;

    public BitmapBuffer(int width, int height, Bitmap.Config config) {
        this.width = width;
        this.height = height;
        this.config = config;
        allocate();
    }

    public synchronized void allocate() {
        // A second call while a bitmap is held keeps the existing one; after recycle it builds a
        // fresh bitmap from the stored size and config.
        if (bitmap != null) {
            return;
        }
        bitmap = Bitmap.createBitmap(width, height, config);
    }

    public synchronized void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
            // Clearing the field makes getBitmap return null rather than a recycled bitmap, and
            // lets allocate rebuild it.
            bitmap = null;
        }
    }

    @Override
    public synchronized int getWidth() {
        return width;
    }

    @Override
    public synchronized int getHeight() {
        return height;
    }

    @Override
    public synchronized Bitmap getBitmap() {
        return bitmap;
    }
}
