/*
 * Scales red, green and blue by 1 - fraction and keeps alpha; with fraction 0.2 a red of 200
 * becomes (int) (200 * 0.8) = 160.
 */
package app.common;

import android.graphics.Color;

/** Makes a colour darker, for example the pressed state of a button. */
public final class ColorAdjuster {
    private ColorAdjuster() {
    }

    /** Darkens each channel by the given fraction: adjust(c, 0.2) keeps 80% of it. */
    public static int adjust(int color, double fraction) {
        double keep = 1.0 - fraction;
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * keep),
                (int) (Color.green(color) * keep), (int) (Color.blue(color) * keep));
    }
}
