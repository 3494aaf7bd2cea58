package app.permission;

import app.storage.StorageUtil;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * Helper to check for app permissions at runtime
 */
@SuppressWarnings("all")
public class PermissionCompat extends StorageUtil {

    /**
     * Compatibility version for PermissionHelper's requestPermissions.
     */
    public static void requestPermissions(final Activity activity, final String[] permissions, final int requestCode) {
        // On API 23 and above, runtime requests go through PermissionHelper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionHelper.requestPermissions(activity, permissions, requestCode);
        } else if (activity instanceof PermissionResultCallback) {
            // 6.0以下手机 安装时已授予权限
            // Create a fake permission result asynchronously to mimic the behaviour of API 23+.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                // The results are posted to the main looper so the callback always runs after this
                // method returns, as it does on newer releases. Only activities that implement
                // PermissionResultCallback get a result; any other activity gets no callback at
                // all.
                @Override
                public void run() {
                    // One result per requested permission, in the same order, taken from the
                    // install-time grant state.
                    int[] results = new int[permissions.length];
                    PackageManager pm = activity.getPackageManager();
                    String packageName = activity.getPackageName();
                    for (int i = 0, c = permissions.length; i < c; i++) {
                        results[i] = pm.checkPermission(permissions[i], packageName);
                    }

                    ((PermissionResultCallback) activity)
                            .onRequestPermissionsResult(requestCode, permissions, results);
                }
            });
        }
    }

    /**
     * Compatibility version for PermissionHelper's hasPermission.
     */
    public static boolean hasPermission(Activity activity, String perm) {
        // Below API 23 permissions are granted at install, so the install-time grant state answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PermissionHelper.hasPermission(activity, perm);
        }
        return checkPermission(activity, perm) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * @see Activity#onRequestPermissionsResult(int, String[], int[])
     */
    public interface PermissionResultCallback {
        public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                               int[] grantResults);
    }
}
