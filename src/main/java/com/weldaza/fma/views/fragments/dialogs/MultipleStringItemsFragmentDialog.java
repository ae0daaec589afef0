/*
 * Multi-choice alert dialog over the given strings. It works on a copy of the stored checks, so
 * toggles made before Cancel are dropped. OK saves that copy and passes the items and the checked
 * array to the listener.
 */
package com.weldaza.fma.views.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Checks any of a list of items; OK hands the items and which are checked to the listener.
 */
public class MultipleStringItemsFragmentDialog extends DialogFragment {

    public interface OnMultipleStringItemsFragmentDialogListener {
        void onPositiveClickFragmentDialog(String[] items, boolean[] selectedPositions);
    }

    private int title;
    private String[] items;
    private boolean[] selected;
    private OnMultipleStringItemsFragmentDialogListener listener;

    public static MultipleStringItemsFragmentDialog newInstance(int title, String[] items, boolean[] selected,
                                                                OnMultipleStringItemsFragmentDialogListener listener) {
        MultipleStringItemsFragmentDialog dialog = new MultipleStringItemsFragmentDialog();
        dialog.title = title;
        dialog.items = items;
        // Cloned so that checking items in this dialog never writes into the caller's array.
        dialog.selected = selected.clone();
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A fresh copy is made for each build. The item callback writes into it by index `which`,
        // so it must be as long as items.
        final boolean[] checked = selected.clone();
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMultiChoiceItems(items, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // The stored state becomes the confirmed checks, so a rebuild on this instance
                    // reopens with them. The listener gets the array the callback wrote into.
                    selected = checked.clone();
                    listener.onPositiveClickFragmentDialog(items, checked);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
