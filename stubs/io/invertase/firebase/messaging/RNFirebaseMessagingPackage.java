package io.invertase.firebase.messaging;

import com.facebook.react.ReactPackage;

/**
 * Stand-in for React Native Firebase's RNFirebaseMessagingPackage: no native modules here.
 */
public class RNFirebaseMessagingPackage implements ReactPackage {
}
