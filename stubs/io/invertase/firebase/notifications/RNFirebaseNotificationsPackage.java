package io.invertase.firebase.notifications;

import com.facebook.react.ReactPackage;

/**
 * Stand-in for React Native Firebase's RNFirebaseNotificationsPackage: no native modules here.
 */
public class RNFirebaseNotificationsPackage implements ReactPackage {
}
