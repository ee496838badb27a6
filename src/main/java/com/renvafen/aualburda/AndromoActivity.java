package com.renvafen.aualburda;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Base class of the app's screens. onCreate sets the content view through {@link #setContentView()}
 * and, when {@link #isToolbarEnabled()}, makes the toolbar R.id.toolbar the action bar. Once the
 * subclass has built its views, {@link #onToolbarSwatchReady(int, int)} hands it the toolbar's
 * colours. Home (up) goes to the parent screen named in {@link #getParentClassNamesArray()}.
 */
public abstract class AndromoActivity extends Activity {

    private Toolbar toolbar;

    /**
     * Sets this screen's layout.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The app's activity class names, relative to the package; the parent screen is the first
     * one that is not this activity.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * A detail screen shows up navigation even without a parent; up then closes it.
     */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * toolbarPrimaryColor is the toolbar's background colour and toolbarSecondaryColor the accent
     * of the toolbar's theme; either is -1 when there is none.
     */
    protected abstract void onToolbarSwatchReady(int toolbarPrimaryColor, int toolbarSecondaryColor);

    /**
     * Called when ads may be loaded again; subclasses reload theirs.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the toolbar lookup, because findViewById only finds views of
        // the inflated layout.
        setContentView();

        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                // The toolbar becomes the action bar before getActionBar is called, so the up
                // setting below applies to it.
                setActionBar(toolbar);
                ActionBar actionBar = getActionBar();
                if (actionBar != null) {
                    // Up shows for a detail screen even without a parent; onOptionsItemSelected
                    // handles both cases.
                    actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
                }
            }
        }
    }

    /**
     * The swatch is handed over here, after the subclass's onCreate has inflated the views it
     * colours.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // -1 stands for no colour: there is no toolbar, or its background is not a plain
        // ColorDrawable.
        int primary = -1;
        int secondary = -1;
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable) {
                primary = ((ColorDrawable) background).getColor();
            }
            // The accent comes from the toolbar's own context theme, which can differ from the
            // activity's theme.
            secondary = ThemeUtils.getAccentColor(toolbar.getContext().getTheme());
        }
        onToolbarSwatchReady(primary, secondary);
    }

    /**
     * Shows the title in the toolbar (and as the window title).
     */
    public void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Finishes a subclass's menu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The parent is looked up only when isParentReachable; otherwise a detail screen just
            // finishes.
            Class<?> parent = isParentReachable() ? ParentHelper.getParentClass(this) : null;
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP with SINGLE_TOP brings back an existing parent instance and drops the
                // screens above it, instead of stacking a new parent.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                // finish also covers the case where the parent was not below this screen in the
                // task.
                finish();
                return true;
            }
            if (isDetailActivity()) {
                finish();
                return true;
            }
        }
        // Other items, and home on a screen that has neither a parent nor the detail role, go to
        // the platform.
        return super.onOptionsItemSelected(item);
    }

    /**
     * An object the subclass wants kept across a configuration change; none by default.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Final, so subclasses hand over their retained object through
        // onRetainCustomNonConfigurationInstance.
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * Finds a screen's parent among the app's activities.
     */
    public static class ParentHelper {

        /**
         * True when activity names a parent screen other than itself that exists in this app.
         * navigationStyle names how the screen is reached ("material": through the toolbar); up
         * goes to the same parent in every style.
         */
        public boolean isParentReachable(Activity activity, String navigationStyle) {
            // navigationStyle is not consulted; the result rests only on getParentClass.
            return getParentClass(activity) != null;
        }

        /**
         * The first activity class in the activity's getParentClassNamesArray() that is not the
         * activity's own, or null when there is none.
         */
        static Class<?> getParentClass(Activity activity) {
            // Only AndromoActivity supplies a name list; any other activity has no parent here.
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return null;
            }
            // Names are relative to the package, so a name X is looked up as the package name plus
            // ".X".
            String prefix = activity.getPackageName() + ".";
            for (String name : names) {
                String className = prefix + name;
                // Skipping this activity's own name keeps a screen from being its own parent.
                if (className.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    Class<?> c = Class.forName(className);
                    // A name that resolves to a class that is not an Activity is passed over, like
                    // a missing one.
                    if (Activity.class.isAssignableFrom(c)) {
                        return c;
                    }
                } catch (ClassNotFoundException e) {
                    // not a class of this app; try the next name
                }
            }
            return null;
        }
    }
}
