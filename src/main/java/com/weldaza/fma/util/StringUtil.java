package com.weldaza.fma.util;

import android.text.TextUtils;

public class StringUtil {

    public static String join(String[] parts, String separator) {
        return TextUtils.join(separator, parts);
    }
}
