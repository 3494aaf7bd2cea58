/*
 * Returns the app's external cache or files directories for every volume the Context reports.
 */
package app.storage;

import android.content.Context;

import java.io.File;

public class ModernStorage {
    public static File[] getExternalCacheDirs(Context context){
        return context.getExternalCacheDirs();
    }

    public static File[] getExternalFilesDirs(Context context, String type) {
        return  context.getExternalFilesDirs(type);
    }

}
