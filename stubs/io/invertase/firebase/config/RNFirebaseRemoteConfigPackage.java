package io.invertase.firebase.config;

import com.facebook.react.ReactPackage;

/**
 * Stand-in for React Native Firebase's RNFirebaseRemoteConfigPackage: no native modules here.
 */
public class RNFirebaseRemoteConfigPackage implements ReactPackage {
}
