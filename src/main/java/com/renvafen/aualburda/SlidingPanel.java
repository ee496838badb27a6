/*
 * A LinearLayout that reads an animation duration from XML and loads a fade animation when it is
 * built. It carries a listener that sets the panel to GONE when an animation it is attached to
 * ends. SavedState parcels an int visibility after the base view state.
 */
package com.renvafen.aualburda;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

	private int animationDuration = 300;
	private boolean animating = false;
	private Animation fadeAnimation = null;

	/**
	 * The visibility int is written after the superclass state and read back in the same order, so
	 * the two sides must stay in step.
	 */
	static class SavedState extends View.BaseSavedState {

		int visibility;

		private SavedState(Parcel source) {
			super(source);
			visibility = source.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(visibility);
		}

		/**
		 * Parcelable needs this static CREATOR to rebuild SavedState from a parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel source) {
				return new SavedState(source);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// Falls back to 300, the field's starting value, when the attribute is not set.
		animationDuration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
		a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	/**
	 * The panel is hidden only once the animation finishes, so it stays visible while the
	 * animation runs.
	 */
	Animation.AnimationListener hideListener = new Animation.AnimationListener() {
		public void onAnimationStart(Animation animation) {}
		public final void onAnimationEnd(Animation animation) {
			setVisibility(View.GONE);
		}
		public void onAnimationRepeat(Animation animation) {}
	};

}
