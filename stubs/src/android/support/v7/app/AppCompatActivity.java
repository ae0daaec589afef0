// Stand-in for the support library's AppCompatActivity, which no registry here serves: a
// FragmentActivity whose action bar is a Toolbar of its layout; an action mode shows in that toolbar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.view.StandaloneActionMode;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {

    private Toolbar mToolbar;

    public void setSupportActionBar(Toolbar toolbar) {
        mToolbar = toolbar;
        setActionBar(toolbar);
    }

    public ActionMode startSupportActionMode(ActionMode.Callback callback) {
        StandaloneActionMode mode = new StandaloneActionMode(this, mToolbar, callback);
        return mode.start() ? mode : null;
    }
}
