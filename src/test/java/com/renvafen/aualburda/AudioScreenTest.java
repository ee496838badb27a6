/*
 * Checks that Audio453437, started with no active network, shows its toolbar title, an idle
 * now-playing area reading "No track" and 0:00, and the five rows its list fills without a
 * network. It then checks that the toolbar theme's accent reaches the now-playing text and, as
 * SRC_IN colour filters, the playback buttons, while the shuffle and repeat indicators get a faded
 * accent.
 */
package com.renvafen.aualburda;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {

    @Test
    public void screenOpensOfflineWithShippedTracksAndThemeColours() {
        Context app = RuntimeEnvironment.getApplication();
        // Done before the activity is built, so the screen sees no network from its first
        // lifecycle callback on.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        AndroidHost host = new AndroidHost();
        Audio453437 activity = Robolectric.buildActivity(Audio453437.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The list may still be empty when setup returns, so wait until a row is attached; the
        // count check below then requires exactly five.
        host.until(() -> list.getChildCount() > 0);

        assertEquals("Audio", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("No track", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));

        String[] titles = {"Low tone", "High tone", "Evening", "Live radio", "Radio stations"};
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.track_row_title))
                    .getText().toString());
        }

        // ToolbarTheme: accent #FFFFC107; inactive: the accent at the dark overlay's disabledAlpha 0.26.
        int accent = 0xFFFFC107;
        // 0.26 × 255 = 66.3, giving alpha 0x42 (66) over the accent's own RGB.
        int inactive = 0x42FFC107;
        assertEquals(accent, ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor());
        assertEquals(accent, ((TextView) activity.findViewById(R.id.time_total)).getCurrentTextColor());
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            // SRC_IN keeps each icon's shape and replaces its colour with the filter's.
            assertEquals(new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_IN),
                    ((ImageView) activity.findViewById(id)).getColorFilter());
        }
        for (int id : new int[]{R.id.indicator_shuffle, R.id.indicator_repeat}) {
            assertEquals(new PorterDuffColorFilter(inactive, PorterDuff.Mode.SRC_IN),
                    ((ImageView) activity.findViewById(id)).getColorFilter());
        }
    }

    /**
     * Reads a TextView's text as a String for comparison.
     */
    private static String text(Audio453437 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
