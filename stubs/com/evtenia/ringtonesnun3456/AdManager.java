/*
 * Stand-in for the app's content-ad service, which is not rebuilt here: it loads no ad and shows
 * nothing, and leaves the ad container empty.
 */
package com.evtenia.ringtonesnun3456;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {
    public static void loadInto(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}
