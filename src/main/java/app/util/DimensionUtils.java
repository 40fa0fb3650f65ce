/*
 * Converts density-independent pixels to whole pixels by scaling with the display density and
 * rounding to the nearest integer.
 */
package app.util;

import android.content.Context;

/** dp to pixel conversion. */
public final class DimensionUtils {
    private DimensionUtils() {
    }

    public static int dpToPx(Context context, float dp) {
        // Math.round rounds halves up: 5dp at density 1.5 is 7.5, which gives 8 pixels; 16dp at
        // density 2.0 gives 32.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
