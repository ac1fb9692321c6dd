/*
 * Each call builds a new DriverModule bound to the given context; because DriverModule keeps that
 * context in a static field, the module built last decides where events go.
 */
package com.dalvetra.w99l_driver;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * The app's own native package: its one module is DriverModule.
 */
public class CustomReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.singletonList(new DriverModule(reactContext));
    }
}
