package com.renvafen.aualburda;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Reads colours and resources from themes.
 */
public final class ThemeUtils {

    /**
     * Alpha factor for inactive controls when the theme gives no android:disabledAlpha.
     */
    private static final float DEFAULT_DISABLED_ALPHA = 0.5f;

    private ThemeUtils() {
    }

    /**
     * The colour the context's theme gives attr, or 0 when the theme does not set it.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The resource id (such as a style) the context's theme gives attr, or 0 when it sets none.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * A new theme: the context's theme with the style styleRes applied over it.
     */
    public static Resources.Theme resolveTheme(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // setTo copies the base first, so the style lands on the copy and the context's own theme
        // is left unchanged.
        theme.setTo(context.getTheme());
        // force=true: the style's values replace the ones the base theme already sets.
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /**
     * The theme's android:colorAccent, or -1 when it has none.
     */
    public static int getAccentColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        try {
            // The -1 default is also opaque white (0xFFFFFFFF), so a white accent reads the same
            // as no accent.
            return a.getColor(0, -1);
        } finally {
            a.recycle();
        }
    }

    /**
     * The accent faded by the theme's android:disabledAlpha, the look of a control that is off.
     */
    public static int getInactiveColor(Resources.Theme theme, int accent) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float factor;
        try {
            factor = a.getFloat(0, DEFAULT_DISABLED_ALPHA);
        } finally {
            a.recycle();
        }
        // >>> keeps the alpha in 0..255 even for colours with alpha 128 or more, whose int is
        // negative. For example, alpha 255 * 0.5 = 127.5 rounds to 128.
        int alpha = Math.round((accent >>> 24) * factor);
        // Only the alpha byte changes; the RGB bits stay as they were.
        return (accent & 0x00FFFFFF) | (alpha << 24);
    }
}
