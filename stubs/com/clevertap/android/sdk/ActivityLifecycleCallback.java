package com.clevertap.android.sdk;

import android.app.Application;

/**
 * Stand-in for CleverTap's lifecycle registration, an analytics service: it keeps the application.
 */
public class ActivityLifecycleCallback {

    private static Application application;

    public static synchronized void a(Application app) {
        application = app;
    }
}
