package com.weldaza.fma.util;

import android.app.Activity;
import android.content.Intent;

import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.ClassData;

import java.text.DateFormat;

public class ShareIntentHelper {

    /** A chooser for sharing the class: its name, time and gym as text. */
    public static Intent createShareClassIntent(Activity activity, CredentialsManager credentialsManager, ClassData classData) {
        String text = activity.getString(R.string.share_class_text, classData.getClassDescription().getName(),
                DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT).format(classData.getStartDateTime()),
                credentialsManager.getGymCredentials().getName());
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        return Intent.createChooser(send, activity.getString(R.string.share));
    }
}
