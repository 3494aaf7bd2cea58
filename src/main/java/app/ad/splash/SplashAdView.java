/*
 * Hosts a full-screen ad view built by an AdController from the files under basePath, scales it
 * into this layout and relays the engine's events to an AdData.Listener. loadAd creates the engine
 * and its view, and the engine reports back through engineCallback; its onLoaded reads the scene,
 * skip-time and reveal settings, applies queued or constructor params, notifies the listener and
 * may choose a random ad resource. applyParams pushes images, text, numbers and views into the
 * engine, and image files are decoded on a worker HandlerThread, then set on the main thread. A
 * main-looper Handler runs the one-second countdown (101), deferred params (102) and download
 * state (103). hide and onResume pause and resume the engine and countdown; destroy releases the
 * engine, both handlers and the thread.
 */
package app.ad.splash;

import ads.data.AdData;

import app.log.LogDispatcher;

import app.particles.LayerView;

import app.listener.GestureEventListener;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashAdView extends FrameLayout {
    public View adView = null;
    /**
     * Always ends in "/" once the constructor has run, so paths such as basePath + "adres/" + name
     * join without a missing separator.
     */
    public String basePath = null;
    public Context context = null;
    public String adResName;
    public boolean adResLoaded;
    public String viewId = null;
    public boolean hidden = false;
    public int adType;
    /**
     * Touch points as the engine reports them, in the ad view's unscaled coordinates;
     * dispatchAction maps them into this view's frame.
     */
    public int upX;
    public int upY;
    public long upTime;
    public int downX;
    public int downY;
    public long downTime;
    public String firstSceneName;
    public MotionEvent upEvent;
    public MotionEvent downEvent;
    public Activity activity;
    public HashMap<AdData.Key, Object> params = null;
    public Map extraParams = null;
    public AdData.Listener listener = null;
    public boolean dataLoaded = false;
    public AdController engine;
    /**
     * 2 selects fill (the larger scale factor); any other value fits the ad inside this view.
     */
    public int fitMode = 1;
    /**
     * Countdown length in seconds, and the seconds still left; -1 means not set.
     */
    public int countDownTime = -1;
    public int countDownLeft = -1;
    public boolean countDownEnabled = false;
    public long loadStartTime;
    public HandlerThread workThread;
    public Handler workHandler;
    /**
     * Params that arrive through message 102 before onLoaded are held here and run once loading
     * finishes.
     */
    public Runnable pendingRunnable;
    /**
     * Start of the interval reported as the elapsed value by parseExtraParams; 0 means the clock
     * has not started.
     */
    public long lastInteractTime = 0;
    /**
     * Scale factor last set by fitAdToView, reused to map touch points in dispatchAction.
     */
    public float scale = 1.0f;
    public Handler mainHandler;
    public long lastResumeTime;
    /**
     * Passed as the track id on every logged event.
     */
    public String trackId;
    public CircularRevealHelper.RevealConfig config;

    /**
     * 供内部使用的引擎回调接口
     */
    public GestureEventListener engineCallback = new GestureEventListener() {
        // The up* fields get the point where the touch ended.
        @Override
        public void onTouchUp(MotionEvent event, int x, int y) {
            if (event != null) {
                upEvent = event;
                upX = x;
                upY = y;
                upTime = System.currentTimeMillis();
            }
        }

        // The down* fields get where the touch began, and the up* fields are cleared until it ends.
        @Override
        public void onTouchDown(MotionEvent event, int x, int y) {
            if (event != null) {
                downEvent = event;
                downX = x;
                downY = y;
                downTime = System.currentTimeMillis();

                // Clearing these means an action that fires before the finger lifts reports zeros,
                // not the end point of the previous gesture.
                upEvent = null;
                upX = 0;
                upY = 0;
                upTime = 0;
            }
        }

        @Override
        public void onFling(MotionEvent e1, MotionEvent e2, float x, float y) {

        }

        @Override
        public void onViewUpdate(View view, Map params) {

        }

        // The video callbacks forward to the listener with the engine's type converted; with no
        // listener they do nothing.
        @Override
        public void onVideoStart(String id, int type, int position, Map params) {
            if (listener != null) {
                listener.onVideoStart(extraParams, id, convertClickType(type), position, params);
            }
        }

        @Override
        public void onVideoEnd(String id, int type, int count, int time, Map params) {
            if (listener != null) {
                listener.onVideoPlayEnd(extraParams, id, convertClickType(type), count, time, params);
            }

        }

        @Override
        public void onVideoProgress(String id, int type, int count, int time, Map params) {
            if (listener != null) {
                listener.onVideoProgress(extraParams, id, convertClickType(type), count, time, params);
            }
        }

        @Override
        public void onVideoPause(String id, int type, int count, int time, Map params) {
            if (listener != null) {
                listener.onVideoPause(extraParams, id, convertClickType(type), count, time, params);
            }
        }

        @Override
        public void onReady() {

        }

        @Override
        public void onError(String e) {
            // A failure is reported to the listener and the log first, then the view tears itself
            // down.
            reportLoadError(e);
            destroy();
        }

        @Override
        public void onMessage(final String id, final int type, final String params) {
            // Actions go through the main handler, so listener calls and view position lookups run
            // on the main looper; after destroy the handler is null and messages are dropped.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dispatchAction(id, type, params);
                    }
                });
            }
        }

        @Override
        public void onLoaded() {
            try {
                // Starts the clock that the first elapsed value in parseExtraParams measures from.
                lastInteractTime = System.currentTimeMillis();

                dataLoaded = true;

                String firstSceneName = null;
                int firstSceneType = 0;
                String firstSceneLog = "";
                String loadSuccessLog = "";

                if (engine != null) {
                    try {
                        // Each setting is read from the engine's SDK in turn; a throw anywhere
                        // abandons the rest of this block, and the later values keep their
                        // defaults.
                        firstSceneName = engine.getSdk().getString("first_scene_name");
                        SplashAdView.this.firstSceneName = firstSceneName;

                        String type = engine.getSdk().getString("first_scene_type");
                        if (!TextUtils.isEmpty(type)) {
                            // Numbers come as strings and are parsed as floats, then truncated, so
                            // "3.0" gives 3 and "2.7" gives 2.
                            firstSceneType = (int) Float.parseFloat(type);
                        }

                        firstSceneLog = engine.getSdk().getString("first_scene_log");

                        String skipTime = engine.getSdk().getString("skip_time");
                        if (!TextUtils.isEmpty(skipTime)) {
                            int skipTimeValue = (int) Float.parseFloat(skipTime);
                            // startCountDown returns at once unless countDownEnabled was already
                            // set by params, so a skip time alone does not start ticking.
                            setCountDownTime(skipTimeValue);
                            startCountDown();
                        }

                        loadSuccessLog = engine.getSdk().getString("load_success_log");

                        readConfig();
                    } catch (Throwable ignored) {
                    }
                }

                // Params queued by message 102 take the place of the constructor's params; only
                // one of the two sets is applied here.
                if (pendingRunnable != null) {
                    pendingRunnable.run();
                    pendingRunnable = null;
                } else {
                    applyParams(params);
                }

                if (listener != null) {
                    Map extra = null;
                    // Extras come from the load_success_log JSON when it is present; otherwise
                    // they carry only the countdown length in milliseconds.
                    if (!TextUtils.isEmpty(loadSuccessLog)) {
                        extra = parseExtraParams(loadSuccessLog);
                    } else {
                        extra = buildCountDownParams();
                    }

                    listener.onLoadSuccess(extraParams, firstSceneName, convertClickType(firstSceneType), extra);
                    if (!TextUtils.isEmpty(firstSceneLog)) {
                        reportAdOpen(firstSceneName, firstSceneType, firstSceneLog);
                    }
                }

                // Duration is measured from loadStartTime, which loadAd sets.
                trackEvent("view_load_success", (System.currentTimeMillis() - loadStartTime), "", "", "");

                // Picks a random ad resource when no params named one.
                requestAdSwitch();

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Carried as the payload of message 103 and written into the SDK as strings.
     */
    public class DownloadState {
        public int state;
        public int progress;
    }

    /**
     * The adType argument is the logged resType; the size argument is the fit mode, where 2 means
     * fill and anything else means fit inside.
     */
    public SplashAdView(Activity activity, Context context, int adType, String basePath, HashMap<AdData.Key, Object> param, int size, Map extraParams, AdData.Listener listener) {
        // basePath must be non-null; "/data/ad" is stored as "/data/ad/", and a path already
        // ending in "/" is kept as it is.
        super(context);
        this.context = context;
        this.activity = activity;
        this.adType = adType;
        this.fitMode = size;
        this.params = param;
        this.extraParams = extraParams;
        this.listener = listener;

        if (!basePath.endsWith("/")) {
            this.basePath = basePath + "/";
        } else {
            this.basePath = basePath;
        }

        LayoutParams lps = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(lps);

        // The worker thread and main handler exist from construction, so messages can be posted
        // before loadAd runs.
        initWorkThread();

        initMainHandler();
    }

    /**
     * 转换点击区域的代码定义
     *
     * @param clickType 引擎定义的类型
     * @return 回调侧定义的类型
     */
    public final int convertClickType(int clickType) {
        // Engine codes 0, 1 and 2 pass through unchanged; any other code, such as 5 or -3, becomes
        // -1.
        switch (clickType) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                return -1;
        }
    }

    public final void initMainHandler() {
        if (mainHandler == null) {
            // Bound to the main looper whatever thread constructs the view, so its messages always
            // run on the UI thread.
            mainHandler = new Handler(Looper.getMainLooper()) {

                @Override
                public void handleMessage(Message msg) {

                    int what = msg.what;
                    try {
                        if (what == 101) {
                            //倒计时
                            if (countDownLeft > 0) {

                                // Each tick lowers the count, writes it to the SDK and schedules
                                // the next tick a second later. From 3, three ticks write 2, 1 and
                                // 0, and the tick that writes 0 still schedules one more tick,
                                // which finds nothing left and posts nothing further.
                                countDownLeft--;
                                if (engine != null && engine.getSdk() != null) {
                                    engine.getSdk().putString(AdData.Keys.KEY_COUNT_DOWN, "" + countDownLeft);
                                }

                                if (mainHandler != null) {
                                    mainHandler.sendEmptyMessageDelayed(101, 1000);
                                }
                            }
                        } else if (what == 102) {
                            // This reuses the pending-apply path. Until onLoaded has marked the
                            // data loaded, only the latest params are kept, because each message
                            // overwrites pendingRunnable.
                            final HashMap<AdData.Key, Object> params = (HashMap<AdData.Key, Object>) msg.obj;
                            if (dataLoaded) {
                                applyParams(params);
                            } else {
                                pendingRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        applyParams(params);
                                    }
                                };
                            }
                        } else if (what == 103) {

                            // The payload must be a DownloadState; any other object throws, and
                            // the catch below ignores it.
                            DownloadState state = (DownloadState) msg.obj;

                            if (engine != null && engine.getSdk() != null) {
                                engine.getSdk().putString("download_state", "" + state.state);
                                engine.getSdk().putString("download_progress", "" + state.progress);
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                }
            };
        }
    }

    /**
     * Scales the ad uniformly and centres it. With a 1000x2000 container and a 500x500 ad, the
     * factors are 2 and 4. Fit uses 2, giving 1000x1000 shifted down by (2000-1000)/2 = 500. Fill
     * uses 4, giving 2000x2000 shifted left by (1000-2000)/2 = -500.
     */
    public final void fitAdToView() {

        if (adView != null && engine != null) {

            float containerWidth = getMeasuredWidth();
            float containerHeight = getMeasuredHeight();

            float adWidth = adView.getMeasuredWidth();
            float adHeight = adView.getMeasuredHeight();

            if (adHeight != 0 && adWidth != 0) {

                float scaleWidth = containerWidth / adWidth;
                float scaleHeight = containerHeight / adHeight;
                float setScale = Math.min(scaleWidth, scaleHeight);//按inside适合

                if (fitMode == 2) {
                    setScale = Math.max(scaleWidth, scaleHeight);
                }

                // Kept in the field because dispatchAction scales touch points by the same factor.
                scale = setScale;

                // A top-left pivot makes scaling grow from the origin, so the translation below
                // alone does the centring.
                adView.setPivotX(0);
                adView.setPivotY(0);
                adView.setScaleX(setScale);
                adView.setScaleY(setScale);

                // 设置居中
                int transX = (int) (containerWidth - scale * adWidth);
                int transY = (int) (containerHeight - scale * adHeight);

                transX = (int) (transX / 2.0f);
                transY = (int) (transY / 2.0f);

                adView.setTranslationX(transX);
                adView.setTranslationY(transY);

                // Requests a fresh layout pass so that onLayout places the ad view at its measured
                // size.
                forceLayout();
            }
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (adView != null) {
            // The ad view is always laid out at the origin at its unscaled size; its visible
            // position comes only from the scale and translation set in fitAdToView.
            adView.layout(0, 0, adView.getMeasuredWidth(), adView.getMeasuredHeight());
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        try {
            if (adView != null) {
                // The parent's sizes only gate the work; the ad is measured at the SDK's size
                // times its scale, keeping the parent's spec modes. For example, 375x667 at scale
                // 2 gives 750x1334.
                int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
                int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

                if (parentWidth > 0 && parentHeight > 0) {
                    // The engine is assumed present whenever adView is set; any exception here is
                    // caught below and reported as a load error.
                    float scale = engine.getSdk().getScale();

                    float width = engine.getSdk().getWidth() * scale;
                    float height = engine.getSdk().getHeight() * scale;

                    int widthSpec = MeasureSpec.makeMeasureSpec((int) width, MeasureSpec.getMode(widthMeasureSpec));
                    int heightSpec = MeasureSpec.makeMeasureSpec((int) height, MeasureSpec.getMode(heightMeasureSpec));

                    adView.measure(widthSpec, heightSpec);

                    // The ad view is cast to a ViewGroup, and each direct child is measured with
                    // the same specs as the ad view itself.
                    ViewGroup adViewContainer = ((ViewGroup) adView);

                    for (int i = 0; i < adViewContainer.getChildCount(); i++) {

                        adViewContainer.getChildAt(i).measure(widthSpec, heightSpec);
                    }

                    fitAdToView();
                }
            }
        } catch (Exception e) {
            reportLoadError(e.getMessage());
        }
    }

    public synchronized void loadAd(int rootWidth, int rootHeight) {

        try {

            // Marks the start of the interval that onLoaded logs as the load duration.
            loadStartTime = System.currentTimeMillis();

            trackEvent("view_start_load", -1, "", "", "");

            String viewStr = SplashAdView.this.toString();
            // Takes the 8 characters from the first "{" in View.toString, such as "{1a2b3c4", and
            // appends them to basePath to make an id that differs per view instance.
            viewId = basePath + viewStr.substring(viewStr.indexOf("{"), viewStr.indexOf("{") + 8);

            // An existing engine is reused, so calling loadAd again only builds a new view from
            // it.
            if (engine == null) {
                engine = new AdController(context, 1, rootWidth, rootHeight);
            }

            adView = engine.createAdView(basePath, engineCallback);

            // The view is added only when it has no parent, which keeps a view from being added
            // twice.
            if (adView != null && adView.getParent() == null) {
                addView(adView);
                invalidate();
            }
        } catch (Throwable e) {
            reportLoadError(e.getMessage());
        }

    }

    /**
     * Tells the listener and the log; any exception from either is printed and never rethrown.
     */
    public void reportLoadError(String error) {
        try {
            if (listener != null) {
                listener.onLoadFailed(extraParams, error, null);
            }

            trackEvent("view_load_error", -1, "", "", error);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final void dispatchAction(String id, int eventVK, String params) {

        try {

            if (listener == null) {
                return;
            }

            boolean handled = false;

            int[] location = new int[2];
            int[] location1 = new int[2];
            // The offset between this view and the ad view on screen converts scaled touch points
            // into this view's frame. With downX 100, scale 2 and the ad 50px right of this view,
            // downX becomes 200 - (0 - 50) = 250.
            adView.getLocationOnScreen(location);
            getLocationOnScreen(location1);

            AdData.TouchInfo touchInfo = new AdData.TouchInfo();
            touchInfo.downEvent = downEvent;
            touchInfo.upEvent = upEvent;
            touchInfo.downX = (int) (downX * scale - (location1[0] - location[0]));
            touchInfo.downY = (int) (downY * scale - (location1[1] - location[1]));
            touchInfo.downTime = downTime;
            touchInfo.upX = (int) (upX * scale - (location1[0] - location[0]));
            touchInfo.upY = (int) (upY * scale - (location1[1] - location[1]));
            touchInfo.upTime = upTime;

            // Gives null when params is empty or is not valid JSON.
            Map dynamicParams = parseExtraParams(params);

            // The id prefix chooses the callback. "adclick_btn_go:page1" splits into action
            // "adclick_btn_go" and target "page1". An id that does not split into exactly two
            // parts is used whole as the action, with an empty target.
            if (id.startsWith("adclick_btn_")) {

                String action = id;
                String target = "";

                String[] items = id.split(":");
                if (items != null && items.length == 2) {
                    action = items[0];
                    target = items[1];
                }

                // The fourth argument is 0 for button clicks and 1 for the non-button clicks in
                // the next branch.
                listener.doAdClick(extraParams, action, touchInfo, 0, target, convertClickType(eventVK), dynamicParams);

                trackEvent("adaction", -1, target, action, "");

                handled = true;
            } else if (id.startsWith("adclick_not_btn_")) {
                String action = id;
                String target = "";

                String[] items = id.split(":");
                if (items != null && items.length == 2) {
                    action = items[0];
                    target = items[1];
                }

                listener.doAdClick(extraParams, action, touchInfo, 1, target, convertClickType(eventVK), dynamicParams);

                trackEvent("adaction", -1, target, action, "");

                handled = true;
            } else if (id.startsWith("useraction_")) {
                String action = id;
                String target = "";

                String[] items = id.split(":");
                if (items != null && items.length == 2) {
                    action = items[0];
                    target = items[1];
                }

                // The reveal is shown on a countdown action when the float icon is configured and
                // allowed. A skip action also needs the repeat flag.
                if (("useraction_countdown".equals(action) && ((config != null && config.pending && config.cancelable))) ||
                        ("useraction_skip".equals(action) && ((config != null && config.pending && config.cancelable && config.repeat)))) {

                    //悬浮

                    if (config.mode == CircularRevealHelper.MODE_HIDE) {
                        // A visible config makes destroyWhenIdle wait before tearing the view
                        // down.
                        config.visible = true;//自己标记
                    }

                    CircularRevealHelper.getInstance().show(this, context, activity, config);
                }

                listener.doAction(extraParams, action, touchInfo, target, convertClickType(eventVK), dynamicParams);

                trackEvent("useraction", -1, target, action, "");

                handled = true;

            } else if (id.startsWith("scene_")) {

                String scene = id;
                String type = "";

                // "scene_a" alone is passed as both name and type. "scene_a:2:x" passes scene
                // "scene_a" and type "2"; parts after the second are ignored.
                String[] items = id.split(":");

                if (items != null) {

                    if (items.length == 1) {
                        listener.onSceneExpose(extraParams, items[0], items[0], convertClickType(eventVK), dynamicParams);
                        handled = true;
                    } else if (items.length >= 2) {
                        scene = items[0];
                        type = items[1];
                        listener.onSceneExpose(extraParams, scene, type, convertClickType(eventVK), dynamicParams);
                        handled = true;
                    }
                }
            }

            //不处理的自己回调
            if (!handled) {
                listener.doOtherAction(extraParams, id, touchInfo, convertClickType(eventVK), dynamicParams);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes each entry by its key type into the engine. It is a no-op before the engine and SDK
     * exist, or when params is null or empty.
     */
    public void applyParams(HashMap<AdData.Key, Object> params) {

        try {

            if (engine == null) {
                return;
            }

            if (engine.getSdk() == null) {
                return;
            }

            if (params == null || params.size() <= 0) {
                return;
            }

            for (Map.Entry<AdData.Key, Object> entry : params.entrySet()) {

                AdData.Key keyObject = entry.getKey();
                Object providerObject = entry.getValue();

                //只针对图片切换进行处理，其他直接交给引擎处理
                if (keyObject.type == AdData.Keys.TYPE_IMAGE) {
                    View view = engine.getSdk().findView(keyObject.name);
                    if (view != null) {
                        try {
                            // File paths are decoded on the worker thread, and only files that
                            // exist are sent; a missing file is skipped without any report.
                            if (providerObject instanceof String) {

                                String path = (String) providerObject;

                                Message message = Message.obtain();
                                HashMap<String, Object> param = new HashMap<String, Object>();

                                //广告素材按资源名从 adres 目录加载，同时记录其序号
                                if (AdData.Keys.KEY_AD_RES.equals(keyObject.name)) {
                                    adResName = (String) providerObject;
                                    path = basePath + "adres/" + adResName;
                                    adResLoaded = true;
                                    // The index is the digits in the resource name, so "ad_12.png"
                                    // gives "12".
                                    param.put("ad_res_index", "" + extractDigits(adResName));
                                }

                                param.put("param_view", view);
                                param.put("param_path", path);


                                message.obj = param;
                                message.what = 1;

                                File file = new File(path);

                                if (file.exists()) {
                                    if (workHandler != null) {
                                        workHandler.sendMessage(message);
                                    }
                                }
                            } else if (providerObject instanceof Bitmap) {
                                // A ready Bitmap is set directly on the calling thread, with no
                                // path.
                                if (engine != null) {
                                    engine.getSdk().setViewBitmap(view, null, (Bitmap) providerObject);
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                } else if (keyObject.type == AdData.Keys.TYPE_TEXT) {
                    if (providerObject instanceof String) {
                        View view = engine.getSdk().findView(keyObject.name);
                        if (view != null) {
                            String text = (String) providerObject;
                            // Empty text leaves the view's current text in place.
                            if (!TextUtils.isEmpty(text)) {
                                engine.getSdk().applyText(view, text);
                            }
                        }
                    }
                } else if (keyObject.type == AdData.Keys.TYPE_NUMBER) {
                    if (providerObject instanceof Integer) {

                        if (keyObject.name != null && keyObject.name.equals(AdData.Keys.KEY_COUNT_DOWN)) {

                            // The value is the countdown in seconds; it restarts any countdown
                            // already running.
                            setCountDownTime((Integer) providerObject);
                            startCountDown();

                        } else if (keyObject.name != null && keyObject.name.equals(AdData.Keys.KEY_COUNT_DOWN_ENABLED)) {
                            // HashMap order is not defined, so the enable flag may come after the
                            // countdown value, whose start was then skipped; this starts it if a
                            // length is set but no ticks remain.
                            countDownEnabled = ((Integer) providerObject) > 0;
                            if (countDownTime > 0 && countDownLeft <= 0) {
                                startCountDown();
                            }
                        } else if (keyObject.name != null && keyObject.name.equals(AdData.Keys.KEY_PROGRESS)) {
                            engine.getSdk().putString(keyObject.name, "" + providerObject);
                        } else {

                            //重复比较特殊，需要处理成1
                            if (keyObject.name != null && keyObject.name.equals(AdData.Keys.KEY_REPEAT) &&
                                    (int) providerObject <= 0) {
                                // A repeat count of 0 or less, such as 0 or -2, is stored as 1.
                                providerObject = 1;
                            }

                            engine.getSdk().putString(keyObject.name, "" + providerObject);
                        }
                    }
                } else if (keyObject.type == AdData.Keys.TYPE_VIEW) {
                    if (providerObject instanceof View) {
                        View view = engine.getSdk().findView(keyObject.name);

                        // Only LayerView targets accept a view; any previous child is removed so
                        // the supplied view replaces it.
                        if (view instanceof LayerView) {

                            View container = (View) providerObject;

                            if (container != null) {
                                if (((LayerView) view).getChildCount() > 0) {
                                    ((LayerView) view).removeAllViews();
                                }

                                ((LayerView) view).addView(container);
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }


    /**
     * Ad and user ids come from params when present; after destroy clears params they are sent as
     * empty strings. Values under those keys must be Strings, or the casts throw.
     */
    public final void trackEvent(String type, long duration, String eventOne, String eventTwo, String eventThree) {


        String adId = "";
        String userId = "";

        if (params != null) {
            adId = (String) params.get(AdData.Key.KEY_AD_ID);
            userId = (String) params.get(AdData.Key.KEY_USER_ID);
        }

        LogDispatcher.getInstance().logEvent(
                context,
                type,
                basePath,
                trackId,
                adId,
                userId,
                adType,
                duration,
                eventOne,
                eventTwo,
                eventThree,
                extraParams);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Returning false means this layout never consumes a touch that its children leave unhandled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return false;
    }

    /**
     * Strips every non-digit, then parses. "ad_12.png" gives 12 and "a1b2" gives 12; a name with
     * no digits, or a value too large for an int, gives 0.
     */
    public final int extractDigits(String source) {

        try {
            return Integer.parseInt(Pattern.compile("[^0-9]").matcher(source).replaceAll("").trim());
        } catch (Throwable e) {
            return 0;
        }
    }

    public final void requestAdSwitch() {

        // This throws if the engine is null. It is only called from onLoaded, where the engine is
        // set.
        View view = engine.getSdk().findView(AdData.Keys.KEY_AD_RES);

        if (view != null) {
            // A random resource is requested only when params did not name one.
            if (!adResLoaded) {
                Message message = Message.obtain();
                HashMap<String, Object> param = new HashMap<String, Object>();
                param.put("param_view", view);
                message.obj = param;
                message.what = 2;
                if (workHandler != null) {
                    workHandler.sendMessage(message);
                }
            }
        }
    }

    public final void reportAdOpen(String sceneName, int sceneType, String param) {
        try {
            if (listener != null) {
                // This local shadows the field. The field goes as the first argument, and the
                // parsed scene log goes as the last.
                Map extraParams = null;

                if (!TextUtils.isEmpty(param)) {
                    extraParams = parseExtraParams(param);
                }

                listener.doAction(this.extraParams, "useraction_openadshow", new AdData.TouchInfo(), sceneName, convertClickType(sceneType), extraParams);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * 销毁广告对象
     */
    public synchronized void destroy() {

        try {

            if (engine == null) {
                // not loaded (or its engine failed): only the work thread is there to quit
                if (workThread != null) {
                    workThread.quit();
                    workThread = null;
                }
                return;
            }

            // hide runs first, so it logs the hide and stops the countdown while the engine still
            // exists.
            hide();

            // Logged before params and extraParams are cleared, because trackEvent reads both.
            trackEvent("view_destroy", -1, "", "", "");
            engine.release();

            removeAllViews();
            engine = null;

            extraParams = null;
            params = null;
            // Without a listener, any callbacks that arrive late do nothing.
            listener = null;

            if (workHandler != null) {
                // Drops image decodes and random picks that are still queued for the worker.
                workHandler.removeCallbacksAndMessages(null);
            }

            if (workThread != null) {
                workThread.quit();
                workThread = null;
            }

            if (pendingRunnable != null) {
                pendingRunnable = null;
            }

            if (mainHandler != null) {
                mainHandler.removeCallbacksAndMessages(null);
                // With the handler null, onMessage, the countdown and the decode results all stop
                // posting work.
                mainHandler = null;
            }
        } catch (Throwable ignored) {

        }

    }

    /**
     * Message 1 decodes an image file and hands the Bitmap to the main thread. Message 2 picks a
     * random resource file and resends it as a message 1.
     */
    public final void initWorkThread() {
        workThread = new HandlerThread("engine_work");
        workThread.start();
        workHandler = new Handler(workThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {

                try {
                    int what = msg.what;
                    if (what == 1) {
                        HashMap<String, Object> param = (HashMap<String, Object>) msg.obj;
                        final View view = (View) param.get("param_view");
                        final String path = (String) param.get("param_path");
                        final String adResIndex = (String) param.get("ad_res_index");

                        if (TextUtils.isEmpty(path)) {
                            return;
                        }

                        File file = new File(path);
                        if (file.exists()) {
                            // Decoding happens on the worker so that large files do not block the
                            // UI thread.
                            final Bitmap bitmap = BitmapFactory.decodeFile(path);

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {

                                            // Work that lands after destroy finds no engine and is
                                            // dropped.
                                            if (engine != null) {
                                                if (!TextUtils.isEmpty(adResIndex)) {
                                                    engine.getSdk().putString("ad_res_index", adResIndex);
                                                }

                                                engine.getSdk().setViewBitmap(view, path, bitmap);
                                            }
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    } else if (what == 2) {
                        // Checked again because params may have supplied a resource after the
                        // request was queued.
                        if (!adResLoaded) {

                            ArrayList<String> resIndexs = new ArrayList<String>();

                            File scan = new File(basePath + "/adres");
                            if (scan.exists()) {
                                File[] files = scan.listFiles();
                                if (files != null) {
                                    for (File file : files) {
                                        if (!file.isDirectory()) {
                                            resIndexs.add(file.getName());
                                        }
                                    }

                                    // Picks uniformly among the plain files in adres;
                                    // subdirectories are skipped.
                                    int select = new Random().nextInt(resIndexs.size());

                                    adResName = resIndexs.get(select);

                                    String path = basePath + "adres/" + adResName;

                                    Message message = Message.obtain();
                                    HashMap<String, Object> param = new HashMap<String, Object>();

                                    // The target view is carried over from the request built in
                                    // requestAdSwitch.
                                    param.put("param_view", ((HashMap<String, Object>) msg.obj).get("param_view"));
                                    param.put("param_path", path);
                                    param.put("ad_res_index", "" + extractDigits(adResName));

                                    message.obj = param;
                                    message.what = 1;

                                    File file = new File(path);

                                    if (file.exists()) {
                                        if (workHandler != null) {
                                            workHandler.sendMessage(message);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        };
    }

    //倒计时时长（毫秒）参数，未配置时为空
    public final Map buildCountDownParams() {

        // countDownTime 5 gives 5000. At the default -1 the map is empty, not null.
        Map extraParams = new HashMap();

        if (countDownTime >= 0) {
            extraParams.put(AdData.Keys.KEY_COUNT_DOWN_MS, countDownTime * 1000);
        }

        return extraParams;
    }


    /**
     * Copies each key's value as a string, except three keys whose values are replaced with
     * runtime values below. Empty input gives null.
     */
    public final Map parseExtraParams(String params) {

        try {

            if (TextUtils.isEmpty(params)) {
                return null;
            }

            Map extraParams = new HashMap();

            JSONObject object = new JSONObject(params);

            Iterator<String> it = object.keys();

            while (it.hasNext()) {
                String key = it.next().toString();
                if (!TextUtils.isEmpty(key) &&
                        !key.equals(AdData.Keys.KEY_AD_RES_INDEX) &&
                        !key.equals(AdData.Keys.KEY_AD_RES_NAME) &&
                        !key.equals(AdData.Keys.KEY_ELAPSED)) {
                    extraParams.put(key, object.getString(key));
                }
            }

            //以下参数使用当前运行时的值
            if (object.has(AdData.Keys.KEY_AD_RES_INDEX)) {
                // Uses the digits of the current adResName; a name with no digits, or none set,
                // gives 0.
                extraParams.put(AdData.Keys.KEY_AD_RES_INDEX, extractDigits(adResName));//直接获取值，不要从属性里取
            }

            if (object.has(AdData.Keys.KEY_AD_RES_NAME)) {
                extraParams.put(AdData.Keys.KEY_AD_RES_NAME, adResName);
            }

            if (object.has(AdData.Keys.KEY_ELAPSED) && lastInteractTime != 0) {
                // Reports the milliseconds since the last interaction and restarts the clock, so
                // each report covers only the time since the one before it.
                int elapsed = (int) (System.currentTimeMillis() - lastInteractTime);
                extraParams.put(AdData.Keys.KEY_ELAPSED, elapsed);
                lastInteractTime = System.currentTimeMillis();
            }

            if (object.has(AdData.Keys.KEY_COUNT_DOWN_MS)) {

                if (countDownTime >= 0) {
                    extraParams.put(AdData.Keys.KEY_COUNT_DOWN_MS, countDownTime * 1000);
                }
            }

            return extraParams;

        } catch (JSONException e) {
            // Invalid JSON is printed and gives null, the same as empty input.
            e.printStackTrace();
        }


        return null;
    }

    /**
     * 设置静音开关
     *
     * @param mute 开关
     */
    public void setVideoMute(boolean mute) {
        // Ignored before loadAd creates the engine and after destroy.
        if (engine == null) {
            return;
        }
        engine.setMuted(mute);
    }

    //读取悬浮图标相关配置
    public final void readConfig() {

        try {

            // Each call builds a new config, replacing any earlier one.
            config = new CircularRevealHelper.RevealConfig();
            config.key = this.basePath;
            config.mode = engine.getSdk().getMode();
            config.bounds = engine.getSdk().getTitle();
            config.scale = engine.getSdk().getScale();

            String closeTimeValue = engine.getSdk().getString("close_anim_time");
            if (!TextUtils.isEmpty(closeTimeValue)) {
                int closeTime = (int) Float.parseFloat(closeTimeValue);
                config.delay = closeTime;
            }

            String floatIconValue = engine.getSdk().getString("have_float_icon");
            if (!TextUtils.isEmpty(floatIconValue)) {
                // Flags count as set only when the value truncates to 1, so "1" and "1.5" are true
                // and "0" and "2" are false.
                config.pending = ((int) Float.parseFloat(floatIconValue)) == 1;
            }

            String showIconValue = engine.getSdk().getString("show_icon");
            if (!TextUtils.isEmpty(showIconValue)) {
                config.cancelable = ((int) Float.parseFloat(showIconValue)) == 1;
            }

            String afterSkipValue = engine.getSdk().getString("show_icon_after_skip");
            if (!TextUtils.isEmpty(afterSkipValue)) {
                config.repeat = ((int) Float.parseFloat(afterSkipValue)) == 1;
            }


        } catch (Throwable e) {
        }
    }

    /**
     * Repeated calls do nothing until onResume clears hidden, so the hide is logged once per
     * visible period with the time since the last resume.
     */
    public synchronized void hide() {

        if (engine == null) {
            return;
        }

        if (hidden) {
            return;
        }

        trackEvent("view_hide", (System.currentTimeMillis() - lastResumeTime), "", "", "");
        hidden = true;

        engine.pause();

        try {
            if (mainHandler != null) {
                // Removing the tick freezes countDownLeft where it stands; onResume resumes
                // ticking from that value.
                mainHandler.removeMessages(101);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * While the float icon is marked visible, destruction waits 4 seconds on the calling thread's
     * looper; otherwise it happens at once.
     */
    public synchronized void destroyWhenIdle() {
        //悬浮图标展示时延迟销毁，否则直接销毁
        if (config != null && config.visible) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    destroy();
                }
            }, 4 * 1000);
        } else {
            destroy();
        }
    }


    @Override
    public void removeAllViews() {

        // Clearing adView makes onMeasure, onLayout and fitAdToView skip work once the children
        // are gone.
        adView = null;

        try {
            super.removeAllViews();
        } catch (Throwable e) {

        }
    }

    public void setCountDownTime(int countTime) {
        countDownTime = countTime;
    }

    /**
     * Needs the countdown enabled, a length above 0 and a live main handler. It writes the full
     * value at once, and the first tick follows a second later.
     */
    public void startCountDown() {
        try {
            if (!countDownEnabled) {
                return;
            }
            if (countDownTime > 0) {
                if (mainHandler != null) {
                    countDownLeft = countDownTime;
                    if (engine != null && engine.getSdk() != null) {
                        engine.getSdk().putString(AdData.Keys.KEY_COUNT_DOWN, "" + countDownLeft);
                    }
                    // Removing any queued tick first keeps a restart from running two tick chains
                    // at once.
                    mainHandler.removeMessages(101);
                    mainHandler.sendEmptyMessageDelayed(101, 1000);
                }
            }
        } catch (Throwable e) {
        }
    }

    public String getViewId() {
        return viewId;
    }

    /**
     * Resumes the engine and restarts ticking only when seconds remain, continuing from
     * countDownLeft rather than from the full length.
     */
    public synchronized void onResume() {

        if (engine == null) {
            return;
        }

        lastResumeTime = System.currentTimeMillis();
        trackEvent("view_resume", -1, "", "", "");

        hidden = false;

        engine.resume();

        try {
            if (countDownLeft > 0) {
                if (mainHandler != null) {
                    mainHandler.removeMessages(101);
                    mainHandler.sendEmptyMessageDelayed(101, 1000);
                }
            }
        } catch (Throwable e) {
        }

    }
}
