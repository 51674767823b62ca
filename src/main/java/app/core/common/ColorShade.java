package app.core.common;

import android.graphics.Color;

public class ColorShade {
    /**
     * Moves each channel towards black by the fraction, keeping alpha. Example: 0.2 keeps 80%.
     */
    public static int darken(int color, double fraction) {
        double keep = 1.0 - fraction;
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * keep),
                (int) (Color.green(color) * keep), (int) (Color.blue(color) * keep));
    }
}
