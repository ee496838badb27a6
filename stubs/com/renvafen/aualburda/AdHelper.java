package com.renvafen.aualburda;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service's helper (not served). It shows no ad: the ad container is emptied
 * and hidden so it takes no room.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Would fetch new ads; there are none to fetch.
     */
    public static void refresh() {
    }
}
