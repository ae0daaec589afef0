// Stand-in for the support library's FragmentManager, which no registry here serves: adds and
// replaces fragments in containers at once (no deferred commits), keeps a back stack and passes
// the activity's resume, pause and destroy on to the fragments it shows.
package android.support.v4.app;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {

    private final FragmentActivity mActivity;
    private final List<Fragment> mAdded = new ArrayList<>();
    private final List<FragmentTransaction> mBackStack = new ArrayList<>();

    FragmentManager(FragmentActivity activity) {
        mActivity = activity;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public void popBackStack() {
        popBackStackImmediate();
    }

    public boolean popBackStackImmediate() {
        if (mBackStack.isEmpty()) {
            return false;
        }
        mBackStack.remove(mBackStack.size() - 1).undo();
        return true;
    }

    void addToBackStack(FragmentTransaction transaction) {
        mBackStack.add(transaction);
    }

    List<Fragment> inContainer(int containerId) {
        List<Fragment> found = new ArrayList<>();
        for (Fragment fragment : mAdded) {
            if (fragment.mContainerId == containerId) {
                found.add(fragment);
            }
        }
        return found;
    }

    void show(Fragment fragment) {
        fragment.mActivity = mActivity;
        if (!fragment.mCreated) {
            fragment.mCreated = true;
            fragment.onCreate(null);
        }
        mAdded.add(fragment);
        ViewGroup container = fragment.mContainerId == 0 ? null : (ViewGroup) mActivity.findViewById(fragment.mContainerId);
        fragment.performCreateView(container);
        if (mActivity.mResumed) {
            fragment.mResumed = true;
            fragment.onResume();
        }
    }

    /** Takes the fragment off the screen; a kept fragment can be shown again by a pop. */
    void hide(Fragment fragment, boolean keep) {
        if (!mAdded.remove(fragment)) {
            return;
        }
        if (fragment.mResumed) {
            fragment.mResumed = false;
            fragment.onPause();
        }
        fragment.performDestroyView();
        if (!keep) {
            fragment.mCreated = false;
            fragment.onDestroy();
            fragment.mActivity = null;
        }
    }

    void dispatchResume() {
        for (Fragment fragment : new ArrayList<>(mAdded)) {
            if (!fragment.mResumed && mAdded.contains(fragment)) {
                fragment.mResumed = true;
                fragment.onResume();
            }
        }
    }

    void dispatchPause() {
        for (Fragment fragment : new ArrayList<>(mAdded)) {
            if (fragment.mResumed) {
                fragment.mResumed = false;
                fragment.onPause();
            }
        }
    }

    void dispatchDestroy() {
        for (Fragment fragment : new ArrayList<>(mAdded)) {
            hide(fragment, false);
        }
    }
}
