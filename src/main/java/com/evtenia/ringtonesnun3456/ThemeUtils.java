package com.evtenia.ringtonesnun3456;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.SparseArray;

/**
 * Reads colors and resources from themes. resolveTheme turns a theme resource into an int handle
 * (the resource id itself) that getPrimaryColor and getSecondaryColor read from.
 */
public class ThemeUtils {
    /**
     * This is shared across threads and SparseArray does not lock, so every access holds this
     * lock.
     */
    private static final SparseArray<Resources.Theme> themes = new SparseArray<Resources.Theme>();

    /** The color the context's theme gives attr, or 0. */
    public static int getColor(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { attr });
        try {
            // Returns 0 when the theme leaves attr unset.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The resource the context's theme gives attr, or 0 when it gives none. */
    public static int getThemeResource(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { attr });
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    public static int resolveTheme(Context context, int themeRes) {
        synchronized (themes) {
            // Each theme is built once, from the resources of the first context that asks; later
            // calls reuse it.
            if (themes.get(themeRes) == null) {
                Resources.Theme theme = context.getResources().newTheme();
                theme.applyStyle(themeRes, true);
                themes.put(themeRes, theme);
            }
        }
        // The id is returned unchanged, so it works as the handle for the color getters.
        return themeRes;
    }

    /** The theme's primary text color: the color of icons and titles drawn on it. */
    public static int getPrimaryColor(int theme) {
        return themeColor(theme, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary (dimmed) text color, or fallback when it has none. */
    public static int getSecondaryColor(int theme, int fallback) {
        return themeColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    private static int themeColor(int themeRes, int attr, int fallback) {
        Resources.Theme theme;
        synchronized (themes) {
            theme = themes.get(themeRes);
        }
        // A theme never passed to resolveTheme gives fallback, which is 0 for getPrimaryColor.
        if (theme == null)
            return fallback;
        TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
