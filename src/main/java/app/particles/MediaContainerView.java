/*
 * Hosts one VideoTextureView child that fills it, and passes playback control, scene events,
 * geometry values and the name through to that child. Until the child reports prepared, a still
 * image read from backgroundPath is drawn over the video on every frame. When the child signals
 * that rendering has started, ContainerCallback recycles that still and posts a redraw. As a scene
 * node it ignores the group's transform, alpha, offset and active calls.
 */
package app.particles;

import app.settings.AnimationHost;
import app.scene.NamedElement;
import app.scene.SceneNode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.ViewGroup;

import org.xmlpull.v1.XmlPullParser;

public class MediaContainerView extends ViewGroup implements NamedElement, SceneNode {

    /**
     * Source of the context and of basePath, and returned by getEngineUtil.
     */
    public AnimationHost host;
    public String     backgroundPath;
    /**
     * Created in the constructor as the only child; release sets it to null.
     */
    public VideoTextureView contentView;
    /**
     * Decoded lazily in dispatchDraw and recycled by ContainerCallback.
     */
    public Bitmap     backgroundBitmap;

    public MediaContainerView(AnimationHost host) {
        super(host.context);
        this.host = host;
        contentView = new VideoTextureView(host, new ContainerCallback());
        addView(contentView);
    }

    /**
     * Static accessors over backgroundBitmap, used by ContainerCallback.
     */
    public static Bitmap getBackgroundBitmap(MediaContainerView view) {
        return view.backgroundBitmap;
    }

    /**
     * Returns the value it stored.
     */
    public static Bitmap setBackgroundBitmap(MediaContainerView view, Bitmap bitmap) {
        view.backgroundBitmap = bitmap;
        return bitmap;
    }

    public void pausePlayback() {
        // Maps to the child's hidden callback, while startPlayback maps to its shown callback.
        contentView.onHidden();
    }

    /**
     * Releases the child's surface once; later calls do nothing because contentView is null.
     */
    public void release() {
        if (contentView != null) {
            contentView.releaseSurface();
            contentView = null;
        }
    }

    public void sendEvent(String id, int action, String param1, String param2, String param3) {
        // Passes the scene event to the child unchanged.
        contentView.applyScene(id, action, param1, param2, param3);
    }

    public boolean parseContent(XmlPullParser parser, String elementName) {
        return contentView.parseAttributes(parser);
    }

    public void setPlaybackFlags(boolean autoPlay, boolean force) {
        contentView.setAutoPlay(autoPlay, force);
    }


    public void startPlayback() {
        contentView.onShown();
    }

    public void setBackgroundPath(String path) {
        // Stores basePath plus the given path; dispatchDraw decodes it only when first needed.
        backgroundPath = host.basePath + path;
    }

    @Override
    public void setAnimationState(String text) {
    }

    @Override
    public void setVisibilityState(String text) {
        // The visibility text is passed to the child as a play state, not applied as a view
        // visibility.
        contentView.setPlayState(text);
    }

    @Override
    public void setClickableState(String text) {

    }

    // As a SceneNode a video only takes its place in its group's element order; the group's
    // values and animations do not reach it.
    @Override
    public void show() {
    }

    @Override
    public void hide() {
    }

    @Override
    public void dispose() {
    }

    @Override
    public void setExtraRotation(float angle) {
    }

    @Override
    public void setExtraRotationX(float angle) {
    }

    @Override
    public void setExtraRotationY(float angle) {
    }

    @Override
    public void setExtraAlpha(float alpha) {
    }

    @Override
    public void scale(float x, float y) {
    }

    @Override
    public void translate(float x, float y) {
    }

    @Override
    public void setOffset(float x, float y) {
    }

    @Override
    public void setActive(float v) {
    }

    @Override
    public AnimationHost getEngineUtil() {
        return host;
    }

    @Override
    public void setVisibility(float v) {
    }

    @Override
    public void onParentPropertyChanged(String name) {
    }

    public float getWidthValue() {
        // Geometry comes from the child's parsed values, not from this view's layout.
        return contentView.getWidthValue();
    }

    public float getHeightValue() {
        return contentView.getHeightValue();
    }

    public float getXValue() {
        return contentView.getXValue();
    }

    public float getYValue() {
        return contentView.getYValue();
    }

    @Override
    public String getName() {
        return contentView.getName();
    }

    public class ContainerCallback implements VideoTextureView.RenderStartListener {

        /**
         * Runs when the child starts rendering frames: the still is recycled only if it is still
         * live, then a redraw is posted.
         */
        @Override
        public void onRenderStart() {
            if (getBackgroundBitmap(MediaContainerView.this) != null && !getBackgroundBitmap(MediaContainerView.this).isRecycled()) {
                getBackgroundBitmap(MediaContainerView.this).recycle();
                setBackgroundBitmap(MediaContainerView.this,null);
            }
            // getHandler is null while the view is detached, and then no redraw is posted.
            Handler handler = getHandler();
            if (handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        invalidate();
                    }
                }, 0L);
            }
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The child always fills the container from 0,0, whatever position the container itself
        // gets.
        contentView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The container has no size of its own; it takes exactly what the child measures.
        contentView.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(contentView.getMeasuredWidth(), contentView.getMeasuredHeight());
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the still covers the video until it is prepared.
        super.dispatchDraw(canvas);
        if (!contentView.prepared && backgroundPath != null) {
            //MediaPlayer 准备之前，需要绘制图片
            if (backgroundBitmap == null) {
                // If decoding fails the field stays null, and decoding is tried again on each
                // later frame.
                backgroundBitmap = BitmapFactory.decodeFile(backgroundPath);
            }
            if (backgroundBitmap != null) {
                // The still is stretched to the measured size, whatever its aspect ratio.
                Rect dstRect = new Rect(0, 0, getMeasuredWidth(), getMeasuredHeight());
                canvas.drawBitmap(backgroundBitmap, null, dstRect, null);
            }
        }
    }

    public MediaPlayer getCurMediaplay() {
        // Hands out the child's MediaPlayer itself, so callers act on the same player the child
        // uses.
        return contentView.getmMediaPlayer();
    }

    public int  getCurPlayCount(){
return contentView.getCurPlayCount();
    }

    public void setSound(float sound){
        contentView.setSound(sound);
    }

    public void setVideoMute(boolean isMute){
        contentView.setVideoMute(isMute);
    }

    public float getCurProcess() {
        return contentView.getCurProcess();
    }

}
