/*
 * Helpers that keep each test independent and close to how the app runs. resetProcess nulls static
 * fields by reflection. startService stores the uid through LocationUtils and builds the service
 * from the intent that LocationUtils.startDriverService actually sent. read and write go through
 * the default FirebaseDatabase reference; read returns null unless the listener's first callback
 * runs inside addValueEventListener.
 */
package com.dalvetra.w99l_driver;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.facebook.react.modules.storage.ReactDatabaseSupplier;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: a fresh process state, the driver's login and service start, reads of the database. */
final class TestSupport {

    /**
     * Tests deny one of these at a time to get a refusal from isLocationEnabled.
     */
    static final String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};

    /** Robolectric keeps static fields between tests: the singletons start again in each test. */
    static void resetProcess() throws ReflectiveOperationException {
        // Names must match the private static fields exactly, or getDeclaredField throws
        // NoSuchFieldException and setUp fails.
        clear(WakeLockManager.class, "instance");
        clear(ReactDatabaseSupplier.class, "instance");
        clear(FirebaseDatabase.class, "instance");
        clear(DriverService.class, "lastAcceptedLocation");
        clear(DriverService.class, "lastLocation");
    }

    private static void clear(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null receiver is enough because every field cleared here is static.
        field.set(null, null);
    }

    /** Logs the driver in as the app does, unless uid is null, then starts DriverService as Android would. */
    static ServiceController<DriverService> startService(String uid) {
        Application app = RuntimeEnvironment.getApplication();
        // With null nothing is stored, so a uid already in storage is kept.
        if (uid != null) {
            LocationUtils.putStorageValue(app, "uid", uid);
        }
        LocationUtils.startDriverService(app);
        // The service is built from the intent the app sent, so changes to how that intent is made
        // reach the tests.
        Intent intent = shadowOf(app).getNextStartedService();
        // create and then the first onStartCommand with flags 0 and startId 1, as for a fresh
        // start; tests pass 2 for later starts.
        return Robolectric.buildService(DriverService.class, intent).create().startCommand(0, 1);
    }

    static Object read(String path) {
        AtomicReference<Object> value = new AtomicReference<>();
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child(path);
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // getValue(Object.class) gives a Map for a node with children and null where
                // nothing is stored.
                value.set(snapshot.getValue(Object.class));
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };
        ref.addValueEventListener(listener);
        // Removed at once, so a read leaves no listener that later writes would fire.
        ref.removeEventListener(listener);
        return value.get();
    }

    static void write(String path, Object value) {
        FirebaseDatabase.getInstance().getReference().child(path).setValue(value);
    }
}
