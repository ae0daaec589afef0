/*
 * Builds an AlertDialog whose only custom view is a share button; a tap passes this dialog to the
 * listener, which must not be null because the click calls it unchecked.
 */
package android.app;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import com.weldaza.fma.R;

/**
 * An alert dialog with a share button below its message.
 */
public class EngageDialog extends AlertDialog {

    public interface OnShareButtonClickListener {
        void onShareButtonClick(DialogInterface d);
    }

    public EngageDialog(Context context, final OnShareButtonClickListener shareListener) {
        super(context);
        Button share = new Button(context);
        share.setId(R.id.dialog_share);
        share.setText(R.string.share);
        // The listener receives the dialog, not the button, so it can dismiss it.
        share.setOnClickListener(v -> shareListener.onShareButtonClick(EngageDialog.this));
        setView(share);
    }
}
