package io.invertase.firebase.links;

import com.facebook.react.ReactPackage;

/**
 * Stand-in for React Native Firebase's RNFirebaseLinksPackage: no native modules here.
 */
public class RNFirebaseLinksPackage implements ReactPackage {
}
