package com.dalvovik.acc;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through the {@link #setContentView()} hook,
 * colours the screen from the theme, and navigates Up to the first reachable parent screen.
 */
public abstract class AndromoActivity extends Activity {

    /** Tells whether one of the activity's parent screens exists in the app. */
    public static class ParentReachability {
        /**
         * The style argument is not read here; reachability depends only on whether one of the
         * listed parent classes resolves to an activity of this package.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            return activity.findParentClassName() != null;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Called once the toolbar colour and its swatch colour are known; -1 means not known. */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int swatchColor);

    /** Sets the screen's content view; called from onCreate, so views can be found right after it. */
    protected abstract void setContentView();

    /**
     * The content view is set immediately after super.onCreate, so subclasses can look up views as
     * soon as their own call to super.onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        // The Up arrow is shown only when a parent screen exists, so pressing home is never
        // offered with nowhere to go.
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar colour comes from the theme's colorPrimary, and -1 as the swatch colour
        // tells subclasses to work out the icon colour from the theme.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    public void onDelayedAdLoad() {
    }

    public void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is handled here only when a parent class resolves; otherwise it falls
        // through to the framework.
        if (item.getItemId() == android.R.id.home) {
            String parent = findParentClassName();
            if (parent != null) {
                Intent intent = new Intent().setClassName(this, parent);
                // CLEAR_TOP brings an existing instance of the parent to the front instead of
                // stacking a new copy above this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // This screen is finished so that Back from the parent does not return to it.
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Subclasses override this single hook; the framework's retain callback below forwards to it.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * Returns the first listed class name that the package manager knows as an activity of this
     * app, or null when none resolves or the array is empty.
     */
    private String findParentClassName() {
        for (String className : getParentClassNamesArray()) {
            try {
                // Only the lookup matters; NameNotFoundException is the signal that the class is
                // not a screen of this app.
                getPackageManager().getActivityInfo(new ComponentName(this, className), 0);
                return className;
            } catch (PackageManager.NameNotFoundException e) {
                // not a screen of this app: try the next one
            }
        }
        return null;
    }
}
