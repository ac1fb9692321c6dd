package com.clevertap.android.sdk;

/**
 * Stand-in for CleverTap's API, an analytics service: there is nothing here to set.
 */
public class CleverTapAPI {

    public static void setUIEditorConnectionEnabled(boolean enabled) {
    }
}
