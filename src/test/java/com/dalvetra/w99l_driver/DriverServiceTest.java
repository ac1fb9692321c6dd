/*
 * Robolectric tests of DriverService, driven through TestSupport and a shared LocationManager
 * shadow. They check that a start with a stored uid goes foreground, registers for GPS and marks
 * the driver, and that missing permission, a disabled location mode or a blank uid leave nothing
 * behind. Fixes reach the database only through the upload rule, which is exercised by giving
 * repeated starts a new last known fix. Provider switches, ride requests, reconnects and destroy
 * are each checked against the database, started activities, wake locks and the JS log.
 */
package com.dalvetra.w99l_driver;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DriverServiceTest {

    private Application app;
    /**
     * Shadow of the application's LocationManager, through which tests feed fixes, toggle
     * providers and count requests.
     */
    private ShadowLocationManager locationManager;

    @Before
    public void setUp() throws ReflectiveOperationException {
        TestSupport.resetProcess();
        app = RuntimeEnvironment.getApplication();
        // All three location permissions plus the mode turned on are needed, or the service
        // registers and writes nothing.
        shadowOf(app).grantPermissions(TestSupport.LOCATION_PERMISSIONS);
        locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locationManager.setLocationEnabled(true);
    }

    /**
     * Longitude is held at 20 so only latitude moves. At 10° latitude, 0.001° is about 111 m, per
     * the distance test.
     */
    private static Location fix(double latitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(20);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** A fix from the GPS provider, delivered on the main looper. */
    private void deliver(Location location) {
        locationManager.simulateLocation(location);
        // simulateLocation posts to the listener on the main looper; idling runs it before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An accurate last known fix, which each start hands to the upload rule; gives the last upload. */
    private Location offer(ServiceController<DriverService> service, double latitude) {
        // Accuracy 5 m keeps the fix well inside the 200 m limit.
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(latitude, 5));
        service.startCommand(0, 2);
        // Returns the last accepted fix itself, so when a fix is refused the earlier object comes
        // back and assertSame detects the refusal.
        return DriverService.getLastAcceptedLocation();
    }

    private void setAppInForeground(boolean foreground) {
        // The shadow ActivityManager then lists only this process. Foreground or cached importance
        // decides whether a ride request may open the screen.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    @Test
    public void startGoesForegroundAndMarksTheDriverPresent() {
        ServiceController<DriverService> controller = TestSupport.startService("start1");
        DriverService service = controller.get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Notification id, channel, title and text are fixed; the text keeps its leading space.
        assertEquals(12345678, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("com.dalvetra.w99l_driver", notification.getChannelId());
        assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals(" Location service running...", notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        // A present driver with location available starts with both nk and la at 1.
        assertEquals(1L, TestSupport.read("drivers/start1/nk"));
        assertEquals(1L, TestSupport.read("drivers/start1/la"));
        // A repeat start returns START_STICKY and keeps the same foreground notification.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
        assertSame(notification, shadowOf(service).getLastForegroundNotification());
        // Still one GPS request after the second start, so a repeated start does not register
        // twice.
        assertEquals(1, locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).size());

        setAppInForeground(false);
        TestSupport.write("requests/start1/oq/r1", "ride");
        // A ride request written while the app is in the background opens MainActivity once; the
        // next poll is null, so it is not opened twice.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void startWithoutPermissionOrLocationWritesNothing() {
        // Denying background location alone is enough for the service to register nothing and
        // write nothing.
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        TestSupport.startService("refused1");
        assertEquals(0, locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).size());
        assertNull(TestSupport.read("drivers/refused1"));

        shadowOf(app).grantPermissions(TestSupport.LOCATION_PERMISSIONS);
        // Permissions are granted again, but with the location mode off the start is still
        // refused.
        locationManager.setLocationEnabled(false);
        TestSupport.startService("refused2");
        assertEquals(0, locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).size());
        assertNull(TestSupport.read("drivers/refused2"));
    }

    @Test
    public void startWithoutDriverWaitsForTheLogin() {
        // A null, empty or whitespace uid all count as no driver, so the service does not go
        // foreground.
        for (String blank : new String[]{null, "", "  "}) {
            assertNull(shadowOf(TestSupport.startService(blank).get()).getLastForegroundNotification());
        }
        // After the uid is stored, a later start command on the same service instance picks it up
        // and runs the full start.
        ServiceController<DriverService> service = TestSupport.startService(null);
        LocationUtils.putStorageValue(app, "uid", "late1");
        service.startCommand(0, 2);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertEquals(1L, TestSupport.read("drivers/late1/nk"));
        setAppInForeground(false);
        TestSupport.write("requests/late1/oq/r1", "ride");
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void fixesAreUploadedByTheRule() throws InterruptedException {
        // The activity makes the host create DriverModule, so each upload also shows up as a
        // logged JS event.
        Robolectric.buildActivity(MainActivity.class).setup();
        ServiceController<DriverService> service = TestSupport.startService("upload1");
        // nk is set to 0 first, so the test can see the upload write it back to 1.
        TestSupport.write("drivers/upload1/nk", 0);
        // Accuracy 250 m is over the 200 m limit, so nothing is written.
        deliver(fix(10, 250));
        assertNull("less accurate than 200 m", TestSupport.read("drivers/upload1/l"));

        // The first accepted fix writes l as a lat/lng map and sets nk to 1; its JS event is the
        // second ReactNativeJS log line.
        Location first = offer(service, 10);
        assertEquals(Map.of("lat", 10.0, "lng", 20.0), TestSupport.read("drivers/upload1/l"));
        assertEquals(1L, TestSupport.read("drivers/upload1/nk"));
        assertEquals(10, first.getLatitude(), 0);
        assertTrue(ShadowLog.getLogsForTag("ReactNativeJS").get(1).msg.startsWith("updateLocation {"));

        // 10.002 is about 222 m from the upload but comes at once, so the 15 s gap refuses it; it
        // and the next one only become the previous fix.
        offer(service, 10.002);
        assertSame("within 15 s", first, offer(service, 10.002));
        // A real 15 s wait, since fix() stamps each fix with the wall-clock time.
        Thread.sleep(15_000);
        // 10.0002 is about 22 m from the upload, under the 50 m minimum.
        assertSame("within 50 m", first, offer(service, 10.0002));
        // 10.01 is about 1.1 km from the upload after roughly 15 s, about 74 m/s, so both offers
        // are refused.
        offer(service, 10.01);
        assertSame("faster than 55 m/s since the upload", first, offer(service, 10.01));
        // About 15 m/s from the upload, but some 890 m from the 10.01 fix offered just before, so
        // it is refused.
        assertSame("faster than 55 m/s since the previous fix", first, offer(service, 10.002));
        // 0 m from the previous fix and about 222 m in just over 15 s from the upload, so every
        // check passes and l is rewritten.
        Location second = offer(service, 10.002);
        assertEquals(10.002, second.getLatitude(), 0);
        assertEquals(Map.of("lat", 10.002, "lng", 20.0), TestSupport.read("drivers/upload1/l"));
    }

    @Test
    public void providerOffAndOnIsWrittenAndSentToJs() {
        // The activity is needed so that DriverModule exists and availability events reach the JS
        // log.
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.startService("avail1");
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Provider changes reach the service on the main looper, so idling is needed before la can
        // be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0L, TestSupport.read("drivers/avail1/la"));
        assertTrue(ShadowLog.getLogsForTag("ReactNativeJS").stream().anyMatch(l -> l.msg.equals("onLocationAvailability false")));
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1L, TestSupport.read("drivers/avail1/la"));
    }

    @Test
    public void rideRequestOpensTheScreenOnlyFromTheBackground() {
        setAppInForeground(false);
        TestSupport.startService("request1");
        // A start whose request queue is empty opens nothing, even in the background.
        assertNull("empty queue", shadowOf(app).getNextStartedActivity());

        setAppInForeground(true);
        TestSupport.write("requests/request1/oq/r1", "ride");
        assertNull("app in the foreground", shadowOf(app).getNextStartedActivity());

        setAppInForeground(false);
        TestSupport.write("requests/request1/oq/r2", "ride");
        Intent intent = shadowOf(app).getNextStartedActivity();
        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a non-activity
        // context such as a service.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // The service takes a wake lock to wake the screen for the request, and MainActivity's
        // create releases it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Robolectric.buildActivity(MainActivity.class, intent).create();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void reconnectKeepsAnOfflineWriteAndMarksPresence() {
        TestSupport.startService("presence1");
        TestSupport.write("drivers/presence1/nk", 0);
        // The log is cleared so that the first FirebaseDatabase line comes from the reconnect.
        ShadowLog.clear();
        // Writing true to .info/connected fires the service's connection listener.
        TestSupport.write(".info/connected", true);
        // On reconnect, nk goes back to 1, and a write of 0 is registered to happen on disconnect.
        assertEquals(1, TestSupport.read("drivers/presence1/nk"));
        assertEquals("kept for disconnect: drivers/presence1/nk = 0",
                ShadowLog.getLogsForTag("FirebaseDatabase").get(0).msg);
    }

    @Test
    public void stopTearsEverythingDown() {
        setAppInForeground(false);
        ServiceController<DriverService> service = TestSupport.startService("stop1");
        // A fix and a second start come first, so that destroy has a listener, a notification, a
        // queue watch and an accepted fix to undo.
        deliver(fix(10, 5));
        service.startCommand(0, 2);
        service.destroy();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(12345678));
        assertEquals(0, locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).size());
        TestSupport.write("requests/stop1/oq/r1", "ride");
        assertNull(shadowOf(app).getNextStartedActivity());
        // Destroy writes 0 to nk and clears the static last accepted fix.
        assertEquals(0L, TestSupport.read("drivers/stop1/nk"));
        assertNull(DriverService.getLastAcceptedLocation());
    }
}
