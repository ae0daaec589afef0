// Stand-in for the support library's MenuItemCompat, which no registry here serves: hands on to the
// framework call of the same name.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {

    public static void setShowAsAction(MenuItem item, int actionEnum) {
        item.setShowAsAction(actionEnum);
    }
}
