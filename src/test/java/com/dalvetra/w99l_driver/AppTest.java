/*
 * Robolectric tests of the app shell. They cover the host's package order, MainActivity's window
 * flags, deep link hand-off and wake lock release, and the offline write when the screen closes
 * without overlay permission. They also cover the configuration broadcast, the start of
 * DriverService from JS, and WakeLockManager's holder counting. Each test resets static state
 * first, so singletons and stored fixes from another test do not carry over.
 */
package com.dalvetra.w99l_driver;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.clevertap.react.CleverTapModule;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private Application app;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // Without this, WakeLockManager, FirebaseDatabase and the stored fixes would keep
        // instances and values from an earlier test.
        TestSupport.resetProcess();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void appStartGivesTheHostItsPackages() {
        ReactNativeHost host = ((ReactApplication) app).getReactNativeHost();
        List<String> names = new ArrayList<>();
        for (ReactPackage reactPackage : host.getPackageList()) {
            names.add(reactPackage.getClass().getSimpleName());
        }
        // Nine Firebase packages must come first, in this exact order, with CustomReactPackage
        // last; PackageList contributes none here, so any extra package breaks the list.
        assertEquals(List.of("RNFirebaseAnalyticsPackage", "RNFirebaseAuthPackage", "RNFirebaseMessagingPackage",
                "RNFirebaseCrashlyticsPackage", "RNFirebaseDatabasePackage", "RNFirebaseLinksPackage",
                "RNFirebaseRemoteConfigPackage", "RNFirebasePerformancePackage", "RNFirebaseNotificationsPackage",
                "CustomReactPackage"), names);
    }

    @Test
    public void screenShowsOverTheLockScreenAndReleasesTheWakeLock() {
        // Taking the screen lock before the activity exists lets the test see that setting up
        // MainActivity lets it go.
        WakeLockManager.getInstance(app).acquire(WakeLockManager.WakeLockType.ScreenLock);
        // A VIEW intent carrying this URI should reach CleverTapModule as the initial URI.
        Uri link = Uri.parse("w99l://ride/7");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, link)).setup().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The delegate must produce the gesture-handler view, not a plain ReactRootView, as the
        // activity's content.
        assertTrue(content.getChildAt(0) instanceof RNGestureHandlerEnabledRootView);
        int flags = activity.getWindow().getAttributes().flags;
        int wanted = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        // Masking with wanted only requires all four flags to be on; other window flags may be set
        // as well.
        assertEquals(wanted, flags & wanted);
        assertEquals(link, CleverTapModule.getInitialUri());
        // The most recent wake lock must be released once the activity has been set up.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Setting up the activity makes the host build its context. Only CustomReactPackage adds a
        // module, because the default createNativeModules gives none, so exactly one module
        // exists.
        List<NativeModule> modules = ((ReactApplication) app).getReactNativeHost().getNativeModules();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof DriverModule);
    }

    @Test
    public void closingWithoutOverlayPermissionTakesTheDriverOffline() {
        // The stored uid picks the drivers/<uid> node that closing the screen writes to.
        LocationUtils.putStorageValue(app, "uid", "closing1");
        // With overlay permission, closing changes neither the database nor the stored status.
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        assertNull(TestSupport.read("drivers/closing1/on"));
        assertNull(LocationUtils.getStorageValue(app, "status"));

        // Without overlay permission, the same close writes 0 to on and stores OFFLINE.
        ShadowSettings.setCanDrawOverlays(false);
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        assertEquals(0, TestSupport.read("drivers/closing1/on"));
        assertEquals("OFFLINE", LocationUtils.getStorageValue(app, "status"));
    }

    @Test
    public void configurationChangeIsBroadcast() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Robolectric passes the new configuration to the activity, which should broadcast it.
        controller.configurationChange(config);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Only the latest broadcast is checked, since setup may have sent others before it.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals("onConfigurationChanged", last.getAction());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE,
                last.<Configuration>getParcelableExtra("newConfig").orientation);
    }

    @Test
    public void jsStartsTheDriverService() {
        // Setup creates the host's modules; without it getNativeModules is empty and get(0)
        // throws.
        Robolectric.buildActivity(MainActivity.class).setup();
        DriverModule module = (DriverModule) ((ReactApplication) app).getReactNativeHost().getNativeModules().get(0);
        module.startDriverService();
        // Robolectric only records the started service intent, so DriverService itself does not
        // run here.
        assertEquals(DriverService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void wakeLockIsHeldUntilTheLastHolderLeaves() {
        WakeLockManager manager = WakeLockManager.getInstance(app);
        // Releasing a lock that nobody holds still reports true.
        assertTrue(manager.release(WakeLockManager.WakeLockType.ScreenLock));
        assertTrue(manager.acquire(WakeLockManager.WakeLockType.ScreenLock));
        // A second acquire of the same type adds no holder: one release below is enough to free
        // the lock.
        assertTrue(manager.acquire(WakeLockManager.WakeLockType.ScreenLock));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        manager.release(WakeLockManager.WakeLockType.ScreenLock);
        assertFalse(lock.isHeld());
    }
}
