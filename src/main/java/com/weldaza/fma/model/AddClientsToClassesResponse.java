package com.weldaza.fma.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of booking several classes at once: each class, with the messages of those that
 * failed.
 */
public class AddClientsToClassesResponse extends GetClassesResponse {

    public String getMergedErrorMessages() {
        List<String> messages = new ArrayList<>();
        for (ClassData classData : getClasses()) {
            // Classes without messages add nothing. If all bookings succeeded the result is an
            // empty string; ["Full"] and ["Unpaid"] give "Full; Unpaid".
            if (classData.getMergedMessages() != null) {
                messages.addAll(classData.getMergedMessages());
            }
        }
        return TextUtils.join("; ", messages);
    }
}
