package com.evtenia.ringtonesnun3456;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. Its onCreate sets the screen's content through the setContentView()
 * hook and sets up the action bar that serves as the toolbar; once the screen has built its views,
 * onPostCreate reports the toolbar colors through onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends Activity {

    /** Tells whether a screen can navigate up to a parent screen of this app. */
    public static class ParentChecker {
        /**
         * True when the style is "material" (the only navigation style the screens use) and one of
         * the activity's parent class names is a class of this app.
         */
        public boolean isReachable(Activity activity, String style) {
            // Any style other than "material", or an activity outside this base class, has no
            // parent to reach.
            if (!"material".equals(style) || !(activity instanceof AndromoActivity))
                return false;
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    // A parent name counts only when Class.forName can load it, and the first
                    // loadable name is enough.
                    Class.forName(name);
                    return true;
                } catch (ClassNotFoundException e) {
                    // not a screen of this app
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen's content is set before the action bar is looked up. getActionBar() returns
        // null when the window has no action bar, and the toolbar setup is then skipped.
        setContentView();

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // With the toolbar disabled the bar is hidden, not just left without an up arrow.
            if (isToolbarEnabled())
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            else
                actionBar.hide();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The action bar has no swatch of its own (-1); white asks for the toolbar theme's colors.
        onToolbarSwatchReady(-1, Color.WHITE);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The platform's retain hook goes to the custom one, which returns null unless a screen
        // overrides it.
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Finishes a screen's options menu, which the screen has already inflated into menu. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Called when ads are loaded after the screen has started; the screen reloads its own. */
    public void onDelayedAdLoad() {
    }

    protected abstract void setContentView();

    /**
     * swatchColor is -1 when there is no swatch, as onPostCreate passes.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int swatchBodyTextColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();
}
