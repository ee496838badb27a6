/*
 * Builds the app's custom views from attribute sets made in code and checks how they lay out, tint
 * and draw. AspectRatioImageView is measured against a fixed 200x100 drawable, so each expected
 * size follows from that 2:1 ratio, the padding and any ratio ancestor. TintableImageView is
 * checked for a colour filter from a plain colour and from a state list as its state changes, and
 * SlidingPanel for its animationDuration attribute and hide listener.
 * SelectiveDividerItemDecoration is laid out in a real RecyclerView in both orientations, and its
 * offsets and drawn dividers are compared with the holders' selectability.
 */
package com.renvafen.aualburda;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The attributes as an XML tag would give them: pairs of attribute id and value. */
    private static AttributeSet attrs(Object... pairs) {
        org.robolectric.android.AttributeSetBuilder b = Robolectric.buildAttributeSet();
        // Even indices are attribute ids and odd ones their string values.
        for (int i = 0; i < pairs.length; i += 2) {
            b.addAttribute((Integer) pairs[i], (String) pairs[i + 1]);
        }
        return b.build();
    }

    /** Measures v showing a 200x100 drawable. */
    private static int[] measure(AspectRatioImageView v, int width, int height) {
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(200);
        d.setIntrinsicHeight(100);
        v.setImageDrawable(d);
        v.measure(width, height);
        return new int[]{v.getMeasuredWidth(), v.getMeasuredHeight()};
    }

    private static int exactly(int size) {
        // A spec that fixes that side at exactly size pixels.
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void aspectRatioImageViewFollowsItsDrawableInsidePadding() {
        // UNSPECIFIED leaves that side for the view to derive from its drawable.
        int any = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        String[] adjust = {"width|height", "width", "height"};
        int[][] specs = {{exactly(300), exactly(300)}, {exactly(400), any}, {any, exactly(120)}};
        // 10px padding on each side
        int[][] sizes = {{300, 160}, {400, 210}, {220, 120}};
        for (int i = 0; i < adjust.length; i++) {
            AspectRatioImageView v = new AspectRatioImageView(context, attrs(R.attr.adjust, adjust[i],
                    android.R.attr.padding, "10px"));
            int[] size = measure(v, specs[i][0], specs[i][1]);
            // The adjust value is the failure message, so a failure names its case.
            assertEquals(adjust[i], sizes[i][0] + "x" + sizes[i][1], size[0] + "x" + size[1]);
        }
    }

    @Test
    public void aspectRatioImageViewStaysWithinItsRatioParent() {
        FrameLayout ratioParent = new FrameLayout(context);
        // The id that the ratioParent attribute below refers to.
        ratioParent.setId(R.id.contentAdLayout);
        // The 400x400 here gives the bounds: 0.5 × 400 = 200 wide and 0.25 × 400 = 100 high.
        ratioParent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        // An extra level, so the ratio parent is found beyond the view's direct parent.
        FrameLayout between = new FrameLayout(context);
        ratioParent.addView(between);
        AspectRatioImageView v = new AspectRatioImageView(context, attrs(R.attr.adjust, "width|height",
                R.attr.ratioParent, "@id/contentAdLayout", R.attr.widthRatio, "0.5",
                R.attr.heightRatio, "0.25"));
        between.addView(v);
        // at most 200 wide and 100 high, however much room the spec gives
        int[] size = measure(v, exactly(1000), exactly(1000));
        // 200x100 also keeps the drawable's 2:1 ratio.
        assertEquals("200x100", size[0] + "x" + size[1]);

        // on a screen with no view of that id, the walk ends at the window and the spec is kept
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        between.removeView(v);
        // Now under the activity's window, where no view has the contentAdLayout id.
        activity.setContentView(v);
        size = measure(v, exactly(300), exactly(300));
        // Width kept at 300; height 300 ÷ 2 = 150, with no padding set here.
        assertEquals("300x150", size[0] + "x" + size[1]);
    }

    @Test
    public void tintableImageViewTintsFromItsListAndFollowsState() {
        TintableImageView plain = new TintableImageView(context, attrs(R.attr.tint, "#FF00FF00"));
        // A plain colour becomes an SRC_IN filter of that colour.
        assertEquals(new PorterDuffColorFilter(0xFF00FF00, PorterDuff.Mode.SRC_IN), plain.getColorFilter());

        TintableImageView stateful = new TintableImageView(context,
                attrs(R.attr.tint, "@android:color/primary_text_dark"));
        // The expected filter uses the list's colour for the view's current drawable state.
        ColorStateList list = context.getColorStateList(android.R.color.primary_text_dark);
        PorterDuffColorFilter enabled = new PorterDuffColorFilter(
                list.getColorForState(stateful.getDrawableState(), 0), PorterDuff.Mode.SRC_IN);
        assertEquals(enabled, stateful.getColorFilter());
        // Disabling changes the drawable state, and the filter must follow it.
        stateful.setEnabled(false);
        assertEquals(new PorterDuffColorFilter(list.getColorForState(stateful.getDrawableState(), 0),
                PorterDuff.Mode.SRC_IN), stateful.getColorFilter());
        // Proves the list's enabled and disabled colours differ, so the check above tests a real
        // change.
        assertNotEquals(enabled, stateful.getColorFilter());
    }

    @Test
    public void slidingPanelReadsItsAnimationDuration() throws Exception {
        // The field is read by reflection after lifting access checks.
        Field duration = SlidingPanel.class.getDeclaredField("animationDuration");
        duration.setAccessible(true);
        SlidingPanel panel = new SlidingPanel(context, attrs(R.attr.animationDuration, "150"));
        assertEquals(150, duration.getInt(panel));
        // With no attribute the duration is 300.
        assertEquals(300, duration.getInt(new SlidingPanel(context, attrs())));
        // Called directly with a null animation; ending the hide leaves the panel GONE.
        panel.hideListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }

    /** A holder that says whether it is selectable; null makes a holder that says nothing. */
    private static RecyclerView.ViewHolder holder(View v, Boolean selectable) {
        if (selectable == null) {
            return new RecyclerView.ViewHolder(v) {
            };
        }
        // Local class capturing v and selectable; selectable is non-null here, so unboxing it in
        // isSelectable is fine.
        class Selectable extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.SelectableHolder {
            Selectable() {
                super(v);
            }

            public boolean isSelectable() {
                return selectable;
            }
        }
        return new Selectable();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the divider draws at its bounds
    public void dividersOnlyBeforeSelectableHoldersInTheGapReservedForThem() {
        // Index 2 gets a holder that says nothing about selectability, index 3 one that says it
        // isn't selectable.
        Boolean[] selectable = {true, true, null, false, true};
        AttributeSet attrs = attrs(android.R.attr.listDivider, "@drawable/ic_play_arrow_black_24dp");
        // The drawable's intrinsic width serves as divider thickness in both orientations.
        int size = context.getDrawable(R.drawable.ic_play_arrow_black_24dp).getIntrinsicWidth();
        int pad = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // before and after each item: position 0 is the header; 1 the first item; 4 the last
        int[][] gaps = {{0, 0}, {size + pad + pad, 0}, {0, 0}, {0, 0}, {size + pad, pad}};
        for (int orientation : new int[]{LinearLayoutManager.VERTICAL, LinearLayoutManager.HORIZONTAL}) {
            boolean vertical = orientation == LinearLayoutManager.VERTICAL;
            SelectiveDividerItemDecoration divider = new SelectiveDividerItemDecoration(context, attrs, orientation);
            LinearLayoutManager layout = new LinearLayoutManager(context);
            layout.setOrientation(orientation);
            RecyclerView list = new RecyclerView(context);
            list.setLayoutManager(layout);
            list.addItemDecoration(divider);
            list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                // Counts holders made, so each takes the next flag; five 50px rows fit in 1000px,
                // so each is created once, in position order.
                int made;

                public int getItemCount() {
                    return selectable.length;
                }

                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    View v = new View(context);
                    v.setLayoutParams(new RecyclerView.LayoutParams(50, 50));
                    return holder(v, selectable[made++]);
                }

                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                }
            });
            // Measuring and laying out gives each child its position, which the expected divider
            // rectangles read.
            list.measure(exactly(1000), exactly(1000));
            list.layout(0, 0, 1000, 1000);

            List<Rect> drawn = new ArrayList<>();
            // Records the destination rectangle of each bitmap draw; onDraw is given a null state.
            divider.onDraw(new Canvas() {
                @Override
                public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                    drawn.add(new Rect(dst));
                }
            }, list, null);
            List<Rect> expected = new ArrayList<>();
            for (int i = 0; i < selectable.length; i++) {
                View child = list.getChildAt(i);
                Rect offsets = new Rect();
                divider.getItemOffsets(offsets, child, list, null);
                assertEquals(vertical ? new Rect(0, gaps[i][0], 0, gaps[i][1])
                        : new Rect(gaps[i][0], 0, gaps[i][1], 0), offsets);
                // A divider is expected only before a selectable child past index 0, filling the
                // size-thick strip just before it across the full 1000px.
                if (i > 0 && Boolean.TRUE.equals(selectable[i])) {
                    expected.add(vertical ? new Rect(0, child.getTop() - size, 1000, child.getTop())
                            : new Rect(child.getLeft() - size, 0, child.getLeft(), 1000));
                }
            }
            // The comparison is ordered, so dividers must be drawn in child order.
            assertEquals(expected, drawn);
        }
        // 2 is neither VERTICAL (1) nor HORIZONTAL (0), and the constructor rejects it.
        assertThrows(IllegalArgumentException.class, () -> new SelectiveDividerItemDecoration(context, attrs, 2));
    }
}
