package io.invertase.firebase.database;

import com.facebook.react.ReactPackage;

/**
 * Stand-in for React Native Firebase's RNFirebaseDatabasePackage: no native modules here.
 */
public class RNFirebaseDatabasePackage implements ReactPackage {
}
