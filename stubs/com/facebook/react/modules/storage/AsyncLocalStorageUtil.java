package com.facebook.react.modules.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Stand-in for AsyncStorage's helper that reads one stored value.
 */
public class AsyncLocalStorageUtil {

    /** The value stored under the key, or null. */
    public static String getItemImpl(SQLiteDatabase db, String key) {
        try (Cursor cursor = db.query("catalystLocalStorage", new String[]{"value"}, "key=?",
                new String[]{key}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
