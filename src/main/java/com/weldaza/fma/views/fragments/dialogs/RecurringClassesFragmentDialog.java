/*
 * Builds an EngageDialog whose message has one line per ClassData. Each line holds the start time
 * in a medium date and short time format, then the merged messages joined by commas when there are
 * any. Both buttons use the same listener, which tells them apart by the `which` argument. The
 * share listener is handed straight to EngageDialog.
 */
package com.weldaza.fma.views.fragments.dialogs;

import android.app.Dialog;
import android.app.EngageDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.weldaza.fma.R;
import com.weldaza.fma.model.ClassData;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The summary of a recurring booking: each class with its time, and the message of those that
 * failed; Add to calendar is the positive button, Close the negative one, and it can be shared.
 */
public class RecurringClassesFragmentDialog extends DialogFragment {

    private int title;
    private ArrayList<ClassData> classes;
    private DialogInterface.OnClickListener listener;
    private EngageDialog.OnShareButtonClickListener shareListener;

    public static RecurringClassesFragmentDialog newInstance(int title, ArrayList<ClassData> classes, DialogInterface.OnClickListener listener,
                                                             EngageDialog.OnShareButtonClickListener shareListener) {
        RecurringClassesFragmentDialog dialog = new RecurringClassesFragmentDialog();
        dialog.title = title;
        dialog.classes = classes;
        dialog.listener = listener;
        dialog.shareListener = shareListener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the default locale, so a line reads like "<medium date> <short time>".
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        List<String> lines = new ArrayList<>();
        for (ClassData classData : classes) {
            String line = format.format(classData.getStartDateTime());
            // Null and empty message lists are treated alike: the line keeps only the time.
            if (classData.getMergedMessages() != null && !classData.getMergedMessages().isEmpty()) {
                // For example, messages A and B give "<date time> - A, B".
                line += " - " + TextUtils.join(", ", classData.getMergedMessages());
            }
            lines.add(line);
        }
        EngageDialog dialog = new EngageDialog(getActivity(), shareListener);
        dialog.setTitle(title);
        // One line per class, in the order of the classes list, separated by newlines.
        dialog.setMessage(TextUtils.join("\n", lines));
        // Both buttons get the same listener, which receives BUTTON_POSITIVE here and
        // BUTTON_NEGATIVE below as `which`.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.class_add_to_calendar), listener);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.close), listener);
        return dialog;
    }
}
