/*
 * Plays one video in a TextureView through a MediaPlayer that is set up from XML attributes, and
 * forwards playback events to the host. parseAttributes fills the fields and DynamicValue objects.
 * When the surface texture becomes available, setSource and openPlayer build a player and prepare
 * it asynchronously. onPrepared starts playback only when autoPlay and shown are true and the
 * visibility value is exactly 1. The fields surface, mediaPlayer, prepared, shown and autoPlay
 * gate every start and pause path. Play and sound state are written to env.variables as
 * "<name>.play" and "<name>.sound", and when report is on, start, progress ticks, pause and end go
 * to env.callback.
 */
package app.particles;

import app.listener.ValueSink;
import app.settings.AnimationHost;
import expression.DynamicValue;
import expression.ValueExpression;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Acts as its own surface listener, which creates or frees the player with the texture, as the
 * player's prepared listener, and as the attribute listener for the x and y values, whose changes
 * arrive in onValueChanged.
 */
public class VideoTextureView extends TextureView implements TextureView.SurfaceTextureListener, MediaPlayer.OnPreparedListener, DynamicValue.AttributeListener {

    /**
     * Wraps the current SurfaceTexture. openPlayer creates no player while this is null, so
     * nothing can play before onSurfaceTextureAvailable or after the texture is destroyed.
     */
    public Surface surface;
    public AnimationHost env;
    /**
     * Read from the "sound" attribute and passed to both channels of setVolume. setSound forces it
     * to 0 while muted.
     */
    public float volume = 0.0f;
    public boolean muted = false;
    /**
     * For non-live sources this holds env.basePath plus the attribute value. For live sources it
     * holds the attribute as given and is parsed as a Uri.
     */
    public String src;
    public MediaPlayer mediaPlayer;
    public String sceneName;

    /**
     * x and y register this view as their listener, so their changes move the parent. width and
     * height default to values derived from the screen size.
     */
    public DynamicValue xOffset, yOffset, widthAttr, heightAttr, visibilityAttr;
    public boolean autoPlay;
    /**
     * Switches openPlayer to a Uri data source and stops onPrepared from seeking back to 0 when
     * autoplay does not happen.
     */
    public boolean living;
    public boolean looping;
    /**
     * Set by onShown and cleared by onHidden. Autoplay needs it to be true, and while it is true
     * releaseDelayed skips the release.
     */
    public boolean shown;
    public String scaleType;
    /**
     * Cleared when a player is opened, when the texture is destroyed and on delayed release; only
     * onPrepared sets it. startPlayback and pausePlayback do nothing while it is false.
     */
    public boolean prepared;

    public interface RenderStartListener {
        void onRenderStart();
    }

    /**
     * musicActive is sampled only once, here. If other music was active at construction, every
     * autoplay in onPrepared starts muted and requestAudioFocus declines.
     */
    public VideoTextureView(AnimationHost host, RenderStartListener listener) {
        super(host.context);
        env = host;
        setSurfaceTextureListener(this);

        audioManager = (AudioManager) host.context
                .getSystemService(Context.AUDIO_SERVICE);
        // When the audio service is unavailable, audioManager stays null and musicActive keeps its
        // default of false.
        if (audioManager != null) {
            musicActive = audioManager.isMusicActive();
        }
        renderListener = listener;
    }

    public int getCurPlayCount() {
        return curPlayCount;
    }

    public MediaPlayer getmMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * Only the muted flag and the live player change here; muted also makes later setSound calls
     * store 0 and makes openPlayer start silent.
     */
    public void setVideoMute(boolean mute) {
        try {
            muted = mute;
            if (mediaPlayer != null) {
                mediaPlayer.setVolume(mute ? 0f : 1f, mute ? 0f : 1f);
            }
        } catch (Throwable e) {

        }
    }

    /**
     * Returns the fraction of the video played, saved at pause or when the texture is destroyed.
     * For example, 15000 ms of a 60000 ms clip gives 0.25. The value is not refreshed while the
     * video plays.
     */
    public float getCurProcess() {
        return progress;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h) {
        surface = new Surface(s);
        // Autoplay happens only when the visibility value is exactly 1.0. Otherwise the surface
        // waits for onShown or setAutoPlay to open a player.
        if (autoPlay && shown && visibilityAttr.getValue() == 1.0f) {
            setSource(src);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture s) {

        // Cleared first, so any startPlayback during teardown does nothing.
        prepared = false;
        try {
            if (mediaPlayer != null) {
                // The position is read before release, because the player cannot be queried after
                // it is released.
                progress = (float) mediaPlayer.getCurrentPosition() / (float) mediaPlayer.getDuration();
                abandonAudioFocus();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Throwable e) {
        }
        try {
            if (surface != null) {
                surface.release();
                surface = null;
            }
        } catch (Throwable e) {
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture s) {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            // The asynchronous preparation can finish after the host is destroyed. In that case
            // the player is released instead of started.
            if (env.destroyed) {
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                return;
            }
            prepared = true;
            if (mediaPlayer != null) {
                // Kept in milliseconds and passed to every report callback, including as the end
                // position in reportEnd.
                duration = mediaPlayer.getDuration();
                if (autoPlay && shown && visibilityAttr.getValue() == 1.0f) {
                    // Autoplay starts silent when music was active at construction or the view is
                    // muted. Otherwise it uses the parsed volume.
                    if (musicActive || muted) {
                        mediaPlayer.setVolume(0f, 0f);
                    } else {
                        mediaPlayer.setVolume(volume, volume);
                    }
                    startPlayback();
                } else if (!living) {
                    mediaPlayer.seekTo(0);
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Incremented in the completion listener, once per finished playback.
     */
    public int curPlayCount;
    public float progress;

    public String scene;
    public boolean report = false;
    /**
     * Set by reportEnd and cleared by startProgressTimer. While it is set, reportPause sends
     * nothing.
     */
    public boolean ended;
    public int sceneType = -1;
    public int duration;
    /**
     * Holds the string values parsed from the "extend" JSON and is passed unchanged to every
     * report callback.
     */
    public Map extras;

    /**
     * The value is also published as "<name>.sound". The audio focus listener calls this with 0
     * and 1, so focus changes overwrite the parsed volume.
     */
    public void setSound(float value) {
        try {
            if (muted) {
                volume = 0;
            } else {
                volume = value;
            }
            env.variables.setVariable(sceneName + ".sound", volume + "");

            if (mediaPlayer != null) {
                mediaPlayer.setVolume(volume, volume);
            }
        } catch (Throwable e) {

        }
    }

    /**
     * scene is assigned before setReport, because setReport turns reporting on only for a
     * non-empty scene. setSource then reopens the player with the new source.
     */
    public void applyScene(String src, int sceneType, String scene, String extend, String report) {
        this.sceneType = sceneType;
        this.scene = scene;
        parseExtras(extend);
        setReport(report);
        setSource(src);
    }

    /**
     * Accepts only "true", "false" and "toggle"; any other string is ignored, and a null argument
     * throws NullPointerException.
     */
    public void setPlayState(String playState) {
        if (playState.equals("true")) {
            showAndPlay();
        } else if (playState.equals("false")) {
            hideAndPause();
        } else if (playState.equals("toggle")) {
            toggleVisibility();
        }
    }

    public String getName() {
        return sceneName;
    }

    public AudioManager audioManager;

    public boolean musicActive;
    public boolean audioFocus = false;

    /**
     * The player is always reopened, even when src is unchanged. A null argument throws
     * NullPointerException at the equals call.
     */
    public void setSource(String src) {
        if (!src.equals(this.src)) {
            this.src = src;
        }
        openPlayer(this.src);
    }

    /**
     * These getters return 0 until parseAttributes has created the values.
     */
    public float getWidthValue() {
        return widthAttr != null ? widthAttr.getValue() : 0;
    }

    public float getHeightValue() {
        return heightAttr != null ? heightAttr.getValue() : 0;
    }

    public float getXValue() {
        return xOffset != null ? xOffset.getValue() : 0;
    }

    public float getYValue() {
        return yOffset != null ? yOffset.getValue() : 0;
    }

    /**
     * The translation goes to the parent, not to this view, so the whole container moves. Other
     * names are ignored, and a missing or non-ViewGroup parent is absorbed by the catch.
     */
    @Override
    public void onValueChanged(String name, float value) {
        if (name == null) {
            return;
        }
        try {
            if (name.equals("x")) {
                ViewGroup va = (ViewGroup) this.getParent();
                va.setTranslationX(value);
            } else if (name.equals("y")) {
                ViewGroup va = (ViewGroup) this.getParent();
                va.setTranslationY(value);
            }
        } catch (Throwable e) {

        }
    }

    /**
     * The player release is only scheduled, but the surface is freed at once. A later openPlayer
     * creates no player until a new texture arrives.
     */
    public void releaseSurface() {
        try {
            releaseDelayed();
            if (surface != null) {
                surface.release();
                surface = null;
            }
        } catch (Throwable e) {

        }
    }

    /**
     * If no player exists, for example after releaseDelayed, one is reopened from src and
     * onPrepared starts it, since shown is now true. Otherwise startPlayback resumes it, and does
     * nothing if the player is not yet prepared.
     */
    public void onShown() {
        shown = true;
        if (autoPlay && visibilityAttr.getValue() == 1.0f) {
            if (mediaPlayer == null) {
                setSource(src);
            } else {
                startPlayback();
            }
        }
    }

    /**
     * When there is no surface, only the flag changes, and onSurfaceTextureAvailable acts on it
     * later. With force, turning autoplay on rebuilds the player from src, and turning it off
     * schedules a release that runs only if the view is not shown.
     */
    public void setAutoPlay(boolean autoPlay, boolean force) {
        if (this.autoPlay == autoPlay) {
            return;
        }
        this.autoPlay = autoPlay;
        if (surface != null) {
            if (this.autoPlay) {
                if (shown && visibilityAttr.getValue() == 1.0f) {
                    if (force) {
                        setSource(src);
                    } else {
                        startPlayback();
                    }
                }
            } else {
                pausePlayback();
                if (force) {
                    releaseDelayed();
                }
            }
        }
    }

    public final void startPlayback() {
        try {
            // Nothing happens until onPrepared has run for the current player. Focus is requested
            // only when the audioFocus attribute was true.
            if (mediaPlayer != null && prepared) {
                if (audioFocus) {
                    requestAudioFocus();
                }
                mediaPlayer.start();
                if (sceneName != null) {
                    env.variables.setVariable(sceneName + ".play", "1");
                }
                ValueSink ss = env.playStateListener;
                if (ss != null) {
                    ss.setFloatValue(sceneName, 1);
                }
                // Sends the start report and begins the progress ticks; both happen only when
                // report is on.
                startProgressTimer();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the position before pausing, and reportPause also cancels the pending progress
     * ticks.
     */
    public final void pausePlayback() {
        try {
            if (mediaPlayer != null && prepared) {
                reportPause();
                if (audioFocus) {
                    abandonAudioFocus();
                }
                mediaPlayer.pause();
                if (sceneName != null) {
                    env.variables.setVariable(sceneName + ".play", "0");
                }
                // The progress is read after pausing, so it matches the frozen position.
                progress = (float) mediaPlayer.getCurrentPosition() / (float) mediaPlayer.getDuration();
                ValueSink ss = env.playStateListener;
                if (ss != null) {
                    ss.setFloatValue(sceneName, 0);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // Periodically reports the playback position while the video keeps playing.
    public Handler progressHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                try {
                    reportProgress();
                    // Ticks reschedule only while a player exists and autoPlay is true. The
                    // completion listener clears autoPlay, which ends the chain.
                    if (mediaPlayer != null && autoPlay) {
                        sendEmptyMessageDelayed(0, env.reportInterval);
                    }
                } catch (Throwable e) {

                }
            }
        }
    };

    /**
     * The order matters. The name must be known before parseVolume publishes "<name>.sound". The
     * view must already have a ViewGroup parent, because the translations at the end cast
     * getParent without a check.
     */
    public boolean parseAttributes(XmlPullParser parser) {
        parseName(parser);
        parsePosition(parser);
        parseSize(parser);
        parseAutoPlay(parser);
        parseLooping(parser);
        parseVolume(parser);
        parseSource(parser);
        parseScaleType(parser);
        parseVisibility(parser);
        parseDefaultBitmap(parser);
        parseAudioFocus(parser);
        parseScene(parser);
        ViewGroup viewGroup = (ViewGroup)getParent();
        viewGroup.setTranslationX(xOffset.getValue());
        viewGroup.setTranslationY(yOffset.getValue());
        return true;
    }

    /**
     * The audio focus requests and releases in startPlayback and pausePlayback run only when this
     * attribute is "true".
     */
    public final void parseAudioFocus(XmlPullParser parser) {
        String str = parser.getAttributeValue(null, "audioFocus");
        if (str != null) {
            audioFocus = Boolean.parseBoolean(str);
        }
    }

    public final void parseDefaultBitmap(XmlPullParser parser) {
        String defaultBitmap = parser.getAttributeValue(null, "defaultBitmap");
        if (defaultBitmap != null) {
            // The parent is cast to MediaContainerView, which draws this image as a backdrop.
            MediaContainerView parent = (MediaContainerView)this.getParent();
            parent.setBackgroundPath(defaultBitmap);
        }
    }

    public final void parseVisibility(XmlPullParser parser) {
        String visibility = parser.getAttributeValue(null, "visibility");
        // 1 is passed as the default, so a missing attribute leaves the view counted as visible by
        // the checks against 1.0.
        visibilityAttr = new DynamicValue(env, "visibility", visibility, 1, null, false);
    }

    public final void parseScaleType(XmlPullParser parser) {
        // "fill" skips the resize in onVideoSizeChanged. "fit_width" and "fit_height" resize one
        // side. Any other value changes nothing but still requests a layout.
        scaleType = parser.getAttributeValue(null, "scaleType");
        if (scaleType == null) {
            scaleType = "fill";
        }
    }

    public final void parseSource(XmlPullParser parser) {
        // living is read before src, because it decides whether basePath is prepended. For
        // example, basePath plus "clip.mp4" for a non-live source.
        String live = parser.getAttributeValue(null, "living");
        if (live != null) {
            living = Boolean.parseBoolean(live);
        }
        String useruri = parser.getAttributeValue(null, "src");
        if (useruri == null) {
            src = "";
        } else {
            src = living ? useruri : env.basePath + useruri;
        }
    }

    public final void parseVolume(XmlPullParser parser) {
        String volum = parser.getAttributeValue(null, "sound");
        if (volum != null) {
            try {
                // A value that cannot be parsed falls back to 0, which is silent. A missing
                // attribute keeps the current volume.
                volume = Float.parseFloat(volum);
            } catch (Exception e) {
                volume = 0;
            }
        }
        env.variables.setVariable(sceneName + ".sound", volume + "");
    }

    public final void parseLooping(XmlPullParser parser) {
        String loopin = parser.getAttributeValue(null, "looping");
        if (loopin != null) {
            looping = Boolean.parseBoolean(loopin);
        }
        String loopcount = parser.getAttributeValue(null, "count");
        // Any "count" attribute turns looping off, whatever "looping" says, so completion reaches
        // reportEnd.
        if (loopcount != null) {
            looping = false;
        }
    }

    public final void parseAutoPlay(XmlPullParser parser) {
        String play = parser.getAttributeValue(null, "play");
        // A missing attribute means autoplay. A present one is true only for "true", ignoring
        // case.
        autoPlay = (play != null) ? Boolean.parseBoolean(play) : true;
    }

    public final void parseSize(XmlPullParser parser) {

        // "w" takes precedence over "width", and "h" over "height" below.
        String width = parser.getAttributeValue(null, "w");
        if (width == null) {
            width = parser.getAttributeValue(null, "width");
        }

        // Default width is the shorter screen side, default height the longer one.
        float dw, dh;
        if (AnimationHost.screenWidth > AnimationHost.screenHeight) {
            dw = AnimationHost.screenHeight;
            dh = AnimationHost.screenWidth;
        } else {
            dw = AnimationHost.screenWidth;
            dh = AnimationHost.screenHeight;
        }
        if (env.aspect16x9) {
            // The height is forced to a 16:9 ratio of the short side. For example, a width of 1080
            // gives 1080 * 16 / 9 = 1920.
            dh = dw * 16 / 9;
        }

        widthAttr = new DynamicValue(env, "width", width, dw, null, true);

        String height = parser.getAttributeValue(null, "h");
        if (height == null) {
            height = parser.getAttributeValue(null, "height");
        }

        heightAttr = new DynamicValue(env, "height", height, dh, null, true);
    }

    public final void parsePosition(XmlPullParser parser) {
        String attribute = parser.getAttributeValue(null, "x");
        xOffset = new DynamicValue(env, "x", attribute, 0, this, true);

        attribute = parser.getAttributeValue(null, "y");
        yOffset = new DynamicValue(env, "y", attribute, 0, this, true);
    }

    public final void parseName(XmlPullParser parser) {
        sceneName = parser.getAttributeValue(null, "name");
    }

    public final void parseScene(XmlPullParser parser) {
        // The local variable shadows the field, so the "name" attribute stays in sceneName.
        String sceneName = parser.getAttributeValue(null, "scene");
        scene = sceneName;
        String report = parser.getAttributeValue(null, "report");
        setReport(report);

        String scenetype = parser.getAttributeValue(null, "scenetype");

        try {
            if (scenetype != null) {
                sceneType = Integer.parseInt(scenetype);
            }
            String extend = parser.getAttributeValue(null, "extend");
            if (extend != null) {
                // The expression object is not stored. Its listener re-parses extras every time
                // the evaluated text changes.
                new ValueExpression(env, extend, new ValueExpression.ValueListener() {
                    @Override
                    public void onTextChanged(String text) {
                        parseExtras(text);
                    }
                });
            }
        } catch (Throwable e) {

        }
    }

    public final void setReport(String report) {

        // Reporting is on only when scene is non-empty and the attribute is exactly "1". A null
        // value turns it off.
        this.report = !TextUtils.isEmpty(scene) && "1".equals(report);
    }

    /**
     * The same map is reused and cleared on each call. Text that fails to parse, or an empty text,
     * leaves it empty. Values are stored as strings, and empty keys are skipped.
     */
    public final void parseExtras(String text) {
        try {
            if (extras == null) {
                extras = new HashMap();
            }
            extras.clear();
            if (!TextUtils.isEmpty(text)) {
                JSONObject json = new JSONObject(text);
                Iterator it = json.keys();
                while (it.hasNext()) {
                    String key = it.next().toString();
                    if (!TextUtils.isEmpty(key)) {
                        extras.put(key, json.optString(key));
                    }
                }
            }
        } catch (Throwable e) {

        }
    }

    /**
     * The old player is released first. Without a surface, mediaPlayer stays null, and a later
     * onShown or setAutoPlay call tries again.
     */
    public final void openPlayer(String path) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (surface != null) {
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setSurface(surface);
                mediaPlayer.setOnPreparedListener(this);

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        try {
                            // Completion clears autoPlay, so the progress ticks stop and later
                            // onShown calls do not restart the video automatically.
                            autoPlay = false;
                            curPlayCount++;
                            if (sceneName != null) {
                                env.variables.setVariable(sceneName + ".play", "0");
                            }
                            if (!looping) {
                                reportEnd();
                            }
                        } catch (Throwable e) {

                        }
                    }
                });
                mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        // The listener is notified once a video frame has actually rendered, not
                        // when preparation finishes.
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            if(renderListener != null) {
                                renderListener.onRenderStart();
                            }
                        }
                        return false;
                    }
                });
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Resetting returns the player to idle. Returning true keeps the
                        // completion listener from firing for the error.
                        mp.reset();
                        return true;
                    }
                });
                mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

                    // Resizes one side to the video's aspect ratio and shifts the view to keep it centered.
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                        if (scaleType.equals("fill") || width == 0 || height == 0) {
                            return;
                        }

                        float lastNewHeight, lastNewWidth;

                        if (scaleType.equals("fit_width")) {
                            float viewWidth = widthAttr.getValue();
                            // For example, a view width of 1080 and a 1920x1080 video give a
                            // height of 1080 * 1080 / 1920 = 607.5. If the old height was 1920,
                            // the effect value is (607.5 - 1920) / 2 = -656.25, so y grows by
                            // 656.25 and the video stays centered.
                            lastNewHeight = viewWidth * height / width;

                            float effectValue = (lastNewHeight - heightAttr.getValue()) / 2;
                            heightAttr.setValue(lastNewHeight);
                            yOffset.setValue(getYValue() - effectValue);
                        } else if (scaleType.equals("fit_height")) {
                            float viewHeight = heightAttr.getValue();
                            lastNewWidth = viewHeight * width / height;

                            float effectValue = (lastNewWidth - widthAttr.getValue()) / 2;
                            widthAttr.setValue(lastNewWidth);
                            xOffset.setValue(getXValue() - effectValue);
                        }
                        requestLayout();
                    }

                });

                mediaPlayer.reset();
                if (!living) {
                    mediaPlayer.setDataSource(path);
                    mediaPlayer.setLooping(looping);
                    if (!muted) {
                        mediaPlayer.setVolume(volume, volume);
                    } else {
                        mediaPlayer.setVolume(0f, 0f);
                    }
                } else {
                    // This branch reads the field src, which setSource has just set to the same
                    // value as path.
                    mediaPlayer.setDataSource(getContext(), Uri.parse(src));
                    mediaPlayer.setLooping(looping);
                    if (!muted) {
                        mediaPlayer.setVolume(volume, volume);
                    } else {
                        mediaPlayer.setVolume(0f, 0f);
                    }

                }
                // Cleared again right before preparing, so no start happens before onPrepared for
                // this player.
                prepared = false;
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Any earlier tick is removed first, so repeated starts never run two tick chains.
     */
    public final void startProgressTimer() {
        try {
            if (report) {
                ended = false;
                env.callback.onVideoStart(scene, sceneType, duration, extras);
                progressHandler.removeMessages(0);
                progressHandler.sendEmptyMessageDelayed(0, env.reportInterval);
            }
        } catch (Throwable e) {

        }
    }

    public final void reportPause() {
        try {
            // All pending ticks are cancelled even when nothing is reported.
            progressHandler.removeCallbacksAndMessages(null);
            if (ended) {
                return;
            }
            if (report && mediaPlayer != null) {
                int pos = mediaPlayer.getCurrentPosition();
                env.callback.onVideoPause(scene, sceneType, pos, duration, extras);
            }
        } catch (Throwable e) {

        }
    }

    public final void reportProgress() {
        if (report && mediaPlayer != null) {
            int pos = mediaPlayer.getCurrentPosition();
            env.callback.onVideoProgress(scene, sceneType, pos, duration, extras);
        }
    }

    public final void reportEnd() {
        progressHandler.removeCallbacksAndMessages(null);
        ended = true;
        if (report) {
            // The end is reported with duration as its position.
            env.callback.onVideoEnd(scene, sceneType, duration, duration, extras);
        }
    }

    @Override
    public void onMeasure(int wms, int hms) {
        // The measure specs are ignored. The size comes from the width and height values,
        // truncated to int.
        setMeasuredDimension((int) widthAttr.getValue(), (int) heightAttr.getValue());
    }

    /**
     * Releases the player 10 ms later, marking it unprepared then so the placeholder shows. The
     * release is skipped if the view is shown, and the player stays usable. Nothing is scheduled
     * without an attached handler, and then the player stays alive.
     */
    public final void releaseDelayed() {
        try {
            if (mediaPlayer != null) {
                final Handler handler = getHandler();
                if (handler != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mediaPlayer != null && !shown) {
                                prepared = false;
                                ((MediaContainerView) getParent()).invalidate();
                                mediaPlayer.release();
                                mediaPlayer = null;
                            }
                        }
                    }, 10);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Clearing shown also lets a scheduled releaseDelayed go ahead.
     */
    public void onHidden() {
        shown = false;
        pausePlayback();
    }

    public final void showAndPlay() {
        // Acts only when the value is exactly 0. Playback resumes only if autoplay is on and the
        // view is shown.
        if (visibilityAttr.getValue() == 0.0f) {
            visibilityAttr.setValue(1.0f);
            setVisibility(View.VISIBLE);
            if (autoPlay && shown) {
                startPlayback();
            }
        }
    }

    public final void hideAndPause() {
        if (visibilityAttr.getValue() == 1.0f) {
            visibilityAttr.setValue(0.0f);
            setVisibility(View.INVISIBLE);
            // This pauses the player directly rather than through pausePlayback. No pause report
            // is sent, "<name>.play" and progress are not updated, and the progress ticks keep
            // running while autoPlay is true.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
    }

    public final void toggleVisibility() {
        // Any value other than exactly 1.0 is handled as hidden and switches the view to visible.
        if (visibilityAttr.getValue() == 1.0f) {
            visibilityAttr.setValue(0.0f);
            setVisibility(View.INVISIBLE);
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        } else {
            visibilityAttr.setValue(1.0f);
            setVisibility(View.VISIBLE);
            if (autoPlay && shown) {
                startPlayback();
            }
        }
    }

    /**
     * Marks that a focus request was made, so abandonAudioFocus releases focus only after a
     * request.
     */
    public boolean hasAudioFocus;
    public RenderStartListener renderListener;

    /**
     * Every focus loss, and the gains that allow ducking or demand exclusivity, mute through
     * setSound(0). Full or transient gains set the volume to 1, whatever the parsed volume was.
     */
    public AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    setSound(0.0f);
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    setSound(1.0f);
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                    setSound(0.0f);
                    break;
                default:
                    break;
            }
        }
    };

    public final boolean requestAudioFocus() {
        // Focus is requested only for a non-zero volume, when no music was active at construction
        // and no alarm stream is playing. hasAudioFocus is set before the result is known.
        if (volume != 0 && !musicActive && !isStreamActive(AudioManager.STREAM_ALARM) && audioFocusListener != null) {
            hasAudioFocus = true;
            int result = audioManager.requestAudioFocus(audioFocusListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result);
        }
        return false;
    }

    public final boolean abandonAudioFocus() {
        if (hasAudioFocus && audioFocusListener != null) {
            hasAudioFocus = false;
            int result = audioManager.abandonAudioFocus(audioFocusListener);
            return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result);
        }
        return false;
    }

    // Calls the hidden AudioSystem.isStreamActive(int, int) through reflection.
    public static boolean isStreamActive(int stream) {
        boolean isActive = false;
        try {
            Class<?> AudioSystemClass = Class.forName("android.media.AudioSystem");
            Method mIsStreamActive = AudioSystemClass.getDeclaredMethod(
                    "isStreamActive", new Class[]{int.class, int.class});
            if (mIsStreamActive != null) {
                // The second argument of 0 is passed as is. Any reflection failure falls through
                // to the default of false.
                isActive = (Boolean) (mIsStreamActive.invoke(null, stream, 0));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return isActive;
    }
}
