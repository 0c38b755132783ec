package com.appbrain.internal;

public final class DisplayUtils {
    private DisplayUtils() {
    }

    /** Converts density-independent pixels to pixels on this display, rounded. */
    public static int dpToPx(float dp) {
        // At density 2.0, 1.3 dp gives 2.6, which rounds to 3 px.
        return Math.round(dp * AppContext.get().getResources().getDisplayMetrics().density);
    }
}
