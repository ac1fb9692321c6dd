/*
 * Static helpers shared by DriverService and MainActivity: a foreground check over running
 * processes, and reads and writes on the React Native async storage table. It also holds the
 * permission and setting test that gates location tracking, the call that starts DriverService, a
 * distance function and a window setup that wakes the screen. The storage helpers go straight to
 * the catalystLocalStorage table through ReactDatabaseSupplier, so native code and JavaScript
 * share keys such as uid and status.
 */
package com.dalvetra.w99l_driver;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.react.modules.storage.AsyncLocalStorageUtil;
import com.facebook.react.modules.storage.ReactDatabaseSupplier;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.List;

public class LocationUtils {

    /**
     * True only when a process named like the package is at foreground importance; a null context
     * or a null process list gives false.
     */
    public static boolean isAppInForeground(Context context) {
        if (context != null) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (appProcesses == null) {
                return false;
            }
            final String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Returns the string stored under key, such as uid, by reading the SQLite database from
     * ReactDatabaseSupplier through AsyncLocalStorageUtil.
     */
    public static String getStorageValue(Context context, String key) {
        ReactDatabaseSupplier reactDatabaseSupplier = ReactDatabaseSupplier.getInstance(context);
        SQLiteDatabase sqLiteDatabase = reactDatabaseSupplier.get();

        return AsyncLocalStorageUtil.getItemImpl(sqLiteDatabase, key);
    }


    /**
     * Inserts or replaces the value for key; false means the insert returned -1.
     */
    public static boolean putStorageValue(Context context, String key, String value) {
        ReactDatabaseSupplier reactDatabaseSupplier = ReactDatabaseSupplier.getInstance(context);
        SQLiteDatabase sqLiteDatabase = reactDatabaseSupplier.get();

        return CatalystStorageHelper.insertKeyValue(sqLiteDatabase, key, value);
    }

    /**
     * Stores the location updates state in SharedPreferences.
     *
     * @param requestingLocationUpdates The location updates state.
     */
    static void setRequestingLocationUpdates(Context context, boolean requestingLocationUpdates) {
        // apply commits in the background, so a read right after may still see the old value only
        // from another process.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("requesting_locaction_updates", requestingLocationUpdates)
                .apply();
    }

    /**
     * Needs the activity's window; the flags keep the screen on, turn it on and show the activity
     * over the lock screen.
     */
    public static void keepScreenOn(Activity activity) {
        Window window = activity.getWindow();
        int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        window.addFlags(flags);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static boolean hasPermission(Context context,String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                context.checkSelfPermission(permission) ==
                        PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True only when fine, coarse and, from API 29, background location are all granted and the
     * location setting is not off.
     */
    public static boolean isLocationEnabled(Context context) {

        boolean state = false;

        boolean hasFineLocation = hasPermission(context,Manifest.permission.ACCESS_FINE_LOCATION);
        boolean hasCoarseLocation = hasPermission(context,Manifest.permission.ACCESS_COARSE_LOCATION);
        // Below API 29 there is no separate background permission, so it follows the foreground
        // grants.
        boolean hasBackgroundLocation = hasFineLocation || hasCoarseLocation;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            hasBackgroundLocation = hasPermission(context,Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }

        if(!hasFineLocation || !hasCoarseLocation || !hasBackgroundLocation){
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // If the setting is missing, locationMode stays 0, which equals LOCATION_MODE_OFF, so
            // location reads as off.
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            state = locationMode != Settings.Secure.LOCATION_MODE_OFF;


        } else {
            // Before KitKat, any non-blank list of allowed providers counts as on.
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            state = !StringUtils.isBlank(locationProviders);

        }

        return state;

    }

    /**
     * From API 26 the service is started with startForegroundService, which obliges it to call
     * startForeground soon after; any exception is ignored.
     */
    public static void startDriverService(Context context) {

        Intent startServiceIntent = new Intent(context, DriverService.class);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(startServiceIntent);
            } else {
                context.startService(startServiceIntent);
            }
        } catch (Exception ex){

        }

    }

    /**
     * Writes the key and value columns of catalystLocalStorage that getItemImpl reads;
     * CONFLICT_REPLACE overwrites an existing key.
     */
    private static class CatalystStorageHelper extends AsyncLocalStorageUtil {

        public static boolean insertKeyValue(SQLiteDatabase db, String key, String value) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("key", key);
            contentValues.put("value", value);

            return -1 != db.insertWithOnConflict("catalystLocalStorage", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Haversine distance in metres on a 6371 km sphere, combined with the altitude difference by
     * Pythagoras; the arguments are both latitudes, then both longitudes, then both altitudes.
     * Example: 0.001 degrees of latitude is about 111.2 m, and with a 10 m height difference the
     * result is about 111.6 m.
     */
    public static double calculateDistance(double lat1, double lat2, double long1, double long2, double elevation1, double elevation2) {
        final int RADIUS = 6371; //radius of earth in Km
        double latDistance = Math.toRadians(lat2 - lat1);
        double lonDistance = Math.toRadians(long2 - long1);
        double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double distance = RADIUS * c * 1000; // convert to meters

        double height = elevation1 - elevation2;


        distance = Math.pow(distance, 2) + Math.pow(height, 2);

        return Math.sqrt(distance);
    }


    /**
     * Writes status to drivers/<uid>/on, a key separate from the service's nk and la; a null id
     * writes nothing.
     */
    public static void updateDriverStatus(String driverId, int status){
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        if (driverId != null){
            root.child("drivers")
                    .child(driverId)
                    .child("on")
                    .setValue(status);
        }
    }

}
