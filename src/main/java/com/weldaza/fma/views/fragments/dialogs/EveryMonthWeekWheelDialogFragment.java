/*
 * Builds an alert dialog with two WheelViews side by side, one over the amount strings and one
 * over the kind strings from resources. Both wheels share one change listener. It reads both
 * wheels' indexes, stores them in fields and reports the matching strings. The stored indexes
 * start at 0 and are the initial positions whenever the dialog is rebuilt on the same instance. OK
 * only closes the dialog.
 */
package com.weldaza.fma.views.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.LinearLayout;

import com.weldaza.fma.R;

import kankan.wheel.widget.WheelView;

/**
 * Two wheels, how many (R.array.every_amount) and of what (R.array.every_types); each turn tells
 * the listener both values.
 */
public class EveryMonthWeekWheelDialogFragment extends DialogFragment {

    public interface OnEveryMonthWeekValueWheelChangedListener {
        void onSingleValueChanged(WheelView wheel, String kind, String value);
    }

    private int title;
    private OnEveryMonthWeekValueWheelChangedListener listener;
    private int amount;
    private int kind;

    public static EveryMonthWeekWheelDialogFragment newInstance(int title, OnEveryMonthWeekValueWheelChangedListener listener) {
        EveryMonthWeekWheelDialogFragment dialog = new EveryMonthWeekWheelDialogFragment();
        dialog.title = title;
        dialog.listener = listener;
        return dialog;
    }

    /**
     * The range 0 to values.length - 1 makes each wheel index a direct index into values, so the
     * array must not be empty.
     */
    private WheelView wheel(int id, String[] values, int value) {
        WheelView wheel = new WheelView(getActivity());
        wheel.setId(id);
        wheel.setMinValue(0);
        wheel.setMaxValue(values.length - 1);
        wheel.setDisplayedValues(values);
        wheel.setValue(value);
        return wheel;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] amounts = getResources().getStringArray(R.array.every_amount);
        final String[] kinds = getResources().getStringArray(R.array.every_types);
        final WheelView amountWheel = wheel(R.id.every_amount_wheel, amounts, amount);
        final WheelView kindWheel = wheel(R.id.every_kind_wheel, kinds, kind);
        // Both wheels are read on every change, not just the one that moved, so the listener
        // always gets a matching pair. For example, turning the kind wheel to 1 while the amount
        // wheel sits at 2 reports kinds[1] and amounts[2], in the interface's (kind, value) order.
        WheelView.OnValueChangeListener changed = (picker, oldValue, newValue) -> {
            amount = amountWheel.getValue();
            kind = kindWheel.getValue();
            listener.onSingleValueChanged((WheelView) picker, kinds[kind], amounts[amount]);
        };
        amountWheel.setOnValueChangedListener(changed);
        kindWheel.setOnValueChangedListener(changed);
        LinearLayout wheels = new LinearLayout(getActivity());
        wheels.addView(amountWheel);
        wheels.addView(kindWheel);
        // The OK button has no listener and just dismisses, because the values were already
        // reported while the wheels turned.
        return new AlertDialog.Builder(getActivity()).setTitle(title).setView(wheels)
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
