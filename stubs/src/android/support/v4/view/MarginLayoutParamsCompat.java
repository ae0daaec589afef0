// Stand-in for the support library's MarginLayoutParamsCompat, which no registry here serves: hands
// on to the framework call of the same name.
package android.support.v4.view;

import android.view.ViewGroup;

public class MarginLayoutParamsCompat {

    public static void setMarginStart(ViewGroup.MarginLayoutParams lp, int marginStart) {
        lp.setMarginStart(marginStart);
    }
}
