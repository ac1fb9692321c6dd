package io.invertase.firebase.fabric.crashlytics;

import com.facebook.react.ReactPackage;

/**
 * Stand-in for React Native Firebase's RNFirebaseCrashlyticsPackage: no native modules here.
 */
public class RNFirebaseCrashlyticsPackage implements ReactPackage {
}
