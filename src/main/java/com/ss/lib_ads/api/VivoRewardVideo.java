/*
 * Wraps a vivo unified reward-video ad for one placement so it can be preloaded and then shown,
 * either at once when it is cached or as soon as loading finishes. showVideo saves the caller's
 * tracker and activity, then either shows the ready ad or calls loadRewardAd with showWhenReady
 * set. The SDK listener's onAdReady then plays the ad or marks it ready. The flags isLoading,
 * adReady and isShowing are shared between the public methods and the SDK callbacks. Closing an ad
 * discards it and preloads the next one for the last saved context and placement.
 */
package com.ss.lib_ads.api;

import ad.platform.Brand;
import ad.platform.ExtendedTracker;

import com.ss.lib_ads.utils.AdLog;

import android.app.Activity;
import android.content.Context;

import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.mobilead.unified.base.callback.MediaListener;
import com.vivo.mobilead.unified.reward.UnifiedVivoRewardVideoAd;
import com.vivo.mobilead.unified.reward.UnifiedVivoRewardVideoAdListener;

class VivoRewardVideo {

	private Activity activity = null;
	private String logTag = "RewardVideo";

	public ExtendedTracker callback = null;

	public boolean showWhenReady = false;
	public boolean isLoading = false;
	public boolean isShowing = false;

	private UnifiedVivoRewardVideoAd rewardVideoAd = null;
	private Context context = null; //上下文
	private String placementId = null; //广告位ID

	/**
	 * Set only by onAdReady when the ad is not played at once, and cleared by onAdShow, so a
	 * cached ad is shown at most once through showVideo.
	 */
	private boolean adReady = false;
	/**
	 * Start time of the last load that actually went ahead, used by the 60-second throttle in
	 * loadRewardAd.
	 */
	private long lastLoadTime = 0;
	/**
	 * 广告互动回调监听
	 */
	public UnifiedVivoRewardVideoAdListener adListener = new UnifiedVivoRewardVideoAdListener() {
		@Override
		public void onAdReady() {
			AdLog.info(logTag, "onAdReady");
			isLoading = false;
			//设置加载成功标志，通知回调
			if(callback != null) {
				callback.onReady(Brand.VIVO.getLabel());
			}
			// A show requested while loading plays here, and adReady stays false so the same ad is
			// not shown again later.
			if (rewardVideoAd != null && showWhenReady) {
				showWhenReady = false;
				isShowing = true;
				rewardVideoAd.showAd(activity);
				AdLog.log("播放视频广告.");
			}else {
				adReady = true;
			}
		}

		@Override
		public void onRewardVerify() {
			AdLog.info(logTag, "onReward");
			//通知回调
			if(callback != null) {
				// The reward is reported with an empty name and an amount of 0.0.
				callback.onReward(Brand.VIVO.getLabel(), "", 0.0);
			}
		}

		@Override
		public void onAdShow() {
			AdLog.info(logTag, "onAdShow");
			adReady = false;
		}

		@Override
		public void onAdClose() {
			AdLog.info(logTag, "onAdClose");
			if(callback != null) {
				callback.onClose(Brand.VIVO.getLabel(), 0.0);
			}
			isShowing = false;
			// Drops the used ad and preloads a replacement without auto-showing, using the context
			// and placement saved by the last loadRewardAd.
			rewardVideoAd = null;
			loadRewardAd(context, placementId, false);
		}

		@Override
		public void onAdFailed(VivoAdError vivoAdError) {
			isLoading = false;
			isShowing = false;
			AdLog.info(logTag, "onAdFailed error:" + vivoAdError.toString());
			if(callback != null) {
				callback.onError(Brand.VIVO.getLabel(),"error:"+vivoAdError.toString());
			}
		}

		@Override
		public void onAdClick() {
			AdLog.info(logTag, "onAdClick");
			if(callback != null) {
				callback.onClick(Brand.VIVO.getLabel(), 0.0);
			}
		}
	};

	/**
	 * 广告播放状态回调监听
	 */
	private MediaListener mediaListener = new MediaListener() {
		@Override
		public void onVideoStart() {
			AdLog.debug(logTag, "onVideoStart");
		}

		@Override
		public void onVideoPlay() {
			AdLog.debug(logTag, "onVideoPlay");
			//记录
			isShowing = true;
			if(callback != null) {
				callback.onPlayStart(Brand.VIVO.getLabel(), 0.0);
			}
		}

		@Override
		public void onVideoCompletion() {
			AdLog.debug(logTag, "onVideoCompletion");
		}

		@Override
		public void onVideoPause() {
			AdLog.debug(logTag, "onVideoPause");
		}

		@Override
		public void onVideoCached() {
			AdLog.debug(logTag, "onVideoCached");
		}

		@Override
		public void onVideoError(VivoAdError vivoAdError) {
			AdLog.debug(logTag, "onVideoError: " + vivoAdError.toString());
		}
	};

	/**
	 * 请求广告加载
	 */
	private void requestAd(){ //发起激励视频广告请求
		if (rewardVideoAd != null){
			rewardVideoAd.loadAd();
		}
	}

	//构造函数
	public VivoRewardVideo() {

	}

	public void loadRewardAd(Context context, String placementId,boolean showWhenReady){

		AdLog.info(this.logTag, "reward loadAd("+context+","+placementId+","+showWhenReady);

		//避免频繁加载
		long currentTimeMillis = System.currentTimeMillis();
		// While a load is running, repeat calls are ignored for 60000 ms. A call 30 s after the
		// start returns here, while a call 61 s after it starts a fresh load.
		if(isLoading && (currentTimeMillis - lastLoadTime < 60000)) {
			AdLog.info(this.logTag, "loading...");
			return;
		}lastLoadTime = currentTimeMillis;

		this.rewardVideoAd = null;

		AdParams adParams =  new AdParams.Builder(placementId).build();
		this.context = context;
		this.placementId = placementId;
		this.showWhenReady = showWhenReady;
		// The media listener is attached before requestAd calls loadAd, so no playback events are
		// missed.
		this.rewardVideoAd = new UnifiedVivoRewardVideoAd(context, adParams, adListener);
		this.rewardVideoAd.setMediaListener(mediaListener);
		this.isLoading = true;
		this.requestAd();

	}

	public boolean isSupported() {
		return true;
	}

	public boolean showVideo(String taskKey, String placementId, Context activity, ExtendedTracker callback, String data, String data1) {

		this.placementId = placementId;
		this.callback = callback;
		this.showWhenReady = false;

		// A context that is not an Activity leaves the previously stored activity, possibly null,
		// in place.
		if(activity instanceof Activity)
			this.activity = (Activity) activity;

		if(isLoading) {
			AdLog.info(this.logTag, "showVideo isLoading");
			// If the load call below is throttled, this flag still makes onAdReady play the
			// pending ad.
			this.showWhenReady = true;
		}

		if(rewardVideoAd != null && adReady) {
			AdLog.info(this.logTag, "showAd...");
			isShowing = true;
			rewardVideoAd.showAd(this.activity);
		}else{
			loadRewardAd(activity,placementId,true);
		}

		// Returns true whether the ad was shown, queued or freshly requested.
		return true;
	}

	public boolean isCached() {
		if(this.rewardVideoAd == null) return false;
		if(adReady) return true;
		// Checking the cache has a side effect: it reloads the existing ad object without updating
		// lastLoadTime.
		if(!isLoading){
			this.requestAd();
			AdLog.info(this.logTag, "isCached loadRewardAd");
			isLoading = true;
		}
		return false;
	}

	public boolean isShowing() {
		return isShowing;
	}

}
