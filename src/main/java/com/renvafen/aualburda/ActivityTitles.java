package com.renvafen.aualburda;

import android.content.Context;

/**
 * Looks up the display titles of the app's screens.
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The title at index in R.array.activity_titles, which follows the order of
     * R.array.activity_000_classes. An index outside the array (such as -1 for an activity that is
     * not listed) gives the app's name.
     */
    public static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_titles);
        // Both bounds are checked, so an unlisted activity's -1 or an index past the array never
        // throws.
        if ((index >= 0) && (index < titles.length)) {
            return titles[index];
        }
        // Any index outside the array, including -1, falls back to the application's label.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
