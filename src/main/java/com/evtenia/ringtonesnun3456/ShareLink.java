package com.evtenia.ringtonesnun3456;

import android.content.Context;

/**
 * The text a share names when no track is described: the app's name. The style is the app's label
 * resource, fetched once by the screen and handed back.
 */
public class ShareLink {
    public static int getStyle(Context context) {
        // This is 0 when the manifest gives the label as a literal string rather than a resource.
        return context.getApplicationInfo().labelRes;
    }

    public static String getText(Context context, int style) {
        if (style != 0)
            return context.getString(style);
        // With no label resource, the label is read from the application info.
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
