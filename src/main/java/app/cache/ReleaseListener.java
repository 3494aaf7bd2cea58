package app.cache;

public interface ReleaseListener {
    /**
     * Called with the path and scale of the bitmap to release, and whether to force it.
     */
    public void release(String path, float scale, boolean force);
}
