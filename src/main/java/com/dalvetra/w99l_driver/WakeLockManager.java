/*
 * Shares one reference-counted partial wake lock among callers keyed by WakeLockType, holding it
 * while any type is registered. acquire takes the lock when the holder set is empty and adds the
 * type. release removes the type and lets the lock go once the set is empty. Both methods are
 * synchronized on the lazily created singleton.
 */
package com.dalvetra.w99l_driver;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashSet;
import java.util.Set;

public class WakeLockManager {

    public enum WakeLockType {
        ScreenLock(1);

        int value;

        WakeLockType(int value) {
            this.value = value;
        }
    }

    private static WakeLockManager instance;
    private PowerManager.WakeLock wakeLock;
    private Set<WakeLockType> activeHolders = new HashSet<>();

    /**
     * Double-checked lazy creation; the first caller's context supplies the PowerManager.
     */
    public static WakeLockManager getInstance(Context context) {
        if (instance == null) {
            synchronized (WakeLockManager.class) {
                if (instance == null) {
                    instance = new WakeLockManager(context);
                }
            }
        }
        return instance;
    }

    private WakeLockManager(Context context) {
        PowerManager pm = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WakeLockManager.class.getName());
        // Reference counting is on, but acquire and release check isHeld first, so the count stays
        // at one.
        wakeLock.setReferenceCounted(true);
    }

    public synchronized boolean acquire(WakeLockType type) {

        if (activeHolders.size() == 0) {
            if (wakeLock == null) {
                return false;
            }
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }

        boolean modified = activeHolders.add(type);
        boolean isLockHeld = wakeLock.isHeld();

        // Both branches reduce to isLockHeld, so acquiring ScreenLock twice returns true both
        // times while the lock is held.
        if (modified && isLockHeld) {
            return true;
        } else {
            return isLockHeld && !modified;
        }

    }

    public synchronized boolean release(WakeLockType type) {

        // Removing an absent type does nothing; true is returned unless the lock object is null
        // with no holders left.
        activeHolders.remove(type);

        if (activeHolders.size() == 0) {
            if (wakeLock == null) {
                return false;
            }
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        return true;

    }
}
