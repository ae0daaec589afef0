// Stand-in for the support library's StandaloneActionMode, which no registry here serves: a bar
// (mContextView, with margin layout params) in the given parent that shows the mode's menu items as
// buttons; a click hands the item to the callback, and finish() takes the bar away.
package android.support.v7.view;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

public class StandaloneActionMode extends ActionMode {

    private final ViewGroup mParent;
    private final Callback mCallback;
    private final LinearLayout mContextView;
    private final Menu mMenu;
    private boolean mFinished;

    public StandaloneActionMode(Context context, ViewGroup parent, Callback callback) {
        mParent = parent;
        mCallback = callback;
        mContextView = new LinearLayout(context);
        mContextView.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mMenu = new PopupMenu(context, parent).getMenu();
    }

    /** Shows the bar when the callback creates the mode; false when it does not. */
    public boolean start() {
        if (!mCallback.onCreateActionMode(this, mMenu)) {
            return false;
        }
        mCallback.onPrepareActionMode(this, mMenu);
        for (int i = 0; i < mMenu.size(); i++) {
            final MenuItem item = mMenu.getItem(i);
            Button button = new Button(mContextView.getContext());
            button.setId(item.getItemId());
            button.setText(item.getTitle());
            button.setOnClickListener(v -> mCallback.onActionItemClicked(this, item));
            mContextView.addView(button);
        }
        mParent.addView(mContextView);
        return true;
    }

    @Override
    public void finish() {
        if (!mFinished) {
            mFinished = true;
            mCallback.onDestroyActionMode(this);
            mParent.removeView(mContextView);
        }
    }
}
