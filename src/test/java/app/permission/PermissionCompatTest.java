/*
 * Checks the PermissionCompat helpers against Robolectric's application and activity shadows. The
 * cases cover the app's external cache and files directories, checking a permission for the app's
 * own process, forwarding a request to the activity, and answering from install-time grants when
 * SDK_INT is set to 22. Grants are made through the application's shadow.
 */
package app.permission;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PermissionCompatTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void storageDirsAreTheAppsExternalDirs() {
        // The first entry of each array is the app's own external directory. The files directory
        // for type maps is a folder named maps.
        File[] cache = PermissionCompat.getCacheDirs(app);
        assertEquals(app.getExternalCacheDir(), cache[0]);
        File[] files = PermissionCompat.getFilesDirs(app, "maps");
        assertEquals(app.getExternalFilesDir("maps"), files[0]);
        assertEquals("maps", files[0].getName());
    }

    @Test
    public void checkPermissionIsForOwnProcess() {
        String camera = Manifest.permission.CAMERA;
        // Camera is denied until the shadow grants it.
        assertEquals(PackageManager.PERMISSION_DENIED, PermissionCompat.checkPermission(app, camera));
        shadowOf(app).grantPermissions(camera);
        assertEquals(PackageManager.PERMISSION_GRANTED, PermissionCompat.checkPermission(app, camera));
        // A null permission must throw IllegalArgumentException. fail is reached only if nothing
        // is thrown.
        try {
            PermissionCompat.checkPermission(app, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void requestAndCheckGoThroughActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE};
        assertFalse(PermissionCompat.hasPermission(activity, storage[0]));

        // The request reaches the activity unchanged: code 7 and the same permission array.
        PermissionCompat.requestPermissions(activity, storage, 7);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7, request.requestCode);
        assertArrayEquals(storage, request.requestedPermissions);

        // A grant made after the request is seen by the next hasPermission check.
        shadowOf(app).grantPermissions(storage);
        assertTrue(PermissionCompat.hasPermission(activity, storage[0]));
    }

    @Test
    public void belowApi23TheInstallGrantAnswers() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only camera is granted before SDK_INT is forced to 22.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            // The granted camera permission answers true and the ungranted record-audio permission
            // answers false.
            assertTrue(PermissionCompat.hasPermission(activity, Manifest.permission.CAMERA));
            assertFalse(PermissionCompat.hasPermission(activity, Manifest.permission.RECORD_AUDIO));
        } finally {
            // SDK_INT is restored in finally, so a failed assertion cannot leave later tests at
            // API 22.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
