/*
 * Null-safe test for text that is empty or only whitespace, such as a missing uid.
 */
package com.dalvetra.w99l_driver;

import android.text.TextUtils;

public class StringUtils {

    public static boolean isBlank(final CharSequence text) {
        return text == null || TextUtils.isEmpty(text.toString().trim());
    }


}
