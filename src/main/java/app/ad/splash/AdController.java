/*
 * Connects an engine host to Android services. It answers the engine's callbacks for sound,
 * vibration, sensors, bitmaps and intents, and passes most gesture, video and message events on to
 * the one GestureEventListener set by createAdView. The constructor builds the EngineHost and a
 * BitmapCacheManager sized to the requested size, or to the screen size when either dimension is
 * zero. The sound pool, the id map and the sensor registry are created on first use. resume and
 * pause switch the foreground flag that sensor resumption depends on, and release tears down the
 * engine, cache, audio and sensors; most entry points swallow any Throwable.
 */
package app.ad.splash;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import app.cache.BitmapCacheManager;
import app.listener.BitmapInfo;
import app.listener.EngineCallback;
import app.listener.GestureEventListener;
import app.sensor.SensorRegistry;
import app.settings.EngineHost;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AdController implements EngineCallback {
	/**
	 * Checked by playSound, which returns without playing while it is true; setMuted keeps it in
	 * step with the engine.
	 */
	public boolean muted = false;
	private Context context;
	private EngineHost sdk;
	private BitmapCacheManager renderer;
	private int screenWidth;
	/**
	 * Stream of the last sound played; 0 means none, so playSound has nothing to stop.
	 */
	private int streamId;
	private int screenHeight;
	private SoundPool soundPool;
	private HashMap<String, Integer> soundIds;
	private SensorRegistry bridge;
	private View adView;
	/**
	 * True between resume and pause; passed to each sensor registration and required before
	 * resumeSensors resumes anything.
	 */
	private boolean foreground;
	private GestureEventListener listener;

	public AdController(Context context, int mode, int width, int height) {
		this.context = context;
		this.sdk = new EngineHost(context, this);
		sdk.setMode(mode);
		renderer = new BitmapCacheManager();
		// A zero dimension means use the screen: a 0x0 request on a 1080x1920 display becomes
		// 1080x1920.
		if(width == 0 || height == 0) {
			this.computeScreenSize();
			width = screenWidth;
			height = screenHeight;
		}
		renderer.setRequestedSize(width, height);
		renderer.setConcurrency(0);
		renderer.setController(this);
	}

	@Override
	public void onVideoStart(String name, int code, int duration, Map params) {
		if(listener != null)
			listener.onVideoStart(name, code, duration, params);
	}

	public EngineHost getSdk(){
		return this.sdk;
	}

	@Override
	public void onConfigure(String type, String[] typeArgs, String key, String[] keyArgs, String value, String extra, String[] valueArgs, String[] extraArgs) {

	}

	@Override
	public void bindSensor(String name,String[] args) {

		try {
			// The registry is built once and reused; any registration failure is swallowed by the
			// catch below.
			if(bridge == null)
				bridge = new SensorRegistry(context, sdk);
			bridge.registerSensor(name, args, foreground);
		}catch(Throwable t) {}
	}

	@Override
	public void playSound(String path, float volume,boolean loop, boolean keepPlaying) {
		try {
			if(muted)
				return;
		// Unless keepPlaying is set, the previously played stream is stopped before the new one
		// starts.
		if(!keepPlaying) {
			if(streamId != 0){
				soundPool.stop(streamId);
				streamId = 0;
			}
		}
		// SoundPool loop count: 0 plays once, -1 repeats until stopped.
		int flag = 0;
		if(loop)
		  flag = -1;
		Integer it = soundIds != null ? soundIds.get(path) : null;
		// Sounds are loaded on first use: for an unknown path, loadSound loads it into the pool and
		// records its id before playback.
		if(it == null){
			loadSound(path);
		  it = soundIds.get(path);
		}
		    // If no id was recorded, the exception from the lookup or unboxing is swallowed and
		    // the call plays nothing.
		    streamId = soundPool.play(it, volume, volume, 0, flag, 1);
		}catch(Throwable t) {}
	}

	@Override
	public BitmapInfo loadBitmap(String path, float scale, int flags) {
		if(renderer != null)
			return renderer.getHandle(path, scale, flags);
		return null;
	}

	/**
	 * The engine view is created once per controller; later calls return the same view but still
	 * install the new listener.
	 */
	public synchronized View createAdView(String path,GestureEventListener eventListener)
	{
		this.listener = eventListener;
		if(adView == null)
		  adView = sdk.createView(path,eventListener);
		return adView;
	}
	@Override
	public void onMessage(String key, int code, String value)
	{
		// Messages without a key are dropped before they reach the listener.
		if(key == null)
			return;
		try
		{
			if(listener != null)
				listener.onMessage(key,code,value);
		}catch(Throwable e)
		{}
	}

	private void resumeSensors() {
		if(foreground && bridge != null)
			bridge.resumeAll();
	}
	
	public void setMuted(boolean mute) {
		try {
			// The muted flag and the engine's "mute_external" string change only when an engine
			// host exists; muting pauses the pool either way.
			if (sdk != null) {
				this.muted = mute;
				sdk.setMuted(mute);
				sdk.putString("mute_external",mute?"1":"0");
			}
			if (mute && soundPool != null) {
				soundPool.autoPause();
			}
		}catch(Throwable t) {}
	}

	@Override
	public void onTouchUp(MotionEvent motionEvent, int x, int y) {
		if(listener != null)
			listener.onTouchUp(motionEvent,x, y);
	}

	@Override
	public void onViewUpdate(View view, Map params) {
		if(listener != null)
			listener.onViewUpdate(view, params);
	}

	@Override
	public void onVideoEnd(String name, int code, int position,int duration, Map params) {
		if(listener != null)
			listener.onVideoEnd(name,code,position,duration,params);
	}

	@Override
	public void onTouchDown(MotionEvent motionEvent, int x, int y) {
		if(listener != null)
			listener.onTouchDown(motionEvent,x, y);
	}

	@Override
	public void onVideoPause(String name, int code, int position, int duration, Map params) {
		if(listener != null)
			listener.onVideoPause(name,code,position,duration,params);
	}

	@Override
	public void onVideoProgress(String name, int code, int position, int duration,Map params) {
		if(listener != null)
			listener.onVideoProgress(name,code,position,duration,params);
	}

	@Override
	public void onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
		if(listener != null)
			listener.onFling(motionEvent,motionEvent1,v,v1);
	}

	@Override
	public void onReady() {
		if(listener != null)
			listener.onReady();
	}

	@Override
	public void onPause() {
		// While the engine is paused, the bitmap loader gets a 300 ms load delay; onDestroy wakes
		// the loader.
		renderer.setLoadDelay(300L);
	}

	@Override
	public void onStop() {
		
	}

	@Override
	public void onTouchMove(MotionEvent motionEvent, int x, int y) {
		
	}

	@Override
	public BitmapInfo createBitmapBuffer(int width, int height, Bitmap.Config config) {
		if(renderer != null)
			return renderer.createBuffer(width, height, config);
		return null;
	}

	@Override
	public void onLaunchIntent(Intent intent){
		try {
			context.startActivity(intent);
		}catch(Throwable t){}
	}

	@Override
	public void loadSound(String path) {
		try {
			if (soundIds == null)
				soundIds = new HashMap<String, Integer>();
			if (soundPool == null)
				soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
			Integer intId = soundPool.load(path, 1);
			// Keyed by path, so loading the same path again overwrites the stored id.
			soundIds.put(path, intId);
		}catch(Throwable t){}
	}


	@Override
	public void vibrate(long millis) {
		try {
			Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(millis);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDestroy() {
		if(renderer == null)
			return;
		renderer.wakeLoader();
	}

	public void release() {
		try {
			// The engine stops first, then each resource is released and set to null so later
			// calls see it as absent; a throw at any step skips the steps after it.
			this.sdk.stop();
			if(renderer != null){
				renderer.release();
				renderer = null;
			}
			if(soundPool != null){
				soundPool.release();
				soundPool = null;
			}
			if(soundIds != null){
				soundIds.clear();
				soundIds = null;
			}
			this.unregisterSensors();
			if(bridge != null)
				bridge.release();
			adView = null;
		}catch(Throwable e){}
	}
	
	private void unregisterSensors() {
		if(bridge != null)
			bridge.unregisterAll();
	}

	public void pause(){
		try {
			// Cleared first so no sensor is resumed while paused, then the engine and audio pause
			// and the sensors are unregistered.
			foreground = false;
			sdk.pause();
			if(soundPool != null)
				soundPool.autoPause();
			this.unregisterSensors();
		}catch(Throwable t){}
	}
	
	private void computeScreenSize() {
		// Without a context, both screen fields stay 0.
		if(context == null)
			return;
	    final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    final Display display = windowManager.getDefaultDisplay();
	    final DisplayMetrics outMetrics = new DisplayMetrics(); 
	    display.getMetrics(outMetrics);

	    int widthPixels = outMetrics.widthPixels;
		int heightPixels = outMetrics.heightPixels;
	    
	    // Prefer the raw display size, which includes system decorations
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
		    try {
		        // Looked up by reflection; any failure leaves the metrics values in place.
		        Method mGetRawW = Display.class.getMethod("getRawWidth");
		        widthPixels = (Integer) mGetRawW.invoke(display);
		        Method mGetRawH = Display.class.getMethod("getRawHeight");
		        heightPixels = (Integer) mGetRawH.invoke(display);
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
	    }
	    
	    // From API 17, getRealSize gives the full physical size and overrides the earlier values,
	    // which remain if the call fails.
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	    	try {
		        Point realSize = new Point();
		        Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
		        widthPixels = realSize.x;
		        heightPixels = realSize.y;
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
	    }
	    
	    // screenHeight keeps the longer side, screenWidth the shorter one
	    if(widthPixels > heightPixels) {
	    	// For example, a landscape 1920x1080 reading gives screenWidth 1080 and screenHeight
	    	// 1920.
	    	screenHeight = widthPixels;
	    	screenWidth = heightPixels;
	    }else {
	    	screenHeight = heightPixels;
	    	screenWidth = widthPixels;
	    }
	}
	
	public void resume(){
		try {
			// Set before resumeSensors, which resumes sensors only while foreground is true.
			foreground = true;
			sdk.resume();
			resumeSensors();
		}catch(Throwable t){}
	}
}
