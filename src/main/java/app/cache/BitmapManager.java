/*
 * Caches decoded bitmaps per path-and-quality key and loads them at a chosen urgency. loadBitmap
 * clamps the caller's priority into a level: level 0 only returns what is cached, levels 2 and 3
 * queue work for a background HandlerThread, and level 4 decodes on the calling thread. The
 * worker's LoadHandler either preloads file bytes or decodes through fetchFromSource, stores the
 * bitmap on its BitmapEntry, and posts to the main looper, where notifyCallbacks reaches the
 * entry's listeners. release stops the worker, recycles recorded bitmaps and clears the maps.
 */
package app.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;

public class BitmapManager {

	public HashMap<String, BitmapEntry> entriesByKey = new HashMap<String, BitmapEntry>();

	public FileBytesCache fileCache = new FileBytesCache();

	public BitmapCache imageLoader = new BitmapCache();

	public Handler mainHandler = new Handler(Looper.getMainLooper());

	public int concurrency = 1;

	public HandlerThread thread;

	public LoadHandler workerHandler;

	/**
	 * Each entry is recorded once, with an estimated cost of width × height × 4 bytes;
	 * recycleEntries walks this list.
	 */
	public ArrayList<BitmapEntry> entryList = new ArrayList<BitmapEntry>();
	public HashMap<BitmapEntry, Long> sizes = new HashMap<BitmapEntry, Long>();

	public BitmapManager() {

		startThread();
	}

	public synchronized void setConcurrency(int concurrency) {

		this.concurrency = concurrency;
	}

	public boolean mLowMemory = false;
	/**
	 * Starts at -1 so the first request sees 0. It is never reset, so in low-memory mode only the
	 * first concurrency requests are forced to level 4.
	 */
	public int requestCounter = -1;
	public int mMaxLoadingIndex = 4;
	public int mMinLoadingIndex = 0;


	/**
	 * Example with the default bounds 0 and 4: priority 7 becomes level 4, -2 becomes 0, and 3
	 * stays 3. Level 1 only records the size and starts no load.
	 */
	public Bitmap loadBitmap(String imgPath, float quality, int priority) {

		int level;
		synchronized (this) {
			requestCounter++;

			if (priority > mMaxLoadingIndex) {
				level = mMaxLoadingIndex;
			} else {
				level = priority < mMinLoadingIndex ? mMinLoadingIndex : priority;
			}
			if (mLowMemory) {
				if (requestCounter < concurrency) {
					level = 4;
				}
			}
		}
		BitmapEntry entry = getEntry(imgPath, quality, true);

		// 读取缓存中 已经被解码的bitmap, 若已经存在 直接返回
		Bitmap bitmap = entry.getBitmap();
		if (bitmap != null || level == 0) {
			return bitmap;
		}

		// 获取并缓存bitmap的大小
		try {
			// Bounds are decoded once per entry and skipped at level 4, where the full decode sets
			// the size. Quality -1 takes the size from setRequestedSize; otherwise bounds are
			// scaled and rounded, so 1000×600 at 0.5 gives 500×300, estimated at 600000 bytes.
			if (level != 4 && !entry.hasSize()) {
				BitmapFactory.Options bitmapOpts = decodeBounds(imgPath);

				if (quality == -1.0f) {
					int reqW, reqH;
					synchronized (this) {
						reqW = reqWidth;
						reqH = reqHeight;
					}
					entry.setSize(reqW, reqH);
				} else {
					entry.setSize((int) (bitmapOpts.outWidth * quality + 0.5f),
							(int) (bitmapOpts.outHeight * quality + 0.5f));
				}


				// estimated memory use: 4 bytes per pixel
				int size = entry.getWidth() * entry.getHeight();
				synchronized (this) {
					if (!sizes.containsKey(entry)) {
						sizes.put(entry, Long.valueOf(size * 4L));
						entryList.add(entry);
					}

				}
			}
		} catch (Exception e) {
		}
		// bounds decode ok
		// levels 2 and 3 queue a background load, level 4 decodes right away
		try {
			switch (level) {
				case 2:
					enqueueLoad(entry, true);
					break;
				case 3:
					enqueueLoad(entry, false);
					break;
			}
		} catch (Exception e) {
		}
		// The entry is recorded here if the bounds step did not record it.
		if (level == 4) {
			final Bitmap loadedBitmap = fetchFromSource(imgPath,
					quality);
			if (null != loadedBitmap) {
				entry.setBitmap(loadedBitmap);

				int size = entry.getWidth() * entry.getHeight();
				synchronized (this) {
					if (!sizes.containsKey(entry)) {
						sizes.put(entry, Long.valueOf(size * 4L));
						entryList.add(entry);
					}

				}
				postNotify(imgPath, quality, true);
			}
		}
		return entry.getBitmap();
	}

	public void addCallback(String path, float quality,
			ReleaseListener listener) {

		getEntry(path, quality, true).addCallback(listener);
	}

	public final BitmapFactory.Options decodeBounds(String path) {

		BitmapFactory.Options bitmapOpts = new BitmapFactory.Options();
		bitmapOpts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bitmapOpts);
		return bitmapOpts;
	}

	public final synchronized void waitLoadingComplete() {

	}

	public boolean released = false;
	public boolean cacheEnabled = true;

	public int reqWidth = -1, reqHeight = -1;

	/**
	 * The exact pair 480×853 is stored as 480×854; any other size is kept as given.
	 */
	public synchronized void setRequestedSize(int maxWidth, int maxHeight) {

		if (maxWidth == 480 && maxHeight == 853) {
			maxHeight = 854;
		}
		reqWidth = maxWidth;
		reqHeight = maxHeight;
	}

	public synchronized void setLoadDelay(long delay) {

		if (workerHandler == null) {
			workerHandler = new LoadHandler(thread.getLooper());
		}
		workerHandler.setDelay(delay);
	}

	/**
	 * what 0 only preloads file bytes and what 1 decodes. A message with the same what and entry
	 * already pending is not queued twice, and nothing is queued while cacheEnabled is false.
	 */
	public final synchronized void enqueueLoad(BitmapEntry entry, boolean isLowLevel) {

		if (workerHandler == null) {
			workerHandler = new LoadHandler(thread.getLooper());
		}
		if (!cacheEnabled) {
			return;
		}

		int what = isLowLevel ? 0 : 1;
		if (workerHandler.hasMessages(what, entry)) {
			return;
		}
		Message msg = workerHandler.obtainMessage(what, entry);
		workerHandler.sendMessage(msg);
	}

	public final synchronized BitmapEntry getEntry(String imgPath, float quality,
			boolean create) {

		// Example keys: "/a.png_0.5" and "/a.png_-1.0", so one path at different qualities gets
		// separate entries.
		String key = buildKey(imgPath, quality);
		BitmapEntry entry = entriesByKey.get(key);
		if (create && entry == null) {
			entry = new BitmapEntry(imgPath, quality);
			entriesByKey.put(key, entry);
		}
		return entry;
	}

	public final void startThread() {

		thread = new HandlerThread("BitmapManager", -1);
		thread.start();
	}

	public synchronized void wakeLoader() {

		if (workerHandler == null)
			return;
		workerHandler.clearDelay();
	}

	/**
	 * The request size is passed only when quality is -1, otherwise 0×0. Any Throwable, or a null
	 * imageLoader after release, yields null.
	 */
	public final Bitmap fetchFromSource(String path, float quality) {

		Bitmap bitmap = null;
		int reqW = 0, reqH = 0;
		if (quality == -1.0f) {
			synchronized (this) {
				reqW = reqWidth;
				reqH = reqHeight;
			}
		}
		try {
			if (imageLoader != null) {
				bitmap = imageLoader.getBitmap(path, quality, reqW, reqH,
						fileCache.getFileBytes(path));
			}
		} catch (Throwable e) {
		}
		return bitmap;
	}

	public final void notifyCallbacks(String imgPath, float quality,
			boolean newLoaded) {

		if (released)
			return;

		// Returns early when no entry exists for the key or no listener is still reachable.
		BitmapEntry entry = getEntry(imgPath, quality, false);
		if (entry == null || entry.countCallbacks() == 0) {
			return;
		}
		entry.notifyCallbacks(newLoaded);

	}

	public synchronized void clearCache() {

		flushCache();
		fileCache.clear();
	}

	/**
	 * released is set first, so the postNotify calls made by recycleEntries do nothing. stopWorker
	 * sets quit, so a decode finishing on the worker recycles its result instead of storing it.
	 */
	public synchronized void release() {

		released = true;

		stopWorker();
		recycleEntries();
		clearCache();

		thread.quit();

		waitLoadingComplete();

		entriesByKey.clear();
		fileCache.clear();
		imageLoader = null;

		entryList.clear();
		sizes.clear();

	}

	public synchronized BitmapEntry peekEntry(String path, float quality) {

		String key = buildKey(path, quality);

		return entriesByKey.get(key);

	}

	public class LoadHandler extends Handler {
		public volatile boolean quit = false;
		public volatile boolean delayed = false;
		public volatile long delay = 0;



		public LoadHandler(Looper looper) {
			super(looper);
		}

		// handle of background thread
		@Override
		public void handleMessage(Message msg) {

			if (quit)
				return;
			synchronized (this) {
				// One message consumes a pending delay: it waits up to delay ms, or until
				// clearDelay notifies, then clears the flag. A delay of 0 makes wait block until
				// that notify.
				if (delayed) {
					try {
						this.wait(delay);
					} catch (InterruptedException e) {
					}
					delayed = false;
				}
			}
			// quit is checked again because release may have run during the wait.
			if (quit)
				return;

			BitmapEntry entry = (BitmapEntry) msg.obj;

			if (entry.getBitmap() != null)
				return;

			if (msg.what == 0) {
				// preload low
				fileCache.getFileBytes(entry.path);
			} else {
				Bitmap newBitmap = fetchBitmap(
						BitmapManager.this, entry.path, entry.scale);
				if (newBitmap != null) {
					if (quit) {
						newBitmap.recycle();
						return;
					}
					entry.setBitmap(newBitmap);
					postNotifyOn(
							BitmapManager.this, entry.path,
							entry.scale, true);
				}
			}

		}

		public synchronized void clearDelay() {

			delayed = false;
			this.notify();
		}

		public synchronized void setDelay(long delay) {

			delayed = true;
			this.delay = delay;
		}

		/**
		 * Only what-0 preload messages are removed; queued decode messages stay but return at the
		 * quit check.
		 */
		public synchronized void quitWorker(boolean quit) {

			this.quit = quit;
			clearDelay();
			removeMessages(0);
		}


	}

	public String buildKey(String path, float quality) {

		return path + "_" + quality;
	}

	public synchronized void stopWorker() {

		if (workerHandler == null) {
			return;
		}
		workerHandler.quitWorker(true);
		workerHandler = null;

	}

	/**
	 * Recycles every recorded bitmap and posts a notice with newLoaded false for each.
	 */
	public synchronized void recycleEntries() {

		flushTasks();
		for (int i = 0; i < entryList.size(); i++) {
			BitmapEntry entry = entryList.get(i);
			entry.recycle();
			postNotify(entry.path, entry.scale, false);
		}
	}

	public final synchronized void flushCache() {

	}

	public static Bitmap fetchBitmap(BitmapManager bitmapManager,
			String path, float quality) {

		return bitmapManager.fetchFromSource(path, quality);
	}

	public final void postNotify(final String path, final float quality,
			final boolean newLoaded) {

		if (released)
			return;

		// Posting to the main looper makes listeners run on the main thread.
		mainHandler.post(new Runnable() {

			@Override
			public void run() {

				notifyCallbacksOn(BitmapManager.this, path,
						quality, newLoaded);
			}
		});

	}

	public final synchronized void flushTasks() {

	}

	public static void notifyCallbacksOn(
			BitmapManager bitmapManager, String path, float quality,
			boolean newLoaded) {

		bitmapManager.notifyCallbacks(path, quality, newLoaded);
	}

	public static void postNotifyOn(
			BitmapManager bitmapManager, String path, float quality,
			boolean newLoaded) {

		bitmapManager.postNotify(path, quality, newLoaded);
	}
}
