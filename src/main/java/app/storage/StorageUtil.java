/*
 * Resolves the app's external cache and files directories across Android versions, and checks
 * permissions for the current process. On KitKat and later it returns ModernStorage's per-volume
 * arrays. From Froyo up to KitKat it wraps LegacyStorage's single directory in a one-element
 * array. Earlier releases build the path by hand under external storage.
 */
package app.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Process;

import java.io.File;

public class StorageUtil {

    /**
     * Checks against this process's own pid and uid, so the answer is for the app itself. A null
     * permission throws before reaching the Context.
     */
    public static int checkPermission(Context context, String permission)
    {
        if (permission== null)
        {
            throw new IllegalArgumentException("permission is null");
        }
        return context.checkPermission(
                permission,
                Process.myPid(),
                Process.myUid()
        );
    }

    /**
     * Utility method to handle variable arguments and nulls.
     */
    private static File buildPath(File base, String... segments) {
        File cur = base;
        for (String segment : segments) {
            // While there is no base, the segment starts the path; later null segments are
            // skipped, so "/sdcard" with "Android", null, "data" gives /sdcard/Android/data.
            if (cur == null) {
                cur = new File(segment);
            } else if (segment != null) {
                cur = new File(cur, segment);
            }
        }
        return cur;
    }


    public static File[] getCacheDirs(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return ModernStorage.getExternalCacheDirs(context);
        } else {
            File file = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) ? LegacyStorage.getExternalCacheDir(context):
                    buildPath(Environment.getExternalStorageDirectory(), "Android", "data",
                    context.getPackageName(), "cache");
            return new File[]{file};
        }
    }

    public static File[] getFilesDirs(Context context, String type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return ModernStorage.getExternalFilesDirs(context, type);
        } else {
            // With a null type, buildPath drops that segment and the hand-built path ends at
            // files.
            File file = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) ? LegacyStorage.getExternalFilesDir(context, type) :
                    buildPath(Environment.getExternalStorageDirectory(), "Android", "data",
                    context.getPackageName(), "files", type);

            return new File[]{file};
        }
    }

}
