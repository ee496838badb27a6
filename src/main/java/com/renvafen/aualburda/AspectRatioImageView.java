/*
 * Sizes an ImageView so its content keeps the drawable's intrinsic aspect ratio, optionally capped
 * by a fraction of a chosen ancestor's size. The constructor reads the styled attributes once into
 * final fields. onMeasure first shrinks the available content box using the ancestor, then picks a
 * fitting mode from the adjust flags and hands exact specs to ImageView's own measuring. With no
 * drawable, no flag, or an unknown intrinsic size, the incoming specs are passed on unchanged.
 */
package com.renvafen.aualburda;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean adjustWidth, adjustHeight;
    /**
     * Fractions of the ancestor's width and height the content may use; both default to 1, and
     * when both are 1 the ancestor constraint is ignored even if ratioParent is set.
     */
    private final double widthRatio, heightRatio;
    private final int ratioParentId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is a bit mask: bit 0x01 sets adjustWidth, bit 0x02 sets adjustHeight, and 3
        // turns on both.
        adjustWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01;
        adjustHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02;
        // NO_ID means no ancestor constraint, and the parent walk in onMeasure is skipped.
        ratioParentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        // Recycling returns the array to a shared pool, so it must come after the last read.
        typedArray.recycle();
    }

    @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    // not interested in measure specs for modes or basic sizes
    final int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
    final int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
    final int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
    final int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);

    final int paddingHorizontal = getPaddingLeft() + getPaddingRight();
    final int paddingVertical = getPaddingTop() + getPaddingBottom();

    // Width and height are content sizes with padding removed; padding is added back when the
    // exact specs are built below.
    double width = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
    double height = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;

    if (!(ratioParentId == View.NO_ID || (widthRatio == 1 && heightRatio == 1))) {
      // adjust using parent as a constraint
      ViewParent parent = this.getParent();
      // Walks up through every ancestor, not only the direct parent, and stops at the first one
      // with the matching id. The walk ends at the window's root, whose parent is not a View.
      while(parent instanceof View) {
        if (((View) parent).getId() == ratioParentId) {
          ViewGroup.LayoutParams layoutParams = ((View) parent).getLayoutParams();
          if (layoutParams != null) {
            // A fixed layout size wins; for MATCH_PARENT or WRAP_CONTENT (negative constants) or
            // 0, the ancestor's last measured size is used, which is 0 before it has been
            // measured.
            double parentWidth = layoutParams.width > 0
                    ? layoutParams.width
                    : ((View) parent).getMeasuredWidth();
            double parentHeight = layoutParams.height > 0
                    ? layoutParams.height
                    : ((View) parent).getMeasuredHeight();
            // Example: ancestor 1000 wide, widthRatio 0.5, horizontal padding 20 gives adjWidth
            // 480, and width only drops to 480 if it was larger; a non-positive result leaves the
            // spec size alone.
            double adjWidth = parentWidth * widthRatio - paddingHorizontal;
            double adjHeight = parentHeight * heightRatio - paddingVertical;
            if (adjWidth > 0 && width > adjWidth) {
              width = adjWidth;
            }
            if (adjHeight > 0 && height > adjHeight) {
              height = adjHeight;
            }
          }
          // Stops at the first matching ancestor, even when it has no layout params.
          break;
        }
        parent = parent.getParent();
      }
    }

    Drawable drawable = this.getDrawable();
    if (drawable != null) {
      double viewRatio;
      // fit view into parent on both axes
      if (adjustWidth && adjustHeight) {
        double drawableWidth = drawable.getIntrinsicWidth();
        double drawableHeight = drawable.getIntrinsicHeight();
        if (drawableWidth > 0 && drawableHeight > 0) {
          // The smaller axis scale keeps the drawable inside both bounds: content 400x300 with a
          // 200x100 drawable gives min(2, 3) = 2, so the target is 400x200. abs keeps the scale
          // non-negative when padding made a bound negative.
          viewRatio = Math.min(Math.abs(width / drawableWidth), Math.abs(height / drawableHeight));
          // Adding 0.5 before the int cast rounds these non-negative values to the nearest pixel.
          final int targetWidth = (int) ((drawableWidth * viewRatio) + 0.5);
          final int targetHeight = (int) ((drawableHeight * viewRatio) + 0.5);
          super.onMeasure(
                  MeasureSpec.makeMeasureSpec(targetWidth + paddingHorizontal, MeasureSpec.EXACTLY),
                  MeasureSpec.makeMeasureSpec(targetHeight + paddingVertical, MeasureSpec.EXACTLY)
          );
        }
        else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      // change to fit width
      else if (adjustWidth) {
        double dheight = drawable.getIntrinsicHeight();
        double dwidth = drawable.getIntrinsicWidth();
        if (dwidth > 0) {
          // The width spec passes through as given, while the height comes from the possibly
          // capped content width: width 300 with a 200x100 drawable gives 300 * 100 / 200 = 150,
          // plus vertical padding, as EXACTLY.
          final int targetHeight = (int) (width * dheight / dwidth + 0.5);
          super.onMeasure(
                  widthMeasureSpec,
                  MeasureSpec.makeMeasureSpec(targetHeight + paddingVertical, MeasureSpec.EXACTLY)
          );
        }
        else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      // change to fit height
      else if (adjustHeight) {
        double dheight = drawable.getIntrinsicHeight();
        double dwidth = drawable.getIntrinsicWidth();
        if (dheight > 0) {
          // Mirror of the width case: height 150 with a 200x100 drawable gives 150 * 200 / 100 =
          // 300, plus horizontal padding.
          final int targetWidth = (int) (height * dwidth / dheight + 0.5);
          super.onMeasure(
                  MeasureSpec.makeMeasureSpec(targetWidth + paddingHorizontal, MeasureSpec.EXACTLY),
                  heightMeasureSpec
          );
        }
        else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else {
        // No adjust bit set, so the drawable ratio is not applied.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    }
    else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
