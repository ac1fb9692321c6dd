package com.facebook.soloader;

import android.content.Context;

/**
 * Stand-in for SoLoader, which loads React Native's native libraries: there are none here.
 */
public class SoLoader {

    public static void init(Context context, boolean nativeExopackage) {
    }
}
