/*
 * Hosts the React Native UI under the registered component w99l_driver and handles a few native
 * tasks around it. On create it passes the launch URI to CleverTap, sets the window to wake and
 * show over the lock screen, and releases the wake lock that DriverService took before launching
 * it. On destroy, when overlay permission is missing, it marks the driver off in the database and
 * stores OFFLINE. Configuration changes are rebroadcast as an intent.
 */
package com.dalvetra.w99l_driver;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.clevertap.react.CleverTapModule;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

public class MainActivity extends ReactActivity {

    boolean initialized = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CleverTapModule.setInitialUri(getIntent().getData());
        LocationUtils.keepScreenOn(this);

        // Pairs with the acquire in DriverService.showMainActivity, once this activity keeps the
        // screen on by itself.
        WakeLockManager.getInstance(this).release(WakeLockManager.WakeLockType.ScreenLock);

    }


    @Override
    protected void onDestroy() {


        // Below API 23 nothing is written here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean canDrawOverlays = Settings.canDrawOverlays(getApplicationContext());
            if(!canDrawOverlays){
                // Sets drivers/<uid>/on to 0 and the stored status to OFFLINE before
                // super.onDestroy tears down React.
                LocationUtils.updateDriverStatus(LocationUtils.getStorageValue(getApplicationContext(),"uid"),0);
                LocationUtils.putStorageValue(getApplicationContext(),"status", "OFFLINE");


            }

        }

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Sends the new Configuration under the action onConfigurationChanged to any receiver
        // registered for it.
        final Intent intent = new Intent("onConfigurationChanged");
        intent.putExtra("newConfig", newConfig);
        this.sendBroadcast(intent);
    }

    /**
     * Returns the name of the main component registered from JavaScript.
     */
    @Override
    protected String getMainComponentName() {
        return "w99l_driver";
    }

    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, getMainComponentName()) {
            @Override
            protected ReactRootView createRootView() {
                // Root view that React Native gesture handling needs to receive touches.
                return new RNGestureHandlerEnabledRootView(MainActivity.this);
            }


        };
    }
}
