/*
 * Returns the app's single external cache or files directory straight from the Context.
 */
package app.storage;

import android.content.Context;

import java.io.File;

public class LegacyStorage {
    public static File getExternalCacheDir(Context context){
        return context.getExternalCacheDir();
    }

    public static File getExternalFilesDir(Context context, String type) {
        return  context.getExternalFilesDir(type);
    }
}
