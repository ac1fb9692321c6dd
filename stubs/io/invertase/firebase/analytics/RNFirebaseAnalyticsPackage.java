package io.invertase.firebase.analytics;

import com.facebook.react.ReactPackage;

/**
 * Stand-in for React Native Firebase's RNFirebaseAnalyticsPackage: no native modules here.
 */
public class RNFirebaseAnalyticsPackage implements ReactPackage {
}
