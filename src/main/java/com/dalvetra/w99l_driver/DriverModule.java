/*
 * Static methods, called by native code without an instance, turn location fixes and provider
 * availability into named device events. They reach the emitter through a context that only the
 * constructor stores, in a static field. JS in turn calls startDriverService on the module
 * instance, which hands off to LocationUtils with the module's own context.
 */
package com.dalvetra.w99l_driver;

import android.location.Location;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;
import java.util.Map;

/**
 * The native module between DriverService and JS: it sends location fixes and location
 * availability to JS as device events, and lets JS start the driver service. Nothing is sent
 * before the host has created the module.
 */
public class DriverModule extends ReactContextBaseJavaModule {

    /**
     * Shared by all instances and set only in the constructor, so it stays null until the host has
     * built a module; a second module replaces the first one's context.
     */
    private static ReactApplicationContext reactContext;

    DriverModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @Override
    public String getName() {
        return "DriverModule";
    }

    @ReactMethod
    public void startDriverService() {
        LocationUtils.startDriverService(getReactApplicationContext());
    }

    /**
     * Only latitude and longitude are sent, as boxed doubles in a map, so accuracy, time and
     * altitude never reach JS.
     */
    public static void updateLocation(Location location) {
        Map<String, Object> fix = new HashMap<>();
        fix.put("latitude", location.getLatitude());
        fix.put("longitude", location.getLongitude());
        sendEvent("updateLocation", fix);
    }

    public static void onLocationAvailability(boolean available) {
        sendEvent("onLocationAvailability", available);
    }

    private static void sendEvent(String eventName, Object data) {
        // Only the context is checked here; once it is set, every event goes to the context of the
        // module built last.
        if (reactContext != null) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, data);
        }
    }
}
