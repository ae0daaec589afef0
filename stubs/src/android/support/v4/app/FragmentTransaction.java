// Stand-in for the support library's FragmentTransaction, which no registry here serves: its
// operations run when it is committed, and a pop of the back stack undoes them.
package android.support.v4.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentTransaction {

    private final FragmentManager mManager;
    private final List<Fragment> mAdded = new ArrayList<>();
    private final List<Fragment> mRemoved = new ArrayList<>();
    private final List<Runnable> mOps = new ArrayList<>();
    private boolean mAddToBackStack;

    FragmentTransaction(FragmentManager manager) {
        mManager = manager;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        fragment.mContainerId = containerViewId;
        mOps.add(() -> {
            mManager.show(fragment);
            mAdded.add(fragment);
        });
        return this;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        return add(containerViewId, fragment, null);
    }

    public FragmentTransaction add(Fragment fragment, String tag) {
        return add(0, fragment, tag);
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        mOps.add(() -> {
            for (Fragment shown : mManager.inContainer(containerViewId)) {
                mManager.hide(shown, mAddToBackStack);
                mRemoved.add(shown);
            }
        });
        return add(containerViewId, fragment, tag);
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        return replace(containerViewId, fragment, null);
    }

    public FragmentTransaction remove(Fragment fragment) {
        mOps.add(() -> {
            mManager.hide(fragment, mAddToBackStack);
            mRemoved.add(fragment);
        });
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        mAddToBackStack = true;
        return this;
    }

    public int commit() {
        for (Runnable op : mOps) {
            op.run();
        }
        if (mAddToBackStack) {
            mManager.addToBackStack(this);
        }
        return 0;
    }

    void undo() {
        for (Fragment fragment : mAdded) {
            mManager.hide(fragment, false);
        }
        for (Fragment fragment : mRemoved) {
            mManager.show(fragment);
        }
    }
}
