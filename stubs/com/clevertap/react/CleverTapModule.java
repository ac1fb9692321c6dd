package com.clevertap.react;

import android.net.Uri;

/**
 * Stand-in for CleverTap's React Native module, an analytics service: it keeps the URI that opened
 * the app.
 */
public class CleverTapModule {

    private static Uri initialUri;

    public static void setInitialUri(Uri uri) {
        initialUri = uri;
    }

    public static Uri getInitialUri() {
        return initialUri;
    }
}
