/* Stand-in for the support library's ActivityCompat (no registry here serves android.support). */
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;

public class ActivityCompat {
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.shouldShowRequestPermissionRationale(permission);
    }

    /** Before API 23 permissions are granted at install, so there is nothing to ask. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Unlike the support library, nothing calls back below API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        }
    }
}
