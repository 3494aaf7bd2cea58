/*
 * Keeps SplashAdView instances keyed by view id and sends show, mute, hide and remove requests to
 * them, ignoring any view that is not a SplashAdView. createView returns a SplashView at once but
 * loads it on the main thread later, and adds it to the map only then, so the map can trail behind
 * the views already handed out. setContext has to be called first; without a context createView
 * returns null.
 */
package app.ad.splash;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import ads.data.AdData;

import java.util.HashMap;
import java.util.Map;

public class AdViewManager {

	private HashMap<String, SplashAdView> views = new HashMap<String, SplashAdView>();
	private Context context;

	public synchronized void setContext(Context context) {
		this.context = context;
	}

	public synchronized void releaseView(View view) {
		try {
			if (null != view && view instanceof SplashAdView) {
				((SplashAdView) view).hide();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void setViewMuted(View view, boolean mute) {
		try {
			if (null != view && view instanceof SplashAdView) {
				((SplashAdView) view).setVideoMute(mute);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Destroys the view once it is idle and drops its id from the map; a view removed before its
	 * posted load ran is not in the map yet.
	 */
	public synchronized void removeView(View view) {
		try {
			if (null != view && view instanceof SplashAdView) {
				((SplashAdView) view).destroyWhenIdle();
				if (null != views) {
					if (views.containsKey(((SplashAdView) view).getViewId())) {
						views.remove(((SplashAdView) view).getViewId());
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public View createView(Activity parent, String path, final int width, final int height, final boolean autoShow,
			HashMap<AdData.Key, Object> adSettings,
			AdData.Listener iAdAppListener, int wHMode, Map params, int mAppId) {
		if (context == null) {
			return null;
		}
		final SplashAdView splashAd = new SplashView(parent, context, mAppId, path,
				adSettings, wHMode, params, iAdAppListener);
		// The load is posted to the main looper, so the caller gets the view before loadAd runs,
		// even when the call comes from the main thread.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// a view removed before this runs was destroyed (its work thread is gone)
					if(splashAd == null || context == null || splashAd.workThread == null)
						return;
					splashAd.loadAd(width, height);
					if (views != null) {
						views.put(splashAd.getViewId(), splashAd);
					}
					// Without autoShow the view stays loaded but paused until playView resumes it.
					if (autoShow) {
						splashAd.onResume();
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
		return splashAd;
	}

	public synchronized void playView(View view) {
		try {
			if (null != view && view instanceof SplashAdView) {
				((SplashAdView) view).onResume();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
