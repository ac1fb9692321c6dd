package com.facebook.react;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for React Native's generated PackageList: no package is autolinked here.
 */
public class PackageList {

    public PackageList(ReactNativeHost reactNativeHost) {
    }

    /**
     * Empty here; React Native's generated list always holds MainReactPackage.
     */
    public List<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
