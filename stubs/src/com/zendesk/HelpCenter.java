// Stand-in for the Zendesk help centre, which is not rebuilt: it opens the help centre's address in
// the browser.
package com.zendesk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class HelpCenter {

    public static void show(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
