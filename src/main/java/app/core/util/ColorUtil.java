package app.core.util;

import android.graphics.Color;

public class ColorUtil {
    /**
     * The readable text colour on a background given as "#RRGGBB": white on dark colours, black on
     * light ones, by perceived brightness.
     */
    public static int getForegroundColor(String backgroundColor) {
        int color = Color.parseColor(backgroundColor);
        double brightness = 0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color);
        return brightness < 150 ? Color.WHITE : Color.BLACK;
    }
}
