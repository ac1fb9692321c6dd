/*
 * Checks calculateDistance against worked values for latitude, longitude and height steps. Also
 * checks that isLocationEnabled is false whenever any one permission is missing or the mode is
 * off.
 */
package com.dalvetra.w99l_driver;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationUtilsTest {

    @Test
    public void distanceCombinesTheArcWithTheHeight() {
        // Arguments run lat1, lat2, lon1, lon2, height1, height2; 0.001° of latitude at 10° is
        // about 111.19 m.
        assertEquals(111.19, LocationUtils.calculateDistance(10, 10.001, 20, 20, 0, 0), 0.01);
        // A 20 m height step on top of the arc gives sqrt(111.19² + 20²) ≈ 112.98 m.
        assertEquals(112.98, LocationUtils.calculateDistance(10, 10.001, 20, 20, 20, 0), 0.01);
        // 0.001° of longitude at latitude 10° is shorter: 111.19 × cos 10° ≈ 109.50 m.
        assertEquals(109.50, LocationUtils.calculateDistance(10, 10, 20, 20.001, 0, 0), 0.01);
    }

    @Test
    public void locationNeedsEveryPermissionAndTheModeOn() {
        Application app = RuntimeEnvironment.getApplication();
        for (String missing : TestSupport.LOCATION_PERMISSIONS) {
            // Granting all and then denying one means each round lacks exactly that permission.
            shadowOf(app).grantPermissions(TestSupport.LOCATION_PERMISSIONS);
            shadowOf(app).denyPermissions(missing);
            assertFalse(missing, LocationUtils.isLocationEnabled(app));
        }
        shadowOf(app).grantPermissions(TestSupport.LOCATION_PERMISSIONS);
        assertTrue(LocationUtils.isLocationEnabled(app));
        // All permissions are granted but the mode is off, which still gives false.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        assertFalse(LocationUtils.isLocationEnabled(app));
    }
}
