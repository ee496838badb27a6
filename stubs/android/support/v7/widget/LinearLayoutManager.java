package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the support library's LinearLayoutManager (not served); only the members this app
 * calls. It tells its RecyclerView which way to lay out the items (vertical by default) and finds
 * and scrolls to items there.
 */
public class LinearLayoutManager {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    int orientation = VERTICAL;
    RecyclerView recyclerView;
    /**
     * The position to scroll to at the next layout, or -1.
     */
    int pendingPosition = RecyclerView.NO_POSITION;

    public LinearLayoutManager(Context context) {
    }

    public void setOrientation(int orientation) {
        // Unlike the support library, which throws IllegalStateException during a layout or
        // scroll, this stub allows the change then.
        if ((orientation != HORIZONTAL) && (orientation != VERTICAL)) {
            throw new IllegalArgumentException("invalid orientation: " + orientation);
        }
        if (this.orientation != orientation) {
            this.orientation = orientation;
            if (recyclerView != null) {
                recyclerView.requestLayout();
            }
        }
    }

    /**
     * Scrolls the least that shows the item at position whole, at the next layout. Before the
     * list's first layout the item is put at the start.
     */
    public void scrollToPosition(int position) {
        pendingPosition = position;
        if (recyclerView != null) {
            recyclerView.requestLayout();
        }
    }

    /**
     * The position of the first item shown whole (margins and decorations included), or -1.
     */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return RecyclerView.NO_POSITION;
        }
        int start = recyclerView.getVisibleStart();
        int end = recyclerView.getVisibleEnd();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if ((child.getVisibility() != View.GONE)
                    && (recyclerView.getDecoratedStart(child) >= start)
                    && (recyclerView.getDecoratedEnd(child) <= end)) {
                return recyclerView.getChildLayoutPosition(child);
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
