package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Stand-in for the support library's RecyclerView (not served); only the members this app calls.
 * A small working list: it makes one view holder per adapter item, binds each, lays the item
 * views out one after another along its LinearLayoutManager's orientation (with the offsets of
 * its item decorations) and scrolls them by touch. It recycles no views, which suits short lists.
 */
public class RecyclerView extends ViewGroup {

    static final int NO_POSITION = -1;

    private Adapter adapter;
    private LinearLayoutManager layoutManager;
    private final ArrayList<ViewHolder> holders = new ArrayList<>();
    private final ArrayList<ItemDecoration> itemDecorations = new ArrayList<>();
    private final State state = new State();
    private final Rect tmpRect = new Rect();
    private boolean hasFixedSize;
    /**
     * Set while a fixed-size list rebinds its items in place, so that their layout requests stay
     * inside this view.
     */
    private boolean relayoutInPlace;
    /**
     * Length of the laid-out items along the scroll axis, padding included.
     */
    private int contentLength;

    private final int touchSlop;
    private float lastTouch;
    private boolean dragging;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // item decorations draw in onDraw
        setWillNotDraw(false);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * With a fixed size, a change of the adapter's data re-lays the items out inside this view
     * without asking its parent for a new layout.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
        // In the support library a fixed size spares layout requests only for item-range changes;
        // notifyDataSetChanged still asks its parent for a layout there.
        this.hasFixedSize = hasFixedSize;
    }

    public void setLayoutManager(LinearLayoutManager layout) {
        if (layoutManager != null) {
            layoutManager.recyclerView = null;
        }
        layoutManager = layout;
        if (layout != null) {
            layout.recyclerView = this;
        }
        onDataSetChanged();
    }

    /**
     * Replaces the adapter; the previous adapter's item views are dropped.
     */
    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        removeAllViews();
        holders.clear();
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        onDataSetChanged();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void addItemDecoration(ItemDecoration decoration) {
        itemDecorations.add(decoration);
        requestLayout();
        invalidate();
    }

    /**
     * The view holder of an item view of this list.
     */
    public ViewHolder getChildViewHolder(View child) {
        if (child.getParent() != this) {
            throw new IllegalArgumentException("View " + child + " is not a direct child of " + this);
        }
        return ((LayoutParams) child.getLayoutParams()).viewHolder;
    }

    /**
     * The adapter position the item view was last bound to, or -1.
     */
    public int getChildLayoutPosition(View child) {
        ViewHolder holder = getChildViewHolder(child);
        return (holder != null) ? holder.position : NO_POSITION;
    }

    /**
     * Makes a holder for each new item, drops those past the end, binds every item again and lays
     * the list out.
     */
    void onDataSetChanged() {
        boolean inPlace = hasFixedSize && isLaidOut();
        relayoutInPlace = inPlace;
        try {
            int count = ((adapter != null) && (layoutManager != null)) ? adapter.getItemCount() : 0;
            while (holders.size() > count) {
                removeView(holders.remove(holders.size() - 1).itemView);
            }
            for (int i = 0; i < count; i++) {
                if (i == holders.size()) {
                    // The view type is always 0 here; the support library passes
                    // getItemViewType(position).
                    addHolder(adapter.onCreateViewHolder(this, 0));
                }
                ViewHolder holder = holders.get(i);
                holder.position = i;
                // Binds right away; the support library rebinds the items only at its next layout
                // pass.
                bind(holder, i);
            }
        } finally {
            relayoutInPlace = false;
        }

        if (inPlace) {
            forceLayout();
            measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
            layout(getLeft(), getTop(), getRight(), getBottom());
            invalidate();
        } else {
            requestLayout();
        }
    }

    private void addHolder(ViewHolder holder) {
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        LayoutParams lp;
        if (params == null) {
            lp = generateDefaultLayoutParams();
        } else if (params instanceof LayoutParams) {
            lp = (LayoutParams) params;
        } else {
            lp = generateLayoutParams(params);
        }
        lp.viewHolder = holder;
        holders.add(holder);
        addView(holder.itemView, lp);
    }

    @SuppressWarnings("unchecked")
    private void bind(ViewHolder holder, int position) {
        adapter.onBindViewHolder(holder, position);
    }

    @Override
    public void requestLayout() {
        if (!relayoutInPlace) {
            super.requestLayout();
        }
    }

    boolean isVertical() {
        return (layoutManager == null) || (layoutManager.orientation == LinearLayoutManager.VERTICAL);
    }

    /**
     * The item view of position, or null.
     */
    View getItemView(int position) {
        return ((position >= 0) && (position < holders.size())) ? holders.get(position).itemView : null;
    }

    /**
     * Where the item view starts and ends along the scroll axis, its margins and decoration
     * offsets included.
     */
    int getDecoratedStart(View child) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        return isVertical() ? child.getTop() - lp.topMargin - lp.decorInsets.top
                : child.getLeft() - lp.leftMargin - lp.decorInsets.left;
    }

    int getDecoratedEnd(View child) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        return isVertical() ? child.getBottom() + lp.bottomMargin + lp.decorInsets.bottom
                : child.getRight() + lp.rightMargin + lp.decorInsets.right;
    }

    /**
     * The part of the content that shows, as [start, end) along the scroll axis.
     */
    int getVisibleStart() {
        return isVertical() ? getScrollY() + getPaddingTop() : getScrollX() + getPaddingLeft();
    }

    int getVisibleEnd() {
        return isVertical() ? getScrollY() + getHeight() - getPaddingBottom()
                : getScrollX() + getWidth() - getPaddingRight();
    }

    private int getMaxScroll() {
        int length = isVertical() ? getHeight() : getWidth();
        return Math.max(0, contentLength - length);
    }

    /**
     * Scrolls along the layout's axis only, within the content.
     */
    @Override
    public void scrollTo(int x, int y) {
        // The support library's RecyclerView ignores scrollTo and only logs a warning; this stub
        // scrolls along the layout's axis.
        setScroll(isVertical() ? y : x);
    }

    private void setScroll(int scroll) {
        scroll = Math.max(0, Math.min(scroll, getMaxScroll()));
        if (isVertical()) {
            // Uses the view's own scroll offset, so getScrollX and getScrollY change here; the
            // support library keeps them at 0 and moves the children instead.
            super.scrollTo(0, scroll);
        } else {
            super.scrollTo(scroll, 0);
        }
    }

    @Override
    protected int computeVerticalScrollRange() {
        return isVertical() ? contentLength : super.computeVerticalScrollRange();
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return isVertical() ? super.computeHorizontalScrollRange() : contentLength;
    }

    /**
     * Scrolls the least that shows the item at position whole; before the first layout the item
     * goes to the start.
     */
    private void scrollToItem(int position, boolean alignStart) {
        View child = getItemView(position);
        if (child == null) {
            return;
        }
        int padStart = isVertical() ? getPaddingTop() : getPaddingLeft();
        int start = getDecoratedStart(child);
        int end = getDecoratedEnd(child);
        int scroll = isVertical() ? getScrollY() : getScrollX();
        if (alignStart || (start < getVisibleStart())) {
            scroll = start - padStart;
        } else if (end > getVisibleEnd()) {
            scroll += end - getVisibleEnd();
        }
        setScroll(scroll);
    }

    private void computeDecorInsets(View child, LayoutParams lp) {
        lp.decorInsets.setEmpty();
        for (ItemDecoration decoration : itemDecorations) {
            tmpRect.setEmpty();
            decoration.getItemOffsets(tmpRect, child, this, state);
            lp.decorInsets.left += tmpRect.left;
            lp.decorInsets.top += tmpRect.top;
            lp.decorInsets.right += tmpRect.right;
            lp.decorInsets.bottom += tmpRect.bottom;
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        boolean vertical = isVertical();
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        int length = 0;
        int breadth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            computeDecorInsets(child, lp);
            Rect insets = lp.decorInsets;
            int usedWidth = paddingWidth + lp.leftMargin + lp.rightMargin + insets.left + insets.right;
            int usedHeight = paddingHeight + lp.topMargin + lp.bottomMargin + insets.top + insets.bottom;
            // the scroll axis has no limit
            child.measure(getChildMeasureSpec(vertical ? widthSpec : unspecified, usedWidth, lp.width),
                    getChildMeasureSpec(vertical ? unspecified : heightSpec, usedHeight, lp.height));
            if (vertical) {
                length += child.getMeasuredHeight() + usedHeight - paddingHeight;
                breadth = Math.max(breadth, child.getMeasuredWidth() + usedWidth);
            } else {
                length += child.getMeasuredWidth() + usedWidth - paddingWidth;
                breadth = Math.max(breadth, child.getMeasuredHeight() + usedHeight);
            }
        }
        if (vertical) {
            setMeasuredDimension(resolveSize(Math.max(breadth, getSuggestedMinimumWidth()), widthSpec),
                    resolveSize(Math.max(length + paddingHeight, getSuggestedMinimumHeight()), heightSpec));
        } else {
            setMeasuredDimension(resolveSize(Math.max(length + paddingWidth, getSuggestedMinimumWidth()), widthSpec),
                    resolveSize(Math.max(breadth, getSuggestedMinimumHeight()), heightSpec));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean vertical = isVertical();
        int offset = vertical ? getPaddingTop() : getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            Rect insets = lp.decorInsets;
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            if (vertical) {
                int left = getPaddingLeft() + insets.left + lp.leftMargin;
                int top = offset + insets.top + lp.topMargin;
                child.layout(left, top, left + width, top + height);
                offset = top + height + lp.bottomMargin + insets.bottom;
            } else {
                int left = offset + insets.left + lp.leftMargin;
                int top = getPaddingTop() + insets.top + lp.topMargin;
                child.layout(left, top, left + width, top + height);
                offset = left + width + lp.rightMargin + insets.right;
            }
        }
        contentLength = offset + (vertical ? getPaddingBottom() : getPaddingRight());

        int pending = (layoutManager != null) ? layoutManager.pendingPosition : NO_POSITION;
        if (pending != NO_POSITION) {
            layoutManager.pendingPosition = NO_POSITION;
            scrollToItem(pending, !isLaidOut());
        } else {
            // keeps the scroll within the (maybe shorter) content
            setScroll(vertical ? getScrollY() : getScrollX());
        }
    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
        for (ItemDecoration decoration : itemDecorations) {
            decoration.onDraw(c, this, state);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        trackTouch(event);
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        trackTouch(event);
        return true;
    }

    /**
     * Drags the content once a touch has moved past the touch slop along the scroll axis.
     */
    private void trackTouch(MotionEvent event) {
        boolean vertical = isVertical();
        float position = vertical ? event.getY() : event.getX();
        // Dragging only: unlike the support library there is no fling and no nested scrolling.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                lastTouch = position;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                int delta = (int) (lastTouch - position);
                if (!dragging && (Math.abs(delta) > touchSlop) && (getMaxScroll() > 0)) {
                    dragging = true;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (dragging) {
                    setScroll((vertical ? getScrollY() : getScrollX()) + delta);
                    lastTouch -= delta;
                }
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                dragging = false;
                break;
            }
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof MarginLayoutParams) {
            return new LayoutParams((MarginLayoutParams) p);
        }
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    /**
     * Makes and binds the item views of a list.
     */
    public abstract static class Adapter<VH extends ViewHolder> {

        RecyclerView recyclerView;

        public abstract int getItemCount();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        /**
         * Binds every item again; items added at the end get views, views past the end go.
         */
        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.onDataSetChanged();
            }
        }
    }

    /**
     * Holds an item view and the position it shows.
     */
    public abstract static class ViewHolder {

        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }
    }

    /**
     * Layout parameters of an item view: its size and margins.
     */
    public static class LayoutParams extends MarginLayoutParams {

        ViewHolder viewHolder;
        /**
         * The room the item decorations keep around the item, outside its margins.
         */
        final Rect decorInsets = new Rect();

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    /**
     * Passed to the item decorations.
     */
    public static class State {
    }

    /**
     * Adds room around item views (getItemOffsets, asked at each measure) and draws under them
     * (onDraw, with the list's canvas).
     */
    public abstract static class ItemDecoration {

        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }

        public void onDraw(Canvas c, RecyclerView parent, State state) {
        }
    }
}
