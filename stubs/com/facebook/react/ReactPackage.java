package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for React Native's ReactPackage: a set of native modules; none unless a package says so.
 */
public interface ReactPackage {

    /**
     * A default here; React Native's interface requires it.
     */
    default List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
