/*
 * Two static calls that forward to the Activity's own runtime-permission methods, which need API
 * 23 or later.
 */
package app.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * API 23+ runtime permissions, asked through the activity itself.
 */
public class PermissionHelper {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    /**
     * Only PERMISSION_GRANTED gives true, so a denied result or any other value gives false.
     */
    public static boolean hasPermission(Activity activity, String perm) {
        return activity.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }
}
