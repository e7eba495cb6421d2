package com.dormevan.songs.lasthits;

/**
 * The styleable attribute arrays that the app's views read, as aapt makes them from res/values/attrs.xml.
 */
final class ViewAttrs {

    private ViewAttrs() {
    }

    static final class AspectRatioStyleable {

        /**
         * Index 0: aspectMatch flags (width 1, height 2), 1: heightRatio, 2: referenceView,
         * 3: widthRatio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private AspectRatioStyleable() {
        }
    }
}
