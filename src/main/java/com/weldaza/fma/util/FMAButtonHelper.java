package com.weldaza.fma.util;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;

public class FMAButtonHelper {

    /** A background of the color, darker while pressed and faded while disabled. */
    public static void setButtonBackgroundColor(Button button, int color) {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{-android.R.attr.state_enabled}, new ColorDrawable(ColorHelper.adjustAlpha(color, 0.4f)));
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(ColorHelper.colorByDarkeningOrLighteningTo(color, 0.2f)));
        background.addState(new int[]{}, new ColorDrawable(color));
        button.setBackground(background);
    }
}
