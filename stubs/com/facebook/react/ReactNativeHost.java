package com.facebook.react;

import android.app.Application;
import android.util.Log;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for React Native's host. No JavaScript engine runs here: the host creates, once, the
 * React context and the native modules of its packages, as React Native does before it loads the
 * JS bundle.
 */
public abstract class ReactNativeHost {

    private static final String TAG = "ReactNative";

    private final Application application;
    private List<ReactPackage> packages;
    private ReactApplicationContext reactContext;
    private final List<NativeModule> nativeModules = new ArrayList<>();

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    /** Whether developer support is on. */
    public boolean getUseDeveloperSupport() {
        // Fixed false here; in React Native this method is abstract.
        return false;
    }

    /** The packages whose native modules JS can use. */
    protected abstract List<ReactPackage> getPackages();

    /** The JS module that the bundle starts from. */
    protected String getJSMainModuleName() {
        return "index.android";
    }

    /** The packages, asked of the application once. */
    public synchronized List<ReactPackage> getPackageList() {
        if (packages == null) {
            packages = getPackages();
        }
        return packages;
    }

    public synchronized ReactApplicationContext getReactContext() {
        // Built at once on the calling thread here; React Native creates its context in the
        // background.
        if (reactContext == null) {
            reactContext = new ReactApplicationContext(application);
            for (ReactPackage reactPackage : getPackageList()) {
                for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                    Log.i(TAG, "native module " + module.getName());
                    nativeModules.add(module);
                }
            }
        }
        return reactContext;
    }

    public synchronized List<NativeModule> getNativeModules() {
        return nativeModules;
    }
}
