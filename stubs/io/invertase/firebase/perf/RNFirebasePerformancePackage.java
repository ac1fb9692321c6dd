package io.invertase.firebase.perf;

import com.facebook.react.ReactPackage;

/**
 * Stand-in for React Native Firebase's RNFirebasePerformancePackage: no native modules here.
 */
public class RNFirebasePerformancePackage implements ReactPackage {
}
