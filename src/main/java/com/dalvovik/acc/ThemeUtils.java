package com.dalvovik.acc;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Colours and resources read from the current theme or from a theme overlay such as the toolbar's.
 */
public class ThemeUtils {

    /**
     * Returns 0 (transparent) when the theme does not define attr.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        // The array must not be read after recycle().
        a.recycle();
        return color;
    }

    /**
     * Returns 0 when attr is not a resource reference.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    public static Context wrapTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The colour of primary text on the themed surface. */
    public static int getForegroundColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The colour of secondary text on the themed surface, or the given colour if the theme has none. */
    public static int getDimmedColor(Context themed, int color) {
        int dimmed = resolveColor(themed, android.R.attr.textColorSecondary);
        // A defined colour of 0 is taken as missing as well and falls back.
        return dimmed != 0 ? dimmed : color;
    }
}
