/*
 * Runs a sticky foreground service that tracks the driver's position with the fused location
 * provider and mirrors it, with online and availability flags, into Firebase Realtime Database
 * under drivers/<uid>. Each onStartCommand reads the driver id from React Native async storage and
 * calls init. init builds the location request and callback once and posts the foreground
 * notification. If location is permitted and on, it then fetches the last fix, requests updates
 * and starts tracking. Every fix passes through handleNewLocation, which filters by distance,
 * time, accuracy and speed before writing. Tracking also watches requests/<uid>/oq to bring
 * MainActivity forward and keeps presence through .info/connected, all undone in onDestroy.
 */
package com.dalvetra.w99l_driver;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DriverService extends Service {

    private static final String TAG = "DriverService";

    /**
     * Fires on changes under requests/<uid>/oq; built once by createRequestListener, then added
     * and removed by startTracking and stopTracking.
     */
    private ValueEventListener requestListener;

    /**
     * Set by setupConnectionPresence and reset to null by removeConnectionListener, so a second
     * removal does nothing.
     */
    private ValueEventListener connectionListener;

    /**
     * Re-read from the async storage key uid on every init; while null or blank there is no
     * notification, no tracking and no database write.
     */
    private String driverId = null;

    /**
     * isRunning records that a start already had a driver id; isListeningForConnection pairs
     * startTracking with stopTracking so listeners are added and removed once per pair.
     */
    private boolean isRunning = false, isListeningForConnection = false;
    /**
     * 15 s between requested fixes, with FASTEST_INTERVAL at 7500 ms as the quickest rate the
     * service accepts.
     */
    private static final long LOCATION_INTERVAL = TimeUnit.SECONDS.toMillis(15);
    private static final long FASTEST_INTERVAL = LOCATION_INTERVAL / 2;


    /**
     * Id of the latest start, -1 until the first onStartCommand; a later start uses it to ask the
     * service to stop when location is disabled.
     */
    private int startId = -1;

    private final IBinder binder = new LocalBinder();
    /**
     * Handler on the HandlerThread made in onCreate; onDestroy clears its queue and quits its
     * looper, which ends the thread.
     */
    private Handler backgroundHandler;

    /**
     * Static, so the last uploaded fix and the last seen fix outlive one service instance until
     * onDestroy nulls the locations; each time is set together with its location.
     */
    private static Date lastAcceptedTime, lastLocationTime;
    private static Location lastAcceptedLocation = null, lastLocation = null;
    /**
     * All three are created together, once, by prepareLocationRequest and stay null while location
     * is off, which makes the request, remove and fetch methods return early.
     */
    private LocationRequest locationRequest;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;

    public DriverService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind and LocalBinder is never handed out.
        return null;
    }

    @Override
    public void onCreate() {
        try {
            Log.d(TAG, "onCreate");
            Log.d(TAG, "onCreate isRunning : " + isRunning);
            Log.d(TAG, "onCreate mDriverId : " + driverId);
            // Started here so that onDestroy has a looper to quit.
            HandlerThread handlerThread = new HandlerThread(TAG);
            handlerThread.start();
            backgroundHandler = new Handler(handlerThread.getLooper());
        } catch (Exception ex) {
            Log.d(TAG, "onCreate Ex : " + ex.toString());
        }
    }

    private void init() {

        Log.d(TAG, "init");

        Context context = getApplicationContext();

        if (context != null) {
            // Read on every start, so a driver id stored after the first start is picked up by the
            // next onStartCommand.
            driverId = LocationUtils.getStorageValue(context, "uid");
        }

        // The notification is shown only on the first start with a stored driver id, because
        // isRunning is set after init returns, once a driver id is stored.
        if (!isRunning && !StringUtils.isBlank(driverId)) {
            showForegroundNotification(getString(R.string.app_name), " Location service running...");
        }

        // Both build steps return early when already done, so a repeated start does not rebuild
        // the request or the listener.
        prepareLocationRequest();

        createRequestListener();

        // Without the permissions or with location off, no fix is requested and tracking does not
        // start on this pass.
        if (LocationUtils.isLocationEnabled(getApplicationContext())) {
            fetchLastLocation();
            requestLocationUpdates();
            startTracking();
        }
    }

    private void showMainActivity() {
        try {

            // Only when the app is not in the foreground: holds the shared wake lock as
            // ScreenLock, which MainActivity.onCreate releases, and starts MainActivity in a new
            // task, since a service has no task of its own.
            if (!LocationUtils.isAppInForeground(getApplicationContext())) {
                WakeLockManager.getInstance(getApplicationContext()).acquire(WakeLockManager.WakeLockType.ScreenLock);
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } catch (Exception ignored) {
        }
    }

    private void createRequestListener() {
        // Built once, so that removeRequestListener detaches the instance that was added.
        if (requestListener != null)
            return;
        requestListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // limitToFirst(1) lets at most one child arrive, so count ends as 0 or 1; any
                // entry present raises the activity, while an empty or removed oq does nothing.
                int count = 0;
                String message[] = new String[2];
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    message[count] = postSnapshot.getKey();
                    count++;
                }
                if (count > 0) {
                    showMainActivity();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

    }

    private void addRequestListener() {
        try {
            DatabaseReference root = FirebaseDatabase.getInstance().getReference();
            // Only the first child of requests/<uid>/oq is watched, and nothing is registered
            // while the driver id is blank.
            if (!StringUtils.isBlank(driverId)) {
                root.child("requests")
                        .child(driverId)
                        .child("oq")
                        .limitToFirst(1)
                        .addValueEventListener(requestListener);
            }
        } catch (Exception ignored) {
        }
    }

    private void removeRequestListener() {
        try {
            DatabaseReference root = FirebaseDatabase.getInstance().getReference();
            if (!StringUtils.isBlank(driverId)) {
                // Same path as in addRequestListener; the listener is matched by instance, which
                // is why requestListener is built only once.
                DatabaseReference ref =
                        root.child("requests")
                                .child(driverId)
                                .child("oq");
                if (ref != null) {
                    ref.removeEventListener(requestListener);
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {

            if (intent != null)
                Log.d(TAG, "onStartCommand " + intent.toString());
            else
                Log.d(TAG, "onStartCommand intent is null");

            // When permission is missing or location is off, the service is marked not running and
            // asked to stop by the id of the previous start, before startId is replaced.
            if (!LocationUtils.isLocationEnabled(getApplicationContext())) {
                isRunning = false;
                if (this.startId != -1)
                    this.stopSelf(this.startId);
            }

            Log.d(TAG, "onStartCommand mDriverId = " + driverId);
            Log.d(TAG, "onStartCommand isRunning = " + isRunning);

            // Stored for the stop call above on a later start.
            this.startId = startId;
            init();

            // This is set only after init, which keeps the notification in init to the first
            // start with a driver id.
            isRunning = !StringUtils.isBlank(driverId);

        } catch (Exception e) {
            Log.d(TAG, "onStartCommand Ex: " + e.toString());
        }
        // START_STICKY lets the system recreate the service after it is killed and call
        // onStartCommand with a null intent, which is why a null intent is only logged.
        return Service.START_STICKY;

    }

    /**
     * The last fix that passed the upload filter; null before the first accepted fix and after
     * onDestroy.
     */
    public static Location getLastAcceptedLocation() {
        return lastAcceptedLocation;
    }

    /**
     * Tears down in this order: pending background work and its thread, the foreground
     * notification (same id 12345678 as startForeground), location updates, then the listeners and
     * presence value 0 through stopTracking.
     */
    @Override
    public void onDestroy() {
        try {

            Log.d(TAG, "onDestroy");
            if (backgroundHandler != null) {
                backgroundHandler.removeCallbacksAndMessages(null);
                // Quitting the looper ends the HandlerThread started in onCreate.
                backgroundHandler.getLooper().quit();
            }
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(12345678);

            // Detaches the fused location callback before stopTracking removes the database
            // listeners and writes nk 0.
            removeLocationUpdates();
            stopTracking();
            // Cleared so the next service instance treats its first fix as having no predecessor
            // and uploads it whatever the distance and time.
            lastAcceptedLocation = null;
            lastLocation = null;
            isRunning = false;

        } catch (Exception ex) {
            Log.d(TAG, "onDestroy Ex : " + ex.toString());
        }
    }

    /**
     * Requests location updates from the fused location provider.
     */
    public void requestLocationUpdates() {

        // The stored flag is set true before the request and reset to false if a SecurityException
        // is thrown.
        LocationUtils.setRequestingLocationUpdates(this, true);
        try {
            if (fusedLocationClient == null)
                return;
            // Looper.myLooper() is the calling thread's looper; called from init, that is the main
            // thread, so the callback runs there.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
        } catch (SecurityException unlikely) {
            LocationUtils.setRequestingLocationUpdates(DriverService.this, false);
        }
    }

    /**
     * The isListeningForConnection guard makes repeated starts register listeners and write
     * presence 1 only once, on the first start with a driver id.
     */
    private void startTracking() {
        if (!isListeningForConnection && !StringUtils.isBlank(driverId)) {
            isListeningForConnection = true;
            addRequestListener();
            // Presence is armed alongside the request listener; nk is written 1 immediately and
            // again by the connection listener on each reconnect.
            setupConnectionPresence();
            updateDriverStatus(1L, "nk");
        }
    }

    private void stopTracking() {
        try {
            // Acts only when startTracking actually registered, so nk 0 is written once per stop.
            if (isListeningForConnection) {
                isListeningForConnection = false;
                removeRequestListener();
                removeConnectionListener();
                updateDriverStatus(0L, "nk");
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes location updates from the fused location provider and stops the service.
     */
    public void removeLocationUpdates() {
        try {
            if (fusedLocationClient == null)
                return;
            // On success the stored flag becomes false and the service asks to stop itself; a
            // SecurityException leaves the flag true.
            fusedLocationClient.removeLocationUpdates(locationCallback);
            LocationUtils.setRequestingLocationUpdates(this, false);
            stopSelf();
        } catch (SecurityException unlikely) {
            LocationUtils.setRequestingLocationUpdates(this, true);
        }
    }

    private void showForegroundNotification(String title, String content) {

        try {

            Log.d(TAG, "createOrUpdateNotification");

            // Tapping the notification opens MainActivity in a fresh task, clearing any existing
            // one; the empty Bundle adds no extras.
            Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Bundle bundle = new Bundle();
            notificationIntent.putExtras(bundle);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras on each call.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create the NotificationChannel, but only on API 26+ because
                // the NotificationChannel class is new and not in the support library
                NotificationManager mNotificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // The channel is created only when missing, so an existing channel keeps the
                // importance it was created with.
                if (mNotificationManager.getNotificationChannel("com.dalvetra.w99l_driver") == null) {
                    NotificationChannel mChannel = new NotificationChannel("com.dalvetra.w99l_driver", getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                    mNotificationManager.createNotificationChannel(mChannel);
                }
            }

            Notification notification;
            // Must be the same id as the channel created above, or the notification has no channel
            // on API 26 and later.
            String CHANNEL_ID = "com.dalvetra.w99l_driver";// The id of the channel.

            NotificationCompat.Builder builder;


            builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(contentIntent)
                    .setDefaults(0)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(false);

            notification = builder.build();
            // Sound and vibration are cleared and FLAG_ONLY_ALERT_ONCE set, so posting again under
            // the same id does not alert again.
            notification.sound = null;
            notification.vibrate = null;
            notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;


            // Call startForeground
            startForeground(12345678, notification);


        } catch (Exception e) {
            // Any failure here, startForeground included, is only logged and the service keeps
            // running.
            Log.d(TAG, "createOrUpdateNotification Ex : " + e.toString());
        }
    }

    private void fetchLastLocation() {
        try {
            if (fusedLocationClient == null)
                return;
            // The cached fix goes through the same filter as live updates; a failed task or a null
            // result, as when no fix is cached, is skipped.
            fusedLocationClient.getLastLocation()
                    .addOnCompleteListener(new OnCompleteListener<Location>() {
                        @Override
                        public void onComplete(Task<Location> task) {
                            if (task.isSuccessful() && task.getResult() != null) {
                                handleNewLocation(task.getResult());
                            }
                        }
                    });
        } catch (SecurityException unlikely) {
        }
    }

    /**
     * Writes status to drivers/<uid>/<key>, used with nk and la; a null driver id writes nothing
     * and errors are ignored.
     */
    private void updateDriverStatus(long status, String key) {
        try {
            DatabaseReference root = FirebaseDatabase.getInstance().getReference();
            if (driverId != null)
                root.child("drivers")
                        .child(driverId)
                        .child(key)
                        .setValue(status);
        } catch (Exception ignored) {
        }
    }


    private void setupConnectionPresence() {
        final DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        // Special path whose boolean value follows this client's connection to the database.
        DatabaseReference connectedRef = root.child(".info/connected");
        if (driverId != null) {
            final DatabaseReference connectionRef = root.child("drivers")
                    .child(driverId)
                    .child("nk");
            // On every (re)connect: mark online now and offline once the connection drops
            connectionListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    boolean connected = snapshot.getValue(Boolean.class);
                    if (connected) {
                        // onDisconnect is registered before 1 is written, so the server resets nk
                        // to 0 when this client drops, and each reconnect arms it again.
                        connectionRef.onDisconnect().setValue(0);
                        connectionRef.setValue(1);
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                }
            };
            // Each call adds a new listener and overwrites connectionListener; the guard in
            // startTracking limits this to one call per start.
            connectedRef.addValueEventListener(connectionListener);
        }
    }

    private void removeConnectionListener() {
        final DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        DatabaseReference connectedRef = root.child(".info/connected");
        // Skipped when no listener is held, so a second call does nothing.
        if (connectedRef != null && connectionListener != null) {
            connectedRef.removeEventListener(connectionListener);
            connectionListener = null;
        }
    }


    private void handleNewLocation(Location location) {
        Log.d(TAG, "onNewLocation");

        try {

            // The device time when the fix is handled, not the fix's own timestamp, is used for
            // both time gaps.
            Date localTime = Calendar.getInstance().getTime();
            boolean upload = false;

            double accuracy = location.getAccuracy();

            // Defaults for when nothing was uploaded yet: 50 m and 15 s meet the first test
            // exactly, and the zero gap values pass the second speed test.
            double distanceDiff = 50.0;
            double timeDiff = 15;
            double lastTimeDiff = 0;
            double lastDistanceDiff = 0;

            if (lastAcceptedLocation != null) {
                distanceDiff = LocationUtils.calculateDistance(lastAcceptedLocation.getLatitude(), location.getLatitude(),
                        lastAcceptedLocation.getLongitude(), location.getLongitude(),
                        lastAcceptedLocation.getAltitude(), location.getAltitude());
                // Long division truncates to whole seconds, so 15999 ms gives 15.
                timeDiff = (localTime.getTime() - lastAcceptedTime.getTime()) / 1000;

            }

            if (lastLocation != null) {
                lastDistanceDiff = LocationUtils.calculateDistance(lastLocation.getLatitude(), location.getLatitude(),
                        lastLocation.getLongitude(), location.getLongitude(),
                        lastLocation.getAltitude(), location.getAltitude());
                // With no previous fix, lastTimeDiff and lastDistanceDiff stay 0, and 0 >= 0 passes the
                // speed check.
                lastTimeDiff = (localTime.getTime() - lastLocationTime.getTime()) / 1000;
            }

            // Upload only plausible moves: far and late enough since the last upload,
            // accurate, and not faster than 55 m/s since the previous fix
            upload = ((distanceDiff >= 50 && timeDiff >= 15 && ((timeDiff * 55) >= distanceDiff)) || lastAcceptedLocation == null);

            // Example: 60 m in 20 s since the last upload gives 20 * 55 = 1100 >= 60 and passes;
            // then accuracy 150 m passes while 250 m fails.
            upload = upload && (accuracy <= 200);
            // Speed check against the previous fix, accepted or not: 30 m with a 0 s gap gives 0
            // >= 30, false, so two fixes within the same second never both upload.
            upload = upload && (((lastTimeDiff * 55)) >= lastDistanceDiff);

            Log.d(TAG, "Condition = " + upload);

            // The JS side receives every fix while the app is in front, whatever the filter
            // decides.
            if (LocationUtils.isAppInForeground(getApplicationContext()))
                DriverModule.updateLocation(location);

            if (upload) {

                // The accepted state is updated before the write completes, so a failed write
                // still counts as the last upload.
                lastAcceptedLocation = location;
                lastAcceptedTime = localTime;

                DatabaseReference root = FirebaseDatabase.getInstance().getReference();

                if (driverId != null) {

                    DatabaseReference driverRef = root.child("drivers")
                            .child(driverId);

                    Map<String, Object> coordinates = new HashMap<>();
                    coordinates.put("lat", lastAcceptedLocation.getLatitude());
                    coordinates.put("lng", lastAcceptedLocation.getLongitude());

                    // lat and lng go as one map to drivers/<uid>/l; only a successful write
                    // refreshes nk to 1.
                    driverRef.child("l").setValue(coordinates, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            if (databaseError == null) {
                                updateDriverStatus(1L, "nk");
                            }
                        }
                    });
                }

            }

            // Recorded for every fix that gets this far, accepted or not, as the base for the next
            // speed check.
            lastLocationTime = localTime;
            lastLocation = location;

        } catch (Exception ex) {
            Log.d(TAG, "onNewLocation Ex " + ex.toString());
        }

    }

    @SuppressLint("RestrictedApi")
    private void prepareLocationRequest() {
        Log.d(TAG, "prepareLocationRequest");
        try {

            // Built once; while location is off it returns before building, and a later init tries
            // again.
            if (locationRequest != null)
                return;

            if (!LocationUtils.isLocationEnabled(getApplicationContext()))
                return;

            locationRequest = new LocationRequest();
            locationRequest.setInterval(LOCATION_INTERVAL);
            locationRequest.setFastestInterval(FASTEST_INTERVAL);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Fixes closer than 50 m to the last delivered one are withheld by the provider, in
            // line with the 50 m upload threshold.
            locationRequest.setSmallestDisplacement(50.0f);

            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            locationCallback = new LocationCallback() {

                // Starts false, so a first report of available writes la 1 while a first report of
                // unavailable writes nothing.
                private boolean previousAvailability = false;

                @Override
                public void onLocationResult(LocationResult locationResult) {
                    Log.d(TAG, "onLocationResult R = " + locationResult.getLastLocation().toString());
                    super.onLocationResult(locationResult);
                    // Only the newest fix of a batch is handled.
                    handleNewLocation(locationResult.getLastLocation());
                }

                @Override
                public void onLocationAvailability(LocationAvailability locationAvailability) {
                    boolean newAvailability = locationAvailability.isLocationAvailable();

                    Log.d(TAG, "Availability P = " + previousAvailability + " N = " + newAvailability + " R = " + (previousAvailability != newAvailability));

                    // Only changes are forwarded, to the database key la and to DriverModule.
                    if (previousAvailability != newAvailability) {
                        updateDriverStatus(newAvailability ? 1L : 0L, "la");
                        DriverModule.onLocationAvailability(newAvailability);
                        previousAvailability = newAvailability;
                    }
                }
            };

        } catch (Exception ex) {
            Log.d(TAG, "prepareLocationRequest Ex " + ex.toString());
        }
    }

    /**
     * Carries no methods; the binder field holds one instance, but onBind returns null.
     */
    public class LocalBinder extends Binder {
    }
}
