package com.ss.lib_ads.api;

/**
 * 横屏开屏广告页（方向由清单指定）
 */
public class SplashActivityL extends SplashActivity {
}
