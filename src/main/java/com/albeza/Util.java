package com.albeza;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Locale;

/**
 * Util
 */
@SuppressWarnings({"all", "deprecation"})
public class Util {
    /**
     * check permission
     * @param context context
     * @param permission name
     * @return true or false
     */
    public static boolean checkPermission(Context context, String permission){
        // Stays false if the check throws, so any error reads as not granted.
        boolean permissionGranted = false;
        try {
            // checkCallingOrSelfPermission also passes when this app itself holds the permission,
            // not only an IPC caller.
            int checkPermissionRes = context.checkCallingOrSelfPermission(permission);
            permissionGranted = checkPermissionRes == PackageManager.PERMISSION_GRANTED;
        } catch (Exception ignored) {
            // no exception throwing in this method
            // if it has to fail, just return value initialized before try block
        }
        return permissionGranted;
    }

    /**
     * format string
     * @param message string template
     * @param args values
     * @return string
     */
    public static String formatString(String message, Object... args) {
        // Locale.US keeps the decimal separators and digits the same on every device locale.
        return String.format(Locale.US, message, args);
    }

    /**
     * read amazon ad id
     * @param contentResolver content resolver
     * @return ad id
     */
    public static String getFireAdvertisingId(ContentResolver contentResolver) {
        // Always returns null.
        return null;
    }

    // Returns without reading anything, so onDeviceIdRead is never invoked.
    public static void getGoogleAdId(final Context context, final OnDeviceIdsRead onDeviceIdRead) {

    }

    /**
     * check param validate
     * @param value value to check
     * @param paramName parameter name
     * @param sourceName source name
     * @return true if value is neither null nor empty
     */
    public static boolean isValidParameter(String value, String paramName, String sourceName) {
        // The parameter and source names are unused; only null and the empty string are rejected.
        // Whitespace-only text passes as valid.
        if (value == null) {
            return false;
        }
        if (value.equals("")) {
            return false;
        }
        return true;
    }
}
