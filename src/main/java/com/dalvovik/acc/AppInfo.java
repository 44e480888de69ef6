package com.dalvovik.acc;

import android.content.Context;

/**
 * The app's name and icon, as the manifest declares them.
 */
public class AppInfo {

    /**
     * The manifest's icon resource id, or 0 when the application declares no icon.
     */
    public static int getAppIconRes(Context context) {
        return context.getApplicationInfo().icon;
    }

    /** The app's name; iconRes is the icon shown beside it, which the name does not depend on. */
    public static String getAppName(Context context, int iconRes) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
