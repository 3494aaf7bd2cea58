package app.settings;

import animation2.Animation;
import animation2.AnimationLoop;
import animation2.ClockAnimation;
import app.listener.BitmapInfo;
import app.listener.EngineCallback;
import app.listener.GestureEventListener;
import app.listener.ValueSink;
import app.particles.BrushPainter;
import app.particles.BrushView;
import app.particles.MediaContainerView;
import app.particles.ParticleView;
import app.particles.TouchLayout;
import app.particles.VectorGroup;
import app.scene.Interactive;
import app.scene.NamedElement;
import actions.TriggerList;
import app.variable.BinderXmlParser;
import app.variable.VarArray;
import app.variable.Variable;
import app.variable.VariableListener;
import app.variable.VariableStore;
import ui.bounce.BounceAnimator;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.xmlpull.v1.XmlPullParser;

/**
 * The template engine. createView reads the template's root file (ROOT_FILE) from a template
 * directory, builds the root TouchLayout and the element tree through VectorGroup, and returns the
 * root view. It owns the variables, the animation loop, the named elements and the interactive
 * elements, and sends sounds, vibration, intents, sensors and messages out through the
 * EngineCallback.
 */
public class AnimationHost {
    /** The template's root XML file inside the template directory. */
    public static final String ROOT_FILE = "template.xml";
    /**
     * Not final. frameInterval copies it when an engine is built, so a later change affects only
     * engines built after that.
     */
    public static int DEFAULT_FRAME_DELAY = 50;
    /** Display size in pixels and the template's design size, set by createView. */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Like the screen size above, these are static: the last createView of any engine overwrites
     * them for all engines.
     */
    public static int designWidth;
    public static int designHeight;

    public Context context;
    public EngineCallback callback;
    public GestureEventListener listener;
    public VariableStore variables;
    public AnimationLoop animationLoop;
    public HashMap<String, NamedElement> namedElements = new HashMap<String, NamedElement>();
    /**
     * A copy-on-write set, so it can be iterated while elements are added or removed, and each
     * element is held once.
     */
    public CopyOnWriteArraySet<Interactive> interactives = new CopyOnWriteArraySet<Interactive>();
    public ArrayList<BrushView> brushViews = new ArrayList<BrushView>();
    public ArrayList<BrushPainter> brushPainters = new ArrayList<BrushPainter>();
    public ArrayList<BounceAnimator> bounceAnimators = new ArrayList<BounceAnimator>();
    /**
     * Holds one owner per bitmap. A later loadBitmap with an equal info replaces the owner.
     */
    public HashMap<BitmapInfo, View> bitmapOwners = new HashMap<BitmapInfo, View>();
    public Thread uiThread;
    public Handler mainHandler;
    public TouchLayout touchLayout;
    public VectorGroup rootGroup;
    public TriggerList externalCommands = new TriggerList(this);
    public String basePath;
    public String title;
    public int layer;
    public int mode;
    /** Design size of the template; scale maps it to the display width. */
    public int width;
    public int height;
    public float scale = 1f;
    /**
     * Starts true so the first resume gets past its paused check.
     */
    public boolean paused = true;
    public boolean destroyed;
    public long frameInterval = DEFAULT_FRAME_DELAY;
    /** Loop length of the clock animation; 0 writes "time" on every tick. */
    public long clockInterval;
    public long reportInterval = 1000;
    public boolean aspect16x9;
    public boolean logPressure;
    public boolean touchDisabled;
    public boolean flinging;
    public boolean dragEnabled = true;
    public ValueSink playStateListener;

    public AnimationHost(Context context, EngineCallback callback) {
        this.context = context;
        this.callback = callback;
        this.uiThread = Looper.getMainLooper().getThread();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.variables = new VariableStore(this);
        this.animationLoop = new AnimationLoop(this);
        // The clock animation is registered before any template is read.
        animationLoop.add(new ClockAnimation(this));
    }

    /**
     * Builds the view of the template in directory path. A missing or unreadable template is
     * reported through listener.onError and gives null; a built one is reported through
     * listener.onLoaded once the main looper runs.
     */
    public View createView(String path, final GestureEventListener listener) {
        this.listener = listener;
        // A trailing slash lets file names be appended directly: "tpl" becomes "tpl/".
        this.basePath = path.endsWith("/") ? path : path + "/";
        InputStream in = null;
        try {
            in = new FileInputStream(new File(basePath, ROOT_FILE));
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            // Skips the prolog up to the root element, whose attributes are read below.
            while (parser.next() != XmlPullParser.START_TAG) {
            }
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // Width is always the shorter side and height the longer, whatever the current
            // orientation.
            screenWidth = Math.min(dm.widthPixels, dm.heightPixels);
            screenHeight = Math.max(dm.widthPixels, dm.heightPixels);
            // Only an exact ratio counts: 1080x1920 gives 1920*9 = 17280 = 1080*16, while
            // 1080x2340 gives 21060 and fails.
            aspect16x9 = screenHeight * 9 == screenWidth * 16;
            // A template without width or height uses the screen size, which gives a scale of 1.
            width = parseInt(parser.getAttributeValue(null, "width"), screenWidth);
            height = parseInt(parser.getAttributeValue(null, "height"), screenHeight);
            designWidth = width;
            designHeight = height;
            // A 720-wide design on a 1080-pixel screen gives a scale of 1.5.
            scale = screenWidth / (float) width;
            title = parser.getAttributeValue(null, "title");
            touchLayout = new TouchLayout(this);
            // Runs before the element tree so its variables, binders and triggers are in place
            // when elements are parsed.
            parseEngineElements();
            rootGroup = new VectorGroup(this);
            // Thrown into the catch below, so a bad root group reaches listener.onError and the
            // method returns null.
            if (!rootGroup.parseGroup(parser, parser.getName())) {
                throw new IllegalStateException("bad template " + basePath + ROOT_FILE);
            }
            touchLayout.addClickableViews(rootGroup);
            // Brush views join the interactives only after the whole tree has been parsed.
            interactives.addAll(brushViews);
            // built paused: its animations hold until the first show resumes the engine
            animationLoop.stop();
            // Posted, so onLoaded runs on the main thread, as onError does below.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onLoaded();
                }
            });
            return touchLayout;
        } catch (final Throwable e) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onError(String.valueOf(e.getMessage()));
                }
            });
            return null;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * First pass over the template, before the elements: Var (its variable registered before it
     * binds), VarArray, the ExternalCommands trigger list (fired with the engine's "resume" and
     * "pause"), the VariableBinders and the touch-trail Particle.
     */
    private void parseEngineElements() throws Exception {
        // Opens its own stream and parser, so the position of the caller's parser is untouched.
        InputStream in = new FileInputStream(new File(basePath, ROOT_FILE));
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event != XmlPullParser.START_TAG) continue;
                String tag = parser.getName();
                if (tag.equals("Var")) {
                    // an earlier expression that reads this Var has already made its variable
                    variables.addVariable(new Variable(this, parser.getAttributeValue(null, "name")));
                    Variable var = variables.getVariable(parser.getAttributeValue(null, "name"));
                    var.parseVariable(parser);
                    // A Var's animations start as soon as it is parsed, even though the engine is
                    // still paused.
                    for (Animation animation : var.animations) animation.start();
                } else if (tag.equals("VarArray")) {
                    new VarArray(this).parseVarArray(parser);
                } else if (tag.equals("ExternalCommands")) {
                    externalCommands.parseTriggers(parser, tag);
                } else if (tag.equals("VariableBinders")) {
                    new BinderXmlParser(this).parseBinders(parser, tag);
                } else if (tag.equals("Particle")) {
                    // attaches itself to the touch root while a drag lasts
                    new ParticleView(this).loadFromXml(parser, tag);
                }
            }
        } finally {
            in.close();
        }
    }

    private static int parseInt(String value, int defaultValue) {
        // Parses through float, so "720.5" gives 720; a non-numeric value throws.
        return value == null ? defaultValue : (int) Float.parseFloat(value);
    }

    /**
     * Loads an image of the template directory at the engine scale; owner is redrawn when the
     * bitmap (re)loads.
     */
    public BitmapInfo loadBitmap(String path, View owner, int mode) {
        // The path is relative to the template directory. A null info is returned without
        // recording an owner.
        BitmapInfo info = callback.loadBitmap(basePath + path, scale, mode);
        if (info != null && owner != null) bitmapOwners.put(info, owner);
        return info;
    }

    /**
     * postInvalidate lets the redraw be requested from any thread.
     */
    public void setBitmapInfo(BitmapInfo info) {
        View owner = bitmapOwners.get(info);
        if (owner != null) owner.postInvalidate();
    }

    public void setVariable(String name, String value) {
        variables.setVariable(name, value);
    }

    public void addVariableListener(String name, VariableListener listener) {
        variables.addListener(name, listener);
    }

    /**
     * A variable may not be bound to an expression that reads the variable itself.
     */
    public boolean isBindable(String name, String expression) {
        // Matches #name or @name followed by the end or a character outside [A-Za-z0-9_.]. With
        // name "a", "#a+1" is not bindable, but "#ab" and "#a.x" are. A null expression is never
        // bindable.
        return expression != null && !expression.matches(".*[#@]" + java.util.regex.Pattern.quote(name) + "(?![A-Za-z0-9_.]).*");
    }

    public void addAnimation(Animation animation) {
        animationLoop.add(animation);
    }

    public int getScreenWidth() {
        // Gives the size in design units: 1080 pixels at scale 1.5 gives 720.
        return (int) (screenWidth / scale);
    }

    public int getScreenHeight() {
        return (int) (screenHeight / scale);
    }

    public float getFloatProperty(String name) {
        try {
            // An unresolvable or non-numeric value gives 0.
            return Float.parseFloat(variables.resolve(name));
        } catch (Throwable e) {
            return 0;
        }
    }

    public View findView(String name) {
        NamedElement element = namedElements.get(name);
        // Gives null both for an unknown name and for a named element that is not a View.
        return element instanceof View ? (View) element : null;
    }

    /** Bounds of an element in its parent, after translation and scale. */
    public Rect getElementBounds(View view) {
        Rect rect = new Rect();
        view.getHitRect(rect);
        return rect;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    /**
     * Mutes the template's videos.
     */
    public void setMuted(boolean mute) {
        for (NamedElement element : namedElements.values()) {
            if (element instanceof MediaContainerView) ((MediaContainerView) element).setVideoMute(mute);
        }
    }

    public void resume() {
        // a running engine is not resumed again, so each show is one "resume" and one tick chain
        if (!paused) return;
        paused = false;
        // The loop starts before the resume triggers fire and before media restarts.
        animationLoop.start();
        externalCommands.fireTriggers("resume");
        // Only direct entries of touchLayout.childViews are checked for media.
        for (View element : touchLayout.childViews) {
            if (element instanceof MediaContainerView) ((MediaContainerView) element).startPlayback();
        }
    }

    public void pause() {
        if (paused) return;
        paused = true;
        animationLoop.stop();
        externalCommands.fireTriggers("pause");
        for (View element : touchLayout.childViews) {
            if (element instanceof MediaContainerView) ((MediaContainerView) element).pausePlayback();
        }
    }

    public void stop() {
        pause();
        // pause runs first, so the pause triggers fire and media stops before the loop is cleared.
        destroyed = true;
        animationLoop.clear();
    }

    public void scheduleRedraw(int delay) {
        // Does nothing before createView has built the layout.
        if (touchLayout != null) touchLayout.postInvalidateDelayed(delay);
    }

    public void notifyUpdate(Object element) {
        if (touchLayout != null) touchLayout.postInvalidate();
    }

    // ---- out through the EngineCallback (AdController) ----

    public void vibrate(long millis) {
        callback.vibrate(millis);
    }

    public void preloadSound(String path) {
        callback.loadSound(path);
    }

    public void playSound(String path, float volume, boolean loop, boolean keepCurrent) {
        callback.playSound(path, volume, loop, keepCurrent);
    }

    public void startActivity(Intent intent) {
        callback.onLaunchIntent(intent);
    }

    public void runCommand(String command, int sceneType, String content) {
        callback.onMessage(command, sceneType, content);
    }

    public void unlock() {
        // Sent with scene type 0 and null content.
        callback.onMessage("unlock", 0, null);
    }

    // ---- named videos (VideoCommand) ----

    private MediaContainerView findMedia(String name) {
        NamedElement element = namedElements.get(name);
        return element instanceof MediaContainerView ? (MediaContainerView) element : null;
    }

    public void setVolume(String name, float volume) {
        MediaContainerView media = findMedia(name);
        if (media != null) media.setSound(volume);
    }

    /** Videos have one volume for both channels, so there is no pan to set. */
    public void setPan(String name, float pan) {
    }

    public void playVideo(String name, String path, String scene, int sceneType, String extend, String reportKey) {
        MediaContainerView media = findMedia(name);
        // An unknown name or a non-video element is ignored.
        if (media != null) media.contentView.applyScene(path, sceneType, scene, extend, reportKey);
    }

    public void setPlaying(String name, boolean play, boolean reset) {
        MediaContainerView media = findMedia(name);
        if (media == null) return;
        // A reset reloads the current source. With no source set, a reset does nothing.
        if (reset && media.contentView.src != null) media.contentView.setSource(media.contentView.src);
        // a source still preparing plays or stays paused once prepared (VideoTextureView.onPrepared);
        // play opens a source that has no player yet
        media.contentView.autoPlay = play;
        if (play) media.startPlayback();
        else media.contentView.pausePlayback();
    }
}
