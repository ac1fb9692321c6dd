package com.clevertap.android.sdk;

/**
 * Stand-in for CleverTap's SDK settings, an analytics service: it keeps the flag it is given.
 */
public class ax {

    private static boolean flag;

    public static void e(boolean value) {
        flag = value;
    }
}
