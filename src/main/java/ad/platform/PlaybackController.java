/*
 * Holds one shared PlaybackController that forwards playback events to a single registered
 * PlaybackListener: play or pause with a reason, stop, volume, speed, position and duration.
 * Callers set the listener first. After that, each notify method calls the matching listener
 * method, and does nothing while no listener is set.
 */
package ad.platform;

/**
 * 播放控制器 (Playback controller)
 */
public class PlaybackController {
    private static PlaybackController instance = null;

    private PlaybackListener listener;

    private PlaybackController() {
    }

    /**
     * The instance is created on the first call, and later calls return that same object.
     */
    public static PlaybackController getInstance() {
        if (instance == null) {
            instance = new PlaybackController();
        }
        return instance;
    }

    /**
     * 设置播放监听
     * @param listener 播放监听实例
     */
    public void setListener(PlaybackListener listener) {
        // Only one listener is kept. Setting a new one replaces the old one, and passing null
        // makes every notify method a no-op.
        this.listener = listener;
    }

    /**
     * 获取播放监听
     * @return 播放监听实例
     */
    public PlaybackListener getListener() {
        return listener;
    }

    /**
     * 播放或暂停触发回调
     * @param isPlaying 播放或暂停
     */
    public void notifyStateChanged(boolean isPlaying, String reason) {
        // Every notify method has the same null check, so events sent before setListener are
        // dropped, not queued.
        if (listener != null) {
            listener.onStateChanged(isPlaying, reason);
        }
    }

    /**
     * 播放停止触发回调
     */
    public void notifyStop() {
        if (listener != null) {
            listener.onStop();
        }
    }

    /**
     * 音量改变回调
     * @param volume 当前音量
     */
    public void notifyVolume(double volume) {
        if (listener != null) {
            listener.onVolumeChanged(volume);
        }
    }

    /**
     * 播放速度改变回调
     * @param speed 当前播放速度
     */
    public void notifySpeed(double speed) {
        if (listener != null) {
            listener.onSpeedChanged(speed);
        }
    }

    /**
     * 播放进度改变回调
     * @param currentPosition 当前播放位置
     */
    public void notifyProgress(double currentPosition) {
        if (listener != null) {
            listener.onProgress(currentPosition);
        }
    }

    /**
     * 视频总时长变更回调
     * @param totalDuration 视频总时长
     */
    public void notifyDuration(long totalDuration) {
        if (listener != null) {
            listener.onDurationChanged(totalDuration);
        }
    }

}
