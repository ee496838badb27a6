package com.renvafen.aualburda;

/**
 * The styleable attribute arrays the app's custom views read. Each view reads its attributes by
 * index, in the order the array lists them (see res/values/attrs.xml).
 */
public final class AppStyles {

    private AppStyles() {
    }

    public static final class Styleables {

        private Styleables() {
        }

        /**
         * 0 adjust (flags: width 1, height 2), 1 heightRatio, 2 ratioParent, 3 widthRatio.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        /**
         * 0 animationDuration.
         */
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;

        /**
         * 0 tint.
         */
        public static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
