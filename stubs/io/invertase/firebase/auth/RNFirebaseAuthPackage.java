package io.invertase.firebase.auth;

import com.facebook.react.ReactPackage;

/**
 * Stand-in for React Native Firebase's RNFirebaseAuthPackage: no native modules here.
 */
public class RNFirebaseAuthPackage implements ReactPackage {
}
