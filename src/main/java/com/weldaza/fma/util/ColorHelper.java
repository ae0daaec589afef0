package com.weldaza.fma.util;

import android.graphics.Color;

public class ColorHelper {

    /** The color with its alpha multiplied by factor. */
    public static int adjustAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Moves the color's brightness by amount (0 to 1): a light color is darkened, a dark one
     * lightened, so the result always stands out from it.
     */
    public static int colorByDarkeningOrLighteningTo(int color, float amount) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = hsv[2] > 0.5f ? hsv[2] * (1 - amount) : hsv[2] + (1 - hsv[2]) * amount;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
