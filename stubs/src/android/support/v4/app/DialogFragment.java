// Stand-in for the support library's DialogFragment, which no registry here serves: when shown it
// shows the Dialog from onCreateDialog (with the view from onCreateView as its content, if any),
// and its dismissal removes the fragment.
package android.support.v4.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;

public class DialogFragment extends Fragment implements DialogInterface.OnDismissListener {

    private Dialog mDialog;

    public void show(FragmentManager manager, String tag) {
        manager.beginTransaction().add(this, tag).commit();
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity());
    }

    /**
     * Unlike the library, which also removes the fragment here, removal comes only through
     * onDismiss, and with no dialog nothing happens.
     */
    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /** Subclasses that listen for the dismissal override this and call it. */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    @Override
    void performCreateView(ViewGroup container) {
        mDialog = onCreateDialog(null);
        super.performCreateView(null);
        if (getView() != null) {
            mDialog.setContentView(getView());
        }
        mDialog.setOnDismissListener(this);
        mDialog.show();
    }

    @Override
    void performDestroyView() {
        if (mDialog != null) {
            mDialog.setOnDismissListener(null);
            mDialog.dismiss();
            mDialog = null;
        }
        super.performDestroyView();
    }
}
