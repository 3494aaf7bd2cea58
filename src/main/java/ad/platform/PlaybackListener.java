package ad.platform;

/**
 * 播放监听接口 (Playback listener interface)
 */
public interface PlaybackListener {
    /**
     * 播放或暂停触发回调 (Callback when play or pause is triggered)
     * @param isPlaying 是否播放中 (Is playing)
     * @param reason 触发原因 (Trigger reason)
     */
    void onStateChanged(boolean isPlaying, String reason);

    /**
     * 音量改变回调 (Callback when volume changes)
     * @param volume 当前音量 (Current volume)
     */
    void onVolumeChanged(double volume);

    /**
     * 播放速度改变回调 (Callback when playback speed changes)
     * @param speed 当前播放速度 (Current playback speed)
     */
    void onSpeedChanged(double speed);

    /**
     * 播放停止回调 (Callback when playback stops)
     */
    void onStop();

    /**
     * 播放进度改变回调 (Callback when playback progress changes)
     * @param currentPosition 当前播放位置 (Current playback position)
     */
    void onProgress(double currentPosition);

    /**
     * 视频总时长变更回调 (Callback when total video duration changes)
     * @param totalDuration 视频总时长 (Total video duration)
     */
    void onDurationChanged(long totalDuration);
}
