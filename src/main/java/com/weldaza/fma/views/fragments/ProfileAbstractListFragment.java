package com.weldaza.fma.views.fragments;

/**
 * A profile list: it loads its content each time it comes on screen.
 */
public abstract class ProfileAbstractListFragment extends FMAListFragment {

    /**
     * Called on every onResume, so implementations must handle repeated calls.
     */
    protected abstract void initialSetup();

    @Override
    public void onResume() {
        super.onResume();
        initialSetup();
    }
}
