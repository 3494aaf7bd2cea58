/*
 * Floating ad layer whose size and position come from the engine. Its own AdController loads the
 * content, and the onLoaded callback reads the engine's ad_width, ad_height, ad_x and ad_y float
 * properties, cuts them to ints and posts the attachment to the main thread. show makes the layer
 * visible and resumes the controller, so the layer stays hidden and paused until a caller invokes
 * it. Measure and layout pass the specs straight to the hosted view and its children, and place
 * the hosted view at the top-left corner.
 */
package app.ad.splash;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.listener.GestureEventListener;

import java.util.Map;

/**
 * Starts GONE with wrap-content size and hosts the engine view from the "floating/" folder. It is
 * attached to the parent, at the engine's size, only when the engine calls onLoaded.
 */
public class FloatingAdView extends FrameLayout {

	private Context context = null;
	private AdController sdk;
	private View adView = null;
	private String floatingPath = null;

	public FloatingAdView(Context context, View parent,	String basePath) {
		super(context);
		this.context = context;
		try {
			// Both "ads" and "ads/" give "ads/floating/".
			this.floatingPath = (basePath.endsWith("/") ? (basePath + "floating/")
					: (basePath + "/floating/"));
			this.parentView = parent;
			this.setLayoutParams(new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			// Stays hidden even after onLoaded attaches it, until show is called.
			this.setVisibility(View.GONE);
			this.init();
		} catch (Exception e) {
			// A null basePath throws above and is caught, so neither the path nor the parent is
			// set and nothing loads.
			e.printStackTrace();
		}
	}

	public void init() {
		this.loadAdView();
	}
	private View parentView;
	GestureEventListener listener = new GestureEventListener(){

		@Override
		public void onVideoStart(String name, int code, int duration, Map params) {
		}

		@Override
		public void onMessage(String key, int code, String value) {
		}

		@Override
		public void onTouchUp(MotionEvent motionEvent, int x, int y) {
		}

		@Override
		public void onViewUpdate(View view, Map params) {
		}

		@Override
		public void onVideoEnd(String name, int code, int position, int duration, Map params) {
		}

		@Override
		public void onTouchDown(MotionEvent motionEvent, int x, int y) {
		}

		@Override
		public void onVideoPause(String name, int code, int position, int duration, Map params) {
		}

		@Override
		public void onVideoProgress(String name, int code, int position, int duration, Map params) {
		}

		@Override
		public void onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
		}

		@Override
		public void onReady() {
		}

		@Override
		public void onError(String action) {
		}

		@Override
		public void onLoaded() {
			try {
				// Attach to the parent at the position reported by the engine
				final int width = (int)sdk.getSdk().getFloatProperty("ad_width");
				final int height = (int)sdk.getSdk().getFloatProperty("ad_height");
				final int x = (int)sdk.getSdk().getFloatProperty("ad_x");
				final int y = (int)sdk.getSdk().getFloatProperty("ad_y");
				// The attach is posted to the main looper because changes to the view hierarchy
				// belong on the main thread.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							// Once attached, later onLoaded calls keep the first position.
							if(getParent() != null)
								return;
							// The engine's size becomes fixed layout params, replacing the
							// wrap-content params set in the constructor.
							FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height);
							((ViewGroup)parentView).addView(FloatingAdView.this, params);
							// Translation shifts the view from its laid-out position by the
							// engine's values: ad_x 40 and ad_y 300 move it 40 px right and 300 px
							// down.
							setTranslationX(x);
							setTranslationY(y);
						}catch(Exception e) {
							e.printStackTrace();
						}
					}
				});
			}catch(Exception e) {e.printStackTrace();}
		}
	};

	public synchronized void loadAdView() {
		try
		{
			// Mode 1 with a 0x0 size, so the bitmap cache is sized to the screen; the controller
			// is built once and kept for later loads.
			if(sdk == null)
				sdk = new AdController(context,1,0,0);
			// Unlike the close overlay, loading never attaches this view to the parent; only the
			// onLoaded callback does.
			adView = sdk.createAdView(floatingPath, listener);
			if(adView!=null){
				if(adView.getParent() == null){
					addView(adView);
					this.invalidate();
				}
			}
		}catch(Throwable e) {
			e.printStackTrace();
		}
	}

	public synchronized void resumeAd() {
		// Before a controller exists, resuming does nothing.
		if(sdk == null)
			return;
		sdk.resume();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (adView != null)
			adView.layout(0, 0, adView.getMeasuredWidth(), adView.getMeasuredHeight());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		try {
			if (adView != null) {
				adView.measure(widthMeasureSpec, heightMeasureSpec);
				// The hosted view must be a ViewGroup; if the cast fails, its children are not
				// measured and the error is only printed.
				ViewGroup vg = (ViewGroup)adView;
				for(int i = 0; i < vg.getChildCount(); i++)
					vg.getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void show() {
		// Visibility is set before resuming, so the engine restarts while the layer can be seen.
		this.setVisibility(View.VISIBLE);
		this.resumeAd();
	}
}
