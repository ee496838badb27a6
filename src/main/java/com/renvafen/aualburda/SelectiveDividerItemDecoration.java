package com.renvafen.aualburda;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A class that extends {@link android.support.v7.widget.RecyclerView.ItemDecoration} to provide
 * the ability to selectively show a divider when used within a {@link RecyclerView}.
 * Visibility of a divider is determined by calling the view holder's
 * {@link SelectableHolder#isSelectable()}.
 * View holders that don't implement {@link SelectableHolder} get no divider, so create a view holder
 * that implements {@link SelectableHolder} and return true from isSelectable() to show one
 * (see {@link SelectiveDividerItemDecoration#needsDivider(View, RecyclerView)}).
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Implemented by view holders that decide whether a divider is drawn before them.
     */
    public interface SelectableHolder {

        /**
         * True indicates the underlying layout position should have a divider displayed.
         * False will hide the divider.
         */
        boolean isSelectable();
    }

    /**
     * Whether a divider is drawn for view holders that don't implement {@link SelectableHolder}.
     */
    private boolean defaultDivide;

    /**
     * Extra gap added before an item that gets a divider, on top of any edge spacing.
     */
    private int dividerPadding;
    /**
     * Gap before the first item and after the last one; starts equal to dividerPadding.
     */
    private int edgeSpacing;

    /**
     * When true the item at position 0 counts as a header, so the first-item spacing moves to
     * position 1.
     */
    private boolean hasHeader;
    private Drawable divider;
    private int orientation; // current orientation


    public SelectiveDividerItemDecoration(@NonNull Context context, @Nullable AttributeSet attrs, int orientation) {
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        hasHeader = true;
        dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgeSpacing =  dividerPadding;
    }

    /**
     * Holders that don't implement SelectableHolder fall back to defaultDivide, which is false
     * unless changed.
     */
    private boolean needsDivider(@NonNull View view, @NonNull RecyclerView parent) {
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
        if (viewHolder instanceof RecyclerView.ViewHolder && viewHolder instanceof SelectableHolder) {
            return ((SelectableHolder) viewHolder).isSelectable();
        }
        return defaultDivide;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int itemPosition = parent.getChildLayoutPosition(view);

        int topSpacing = 0;
        int bottomSpacing = 0;
        // With a header, position 0 gets neither edge spacing nor a divider; a one-item list gets
        // only the top spacing because the first-item branch wins.
        if ((itemPosition == (hasHeader ? 1 : 0))) { // first one
            topSpacing = edgeSpacing;
        } else if (itemPosition == (parent.getAdapter().getItemCount() - 1)) { // last one
            bottomSpacing = edgeSpacing;
        }

        // Position 0 never gets a divider, so no line sits above the top of the list.
        if (itemPosition > 0 && needsDivider(view, parent)) {
            topSpacing += dividerPadding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                // The second set() replaces this one, so only the combined offset takes effect.
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // For example, a 1px divider, a 16px padding and a first item give a top of 1 + 16
                // + 16 = 33.
                outRect.set(0, divider.getIntrinsicHeight() + topSpacing, 0, bottomSpacing);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                // In horizontal mode the "top" and "bottom" spacing go to the left and right
                // edges.
                outRect.set(divider.getIntrinsicWidth() + topSpacing, 0, bottomSpacing, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, topSpacing, 0, bottomSpacing);
            } else {
                outRect.set(topSpacing, 0, bottomSpacing, 0);
            }
        }

    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Drawing must match getItemOffsets: the divider fills the space reserved before each
        // child that needs one.
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int translation = divider.getIntrinsicHeight();

            // Starts at child 1 because the first child on screen has no divider above it, even if
            // scrolled past position 0.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (needsDivider(child, parent)) {
                    final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding 0.5 rounds the animated translation so the divider follows items
                    // while they move.
                    final int offset = (int)(child.getTranslationY() + 0.5f);
                    final int top = child.getTop() - lp.topMargin - translation + offset;
                    divider.setBounds(left, top, right, top + translation);
                    divider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            final int translation = divider.getIntrinsicWidth();

            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (needsDivider(child, parent)) {
                    final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int offset = (int)(child.getTranslationX() + 0.5f);
                    final int left = child.getLeft() - lp.leftMargin - translation + offset;
                    divider.setBounds(left, top, left + translation, bottom);
                    divider.draw(c);
                }
            }
        }
    }

}
