/*
 * Sets up the React Native host and process-wide libraries when the app process starts. The host
 * lists the autolinked packages plus the Firebase modules and CustomReactPackage, loads the JS
 * entry module index, and turns developer support off. onCreate disables the CleverTap UI editor
 * connection and registers CleverTap's activity lifecycle callback before super.onCreate. It then
 * initialises SoLoader so native libraries can load.
 */
package com.dalvetra.w99l_driver;

import android.app.Application;
import android.content.Context;

import com.clevertap.android.sdk.ActivityLifecycleCallback;
import com.clevertap.android.sdk.CleverTapAPI;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;

import io.invertase.firebase.analytics.RNFirebaseAnalyticsPackage;
import io.invertase.firebase.auth.RNFirebaseAuthPackage;
import io.invertase.firebase.config.RNFirebaseRemoteConfigPackage;
import io.invertase.firebase.database.RNFirebaseDatabasePackage;
import io.invertase.firebase.fabric.crashlytics.RNFirebaseCrashlyticsPackage;
import io.invertase.firebase.links.RNFirebaseLinksPackage;
import io.invertase.firebase.messaging.RNFirebaseMessagingPackage;
import io.invertase.firebase.notifications.RNFirebaseNotificationsPackage;
import io.invertase.firebase.perf.RNFirebasePerformancePackage;

import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // With developer support off, the bundled JS is loaded instead of a development
            // server.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            @SuppressWarnings("UnnecessaryLocalVariable")
            List<ReactPackage> packages = new PackageList(this).getPackages();
            packages.add(new RNFirebaseAnalyticsPackage());
            packages.add(new RNFirebaseAuthPackage());
            packages.add(new RNFirebaseMessagingPackage());
            packages.add(new RNFirebaseCrashlyticsPackage());
            packages.add(new RNFirebaseDatabasePackage());
            packages.add(new RNFirebaseLinksPackage());
            packages.add(new RNFirebaseRemoteConfigPackage());
            packages.add(new RNFirebasePerformancePackage());
            packages.add(new RNFirebaseNotificationsPackage());
            packages.add(new CustomReactPackage());
            return packages;
        }

        @Override
        protected String getJSMainModuleName() {
            // Name of the entry module in the JS bundle.
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    @Override
    public void onCreate() {
        CleverTapAPI.setUIEditorConnectionEnabled(false);
        ActivityLifecycleCallback.register(this);
        super.onCreate();
        SoLoader.init(this, /* native exopackage */ false);

        prepareStartup(this);
    }

    private static void prepareStartup(Context context) {
    }


}
