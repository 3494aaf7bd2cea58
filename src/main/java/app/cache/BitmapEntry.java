/*
 * Holds the cached state for one image path at one scale: the decoded bitmap, its dimensions, and
 * weakly held release listeners. The bitmap and size fields are guarded by the instance lock,
 * while the listener set uses its own lock.
 */
package app.cache;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;
import java.util.HashSet;

public class BitmapEntry {

	public String path;

	public float scale;

	public Bitmap bitmap;

	/**
	 * -1 marks an unknown dimension; hasSize needs both set.
	 */
	public int width = -1, height = -1;

	public HashSet<WeakReference<ReleaseListener>> callbacks = new HashSet<WeakReference<ReleaseListener>>();

	public BitmapEntry(String path, float scale) {

		this.path = path;
		this.scale = scale;
	}

	/**
	 * Drops references whose listener has been collected, then returns how many live listeners
	 * remain.
	 */
	public int countCallbacks() {

		synchronized (callbacks) {
			HashSet<WeakReference<ReleaseListener>> newCbs = new HashSet<WeakReference<ReleaseListener>>();
			for (WeakReference<ReleaseListener> rf : callbacks) {
				if (rf.get() != null) {
					newCbs.add(rf);
				}
			}
			callbacks.clear();
			callbacks.addAll(newCbs);
			return callbacks.size();
		}
	}

	public synchronized Bitmap getBitmap() {

		return bitmap;
	}

	public synchronized void setSize(int width, int height) {

		this.width = width;
		this.height = height;
	}

	/**
	 * Listeners are compared by identity, so registering the same object twice keeps one
	 * reference.
	 */
	public void addCallback(ReleaseListener listener) {

		synchronized (callbacks) {
			for (WeakReference<ReleaseListener> rf : callbacks) {
				if (rf.get() == listener) {
					return;
				}
			}
			callbacks.add(new WeakReference<ReleaseListener>(listener));
		}
	}

	/**
	 * Passing null keeps the previous width and height.
	 */
	public synchronized void setBitmap(Bitmap bitmap) {

		this.bitmap = bitmap;
		if (bitmap != null) {
			this.width = bitmap.getWidth();
			this.height = bitmap.getHeight();
		}
	}

	public synchronized int getHeight() {

		return height;
	}

	/**
	 * Listeners run on the caller's thread while the listener-set lock is held.
	 */
	public void notifyCallbacks(boolean newLoaded) {

		synchronized (callbacks) {
			for (WeakReference<ReleaseListener> rf : callbacks) {
				ReleaseListener cb = rf.get();
				if (cb != null) {
					cb.release(path, scale, newLoaded);
				}
			}
		}
	}

	public synchronized int getWidth() {

		return width;
	}

	/**
	 * A second call finds bitmap null and does nothing; the size fields are kept.
	 */
	public synchronized void recycle() {

		if (bitmap == null) {
			return;
		}
		bitmap.recycle();
		bitmap = null;
	}

	public synchronized boolean hasSize() {

		return width != -1 && height != -1;
	}
}
