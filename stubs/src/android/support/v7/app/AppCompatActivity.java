// Stand-in for the support library's AppCompatActivity, which no registry here serves: a
// FragmentActivity whose action bar is a Toolbar of its layout.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}
