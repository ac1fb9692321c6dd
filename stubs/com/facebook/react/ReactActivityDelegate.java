package com.facebook.react;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for React Native's ReactActivityDelegate: makes the root view the activity's content
 * and has the application's host create its React context. It logs the component and JS module
 * that React Native would run; no JavaScript runs here.
 */
public class ReactActivityDelegate {

    private final Activity activity;
    private final String mainComponentName;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    /** Creates the root view. */
    protected ReactRootView createRootView() {
        return new ReactRootView(activity);
    }

    void loadApp() {
        ReactNativeHost host = ((ReactApplication) activity.getApplication()).getReactNativeHost();
        host.getReactContext();
        activity.setContentView(createRootView());
        // Only logs here; React Native's delegate starts the React application in the root view.
        Log.i("ReactNative", "would run component " + mainComponentName + " from JS module " + host.getJSMainModuleName());
    }
}
