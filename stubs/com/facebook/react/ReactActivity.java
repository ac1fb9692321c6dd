package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for React Native's ReactActivity: an Activity whose delegate shows the root view.
 */
public abstract class ReactActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made and loaded on each create; React Native makes the delegate once, in the
        // constructor.
        createReactActivityDelegate().loadApp();
    }

    /** The name of the main component registered from JavaScript. */
    protected abstract String getMainComponentName();

    /** The delegate that shows the root view. */
    protected abstract ReactActivityDelegate createReactActivityDelegate();
}
