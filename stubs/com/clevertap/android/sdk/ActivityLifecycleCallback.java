package com.clevertap.android.sdk;

import android.app.Application;

/**
 * Stand-in for CleverTap's lifecycle registration, an analytics service: nothing is tracked here.
 */
public class ActivityLifecycleCallback {

    /**
     * Does nothing here; CleverTap's registers activity lifecycle callbacks.
     */
    public static synchronized void register(Application app) {
    }
}
