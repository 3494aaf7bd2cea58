/*
 * Holds the constants and callback types shared with the ad SDK. Each Key pairs a property name
 * with one of the Keys type codes. TouchInfo carries a click's down and up events with their
 * coordinates and times. Listener is where load, video, click, action and scene-exposure events
 * arrive, and every one of its methods takes the caller's extras map as its first argument.
 */
package ads.data;

import android.view.MotionEvent;

import java.util.Map;

/**
 * The splash-ad API that an outside ad SDK uses with AdViewManager: the param keys it passes in,
 * the listener it is told through, and the touch details of a click.
 */
public class AdData {

    /**
     * A param key: the engine property (or named element) it fills and how its value is applied.
     */
    public static class Key {
        /**
         * Ad and user ids are applied as text, while the skip time is applied as a number.
         */
        public static final Key KEY_AD_ID = new Key("ad_id", Keys.TYPE_TEXT);
        public static final Key KEY_USER_ID = new Key("user_id", Keys.TYPE_TEXT);
        public static final Key KEY_SKIP_TIME = new Key("skip_time", Keys.TYPE_NUMBER);

        public final String name;
        /**
         * Expected to be one of the Keys.TYPE_* codes, but the constructor stores any int without
         * checking it.
         */
        public final int type;

        public Key(String name, int type) {
            this.name = name;
            this.type = type;
        }
    }

    /**
     * Key types and the engine property names the templates use.
     */
    public static class Keys {
        /**
         * These four codes are the only values the Key constants above use for type.
         */
        public static final int TYPE_IMAGE = 1;
        public static final int TYPE_TEXT = 2;
        public static final int TYPE_NUMBER = 3;
        public static final int TYPE_VIEW = 4;

        /**
         * Plain property-name strings, compared by value; the Key objects do not reference them.
         */
        public static final String KEY_COUNT_DOWN = "count_down";
        public static final String KEY_COUNT_DOWN_ENABLED = "count_down_enabled";
        public static final String KEY_COUNT_DOWN_MS = "count_down_ms";
        public static final String KEY_AD_RES = "ad_res";
        public static final String KEY_AD_RES_INDEX = "ad_res_index";
        public static final String KEY_AD_RES_NAME = "ad_res_name";
        public static final String KEY_ELAPSED = "elapsed";
        public static final String KEY_PROGRESS = "progress";
        public static final String KEY_REPEAT = "repeat";
        public static final String DISPLAY_DURATION = "display_duration";
    }

    /**
     * Public mutable fields with no checks, so the coordinates and times are only as consistent as
     * the code that fills them.
     */
    public static class TouchInfo {
        public MotionEvent downEvent;
        public MotionEvent upEvent;
        public int downX;
        public int downY;
        public long downTime;
        public int upX;
        public int upY;
        public long upTime;
    }

    /**
     * The maps are raw types, so receivers must cast their keys and values themselves.
     */
    public interface Listener {
        void preLoadInfo(Map extras, Map info);

        void onLoadSuccess(Map extras, String firstSceneName, int type, Map info);

        void onLoadFailed(Map extras, String error, Map info);

        void onVideoStart(Map extras, String id, int type, int position, Map params);

        void onVideoPlayEnd(Map extras, String id, int type, int position, int duration, Map params);

        void onVideoProgress(Map extras, String id, int type, int position, int duration, Map params);

        void onVideoPause(Map extras, String id, int type, int position, int duration, Map params);

        void doAdClick(Map extras, String action, TouchInfo touchInfo, int notButton, String target, int type, Map params);

        void doAction(Map extras, String action, TouchInfo touchInfo, String target, int type, Map params);

        void onSceneExpose(Map extras, String scene, String sceneType, int type, Map params);

        void doOtherAction(Map extras, String id, TouchInfo touchInfo, int type, Map params);
    }
}
