// Stand-in for the support library's android.support.v4.app.ActivityCompat, written from its callers:
// only the members the app calls, each handed on to the framework.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Calls the API 23 framework method directly; the library also handles older versions
        // without it.
        activity.requestPermissions(permissions, requestCode);
    }
}
