package app.cache;

public interface ReleaseListener {
    /**
     * Called with the path and scale of a bitmap when it was newly loaded (true) or released
     * (false).
     */
    public void release(String path, float scale, boolean newLoaded);
}
