package com.weldaza.fma.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.EngageDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;

import com.android.volley.VolleyError;
import com.weldaza.fma.R;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

/**
 * The app's dialogs: one modal progress dialog per screen, and alerts whose buttons are given as
 * labels keyed by DialogInterface.BUTTON_POSITIVE, BUTTON_NEUTRAL and BUTTON_NEGATIVE. Showing an
 * alert hides the progress dialog, so the alert is never left under it.
 */
public class DialogHelper {

    private final Activity activity;
    private ProgressDialog progressDialog;

    public DialogHelper(Activity activity) {
        this.activity = activity;
    }

    public static SparseArray<CharSequence> createDialogsButtonsLabelsArray(CharSequence neutral, CharSequence positive,
                                                                           CharSequence negative) {
        SparseArray<CharSequence> labels = new SparseArray<>();
        labels.put(DialogInterface.BUTTON_NEUTRAL, neutral);
        labels.put(DialogInterface.BUTTON_POSITIVE, positive);
        labels.put(DialogInterface.BUTTON_NEGATIVE, negative);
        return labels;
    }

    public static void showFragmentDialog(FragmentActivity activity, DialogFragment dialog) {
        dialog.show(activity.getSupportFragmentManager(), dialog.getClass().getSimpleName());
    }

    public void showModalProgressDialog() {
        showModalProgressDialog(R.string.progress_dialog_loading_message);
    }

    public void showModalProgressDialog(int messageId) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(activity.getString(messageId));
        progressDialog.show();
    }

    public void hideModalProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private AlertDialog show(AlertDialog dialog, String title, String message, SparseArray<CharSequence> labels,
                             DialogInterface.OnClickListener listener) {
        hideModalProgressDialog();
        dialog.setTitle(title);
        dialog.setMessage(message);
        for (int i = 0; labels != null && i < labels.size(); i++) {
            if (labels.valueAt(i) != null) {
                dialog.setButton(labels.keyAt(i), labels.valueAt(i), listener);
            }
        }
        dialog.show();
        return dialog;
    }

    private AlertDialog show(String title, String message, SparseArray<CharSequence> labels,
                             DialogInterface.OnClickListener listener) {
        return show(new AlertDialog.Builder(activity).create(), title, message, labels, listener);
    }

    private SparseArray<CharSequence> labels(int neutral, int positive, int negative) {
        return createDialogsButtonsLabelsArray(neutral == 0 ? null : activity.getString(neutral),
                positive == 0 ? null : activity.getString(positive), negative == 0 ? null : activity.getString(negative));
    }

    public void showErrorDialog(Exception exception) {
        showErrorDialog(activity.getString(R.string.dialog_error_title), exception);
    }

    /** A VolleyError, or no exception at all, reads as a connection error. */
    public void showErrorDialog(String title, Exception exception) {
        String message = exception == null || exception instanceof VolleyError || exception.getMessage() == null
                ? activity.getString(R.string.dialog_connection_error_message) : exception.getMessage();
        show(title, message, labels(0, R.string.ok, 0), null);
    }

    public void showConnectionErrorDialog() {
        showErrorDialog(null);
    }

    public void showAlertDialog(String title, String message, DialogInterface.OnClickListener listener) {
        show(title, message, labels(0, R.string.ok, 0), listener);
    }

    public void showAlertDialog(String title, String message, SparseArray<CharSequence> labels,
                                DialogInterface.OnClickListener listener) {
        show(title, message, labels, listener);
    }

    public void showAlertYesNoDialog(String title, String message, DialogInterface.OnClickListener listener) {
        show(title, message, labels(0, R.string.yes, R.string.no), listener);
    }

    public void showAlertYesNoDialog(String title, String message, SparseArray<CharSequence> labels,
                                     DialogInterface.OnClickListener listener) {
        show(title, message, labels, listener);
    }

    /** Upgrade is the positive button; cancel the negative one. */
    public void showUpgradeAccountDialog(DialogInterface.OnClickListener listener) {
        show(activity.getString(R.string.dialog_upgrade_account_title), activity.getString(R.string.dialog_upgrade_account_message),
                labels(0, R.string.dialog_upgrade_account_button, R.string.cancel), listener);
    }

    public void showInfoDialog(String title, String message, FontAwesomeIcons icon, int colorRes,
                               DialogInterface.OnDismissListener dismissListener) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setIcon(new IconDrawable(activity, icon).colorRes(colorRes).sizeDp(24))
                .setOnDismissListener(dismissListener)
                .create();
        show(dialog, title, message, labels(0, R.string.ok, 0), null);
    }

    public void showSuccessDialog(String title, String message, DialogInterface.OnClickListener listener) {
        show(title, message, labels(0, R.string.ok, 0), listener);
    }

    public void showSuccessDialog(String message, DialogInterface.OnClickListener listener) {
        showSuccessDialog(activity.getString(R.string.dialog_success_title), message, listener);
    }

    public void showSuccessDialog(String message, SparseArray<CharSequence> labels, DialogInterface.OnClickListener listener,
                                  EngageDialog.OnShareButtonClickListener shareListener) {
        show(new EngageDialog(activity, shareListener), activity.getString(R.string.dialog_success_title), message, labels, listener);
    }

    public void showMissingRequiredFieldsDialog() {
        showAlertDialog(activity.getString(R.string.dialog_attention_title),
                activity.getString(R.string.dialog_missing_required_fields_message), null);
    }

    public void showMissingBillingInformationDialog() {
        showAlertDialog(activity.getString(R.string.dialog_attention_title),
                activity.getString(R.string.dialog_missing_billing_info_message), null);
    }

    /** Resend is the positive button; close the neutral one. */
    public void showUserNotVerifiedDialog(DialogInterface.OnClickListener listener) {
        show(activity.getString(R.string.dialog_attention_title), activity.getString(R.string.dialog_user_not_verified_message),
                labels(R.string.close, R.string.dialog_resend_activation_button, 0), listener);
    }

    public void showResendActivationLinkSuccess(String email) {
        showSuccessDialog(activity.getString(R.string.dialog_activation_link_sent_message, email), null);
    }
}
