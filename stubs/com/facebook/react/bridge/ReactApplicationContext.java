package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Stand-in for React Native's application context. The JS side of its one JS module, the device
 * event emitter, logs each event under the tag "ReactNativeJS", as no JavaScript runs here.
 */
public class ReactApplicationContext extends ContextWrapper {

    private final DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter =
            (eventName, data) -> Log.i("ReactNativeJS", eventName + " " + data);

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public <T> T getJSModule(Class<T> jsModule) {
        // Any class but the emitter throws ClassCastException here; React Native returns a proxy
        // for each JS module.
        return jsModule.cast(eventEmitter);
    }
}
