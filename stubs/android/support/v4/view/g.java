package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's MenuItem helper (not served), under the short name this app
 * calls it by; only the members this app calls.
 */
public final class g {

    private g() {
    }

    /**
     * Expands the item's action view (the item needs an action view and the collapseActionView
     * show-as-action flag). True when it was expanded.
     */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    /**
     * Collapses the item's action view. True when it was collapsed.
     */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
