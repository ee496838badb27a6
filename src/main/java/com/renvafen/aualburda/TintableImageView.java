/*
 * Tints an ImageView's drawable with a color state list, applying the color for the current
 * drawable state as a color filter. The list comes from the tint attribute in XML or from setTint
 * at runtime, and the mode starts as SRC_IN. When the drawable state changes, a stateful list is
 * resolved again, so the tint follows states such as pressed or focused.
 */
package com.renvafen.aualburda;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.annotation.Nullable;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A class that extends {@link ImageView} and tints its drawable with a color state list,
 * which can be set from XML or at runtime.
 */

public class TintableImageView extends android.widget.ImageView {

    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }

    private void applyTint() {
        if (tintList != null) {
            // A state missing from the list falls back to color 0, which is fully transparent.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        if (context != null) {
            try {
                // tint is the only attribute read from the TintableImageView styleable.
                final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                int resourceId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
                // A resource id is resolved through AppCompatResources. Without one, the
                // attribute's own value is read, such as an inline color.
                tintList = (resourceId != 0) ? AppCompatResources.getColorStateList(context, resourceId) : a.getColorStateList(R.styleable.TintableImageView_tint);
                a.recycle();

                // Does nothing when no tint was found.
                applyTint();
            } catch(Resources.NotFoundException e) {
                // suppress
            }
        }
    }

    public final void setTint(@Nullable ColorStateList tintList, PorterDuff.Mode mode) {
        this.tintList = tintList;
        this.tintMode = mode;
        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), mode);
            invalidate();
        } else {
            // Passing null removes the filter, but the given mode is still stored.
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list always resolves to the same color, so it is not applied again.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
