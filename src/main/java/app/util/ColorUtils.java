/*
 * Picks black or white text for a colour string by weighting its red, green and blue channels into
 * a 0 to 1 brightness and comparing that with one half.
 */
package app.util;

import android.graphics.Color;

/** Colour helpers for the theme's #RRGGBB strings. */
public final class ColorUtils {
    private ColorUtils() {
    }

    /** The foreground (white or black) that reads on the given background colour. */
    public static int getContrastColor(String background) {
        int c = Color.parseColor(background);
        // For example, "#FFCC00" gives (0.299×255 + 0.587×204 + 0.114×0) / 255 ≈ 0.77, so the text
        // is black. Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        double luminance = (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
