package android.support.v7.content.res;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;

/**
 * Stand-in for the support library's appcompat AppCompatResources (not served); only the members
 * this app calls.
 */
public final class AppCompatResources {

    private AppCompatResources() {
    }

    /**
     * The colour or colour state list resource resId, resolved against the context's theme.
     */
    public static ColorStateList getColorStateList(Context context, int resId) {
        // Only delegates; appcompat itself inflates themed colour state lists on older platforms.
        return ContextCompat.getColorStateList(context, resId);
    }
}
