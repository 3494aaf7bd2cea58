/*
 * Full-size overlay that shows an engine view loaded from the "close/" folder under the base path,
 * run by its own AdController, and adds itself to the parent view as soon as that view loads. Its
 * listener ignores every engine event except the "anim_end" message, which runs the callback set
 * through setAnimEndRunnable. Measure and layout pass the overlay's specs straight to the hosted
 * view and its direct children, and place the hosted view at the top-left corner.
 */
package app.ad.splash;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.listener.GestureEventListener;

import java.util.Map;

public class CloseOverlayView extends FrameLayout {

	private Context context = null;
	private AdController sdk;
	private View adView = null;
	private String closePath = null;
	private Runnable animEndRunnable;
	private View parentView;

	public CloseOverlayView(Context context, View parent,
			String basePath) {
		super(context);
		this.context = context;
		try {
			// Both "ads" and "ads/" give "ads/close/".
			this.closePath = (basePath.endsWith("/") ? (basePath + "close/")
					: (basePath + "/close/"));
			this.parentView = parent;
			this.setLayoutParams(new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			this.init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void init() {
		this.loadAdView();
	}
	GestureEventListener listener = new GestureEventListener(){
		@Override
		public void onVideoStart(String name, int code, int duration, Map params) {
		}

		@Override
		public void onMessage(String key, int code, String value) {
			// Run the pending callback once when the close animation finishes
			if(key != null && key.equals("anim_end") && animEndRunnable != null) {
				animEndRunnable.run();
				// Cleared after it runs, so a repeated "anim_end" does nothing until
				// setAnimEndRunnable is called again.
				animEndRunnable = null;
			}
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
		}
	};

	public synchronized void loadAdView() {
			try
			{
				if(sdk == null)
					sdk = new AdController(context,1,0,0);
				adView = sdk.createAdView(closePath,listener);
				if(adView!=null){
					// The controller returns its cached view on later calls, so the view is added
					// only while it has no parent.
					if(adView.getParent() == null){
						addView(adView);
						this.invalidate();
					}
				}
				View parent = parentView;
				// The parent must be a ViewGroup; otherwise the cast throws, the error is printed
				// and the overlay stays unattached.
				if(parent != null){
					((ViewGroup)parent).addView(this);
				}
			}catch(Throwable e)
			{
				e.printStackTrace();
			}
		}


	public synchronized void resumeAd() {
		if(sdk == null)
			return;
		sdk.resume();
	}
	
	public void resume() {
		resumeAd();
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
				// The hosted view must be a ViewGroup; if the cast fails, the view itself is
				// already measured but its children are skipped.
				ViewGroup vg = (ViewGroup)adView;
				for(int i = 0; i < vg.getChildCount(); i++)
					vg.getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stored for the next "anim_end" message; calling this again replaces a callback that has not
	 * run yet.
	 */
	public void setAnimEndRunnable(Runnable run) {
		animEndRunnable = run;
	}

}
