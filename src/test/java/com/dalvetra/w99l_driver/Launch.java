/*
 * Asserts nothing and does not reset the process. It sends the Robolectric log to standard output,
 * sets up MainActivity, starts DriverService for the chosen uid, then prints the root view, the
 * foreground notification text and the driver's database node.
 */
package com.dalvetra.w99l_driver;

import android.app.Application;
import android.app.Notification;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as Android would, for the driver id given as -Duid, and prints
 * what shows. Run with: mvn -q test -Dtest=Launch -Duid=driver7
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        // Without -Duid the driver id is driver7.
        String uid = System.getProperty("uid", "driver7");
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted first, since without all three the service writes nothing to
        // print.
        shadowOf(app).grantPermissions(TestSupport.LOCATION_PERMISSIONS);

        // Setting up the activity first makes the host create DriverModule, so the service's JS
        // events also show in the log.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        System.out.println("MainActivity shows: " + content.getChildAt(0));

        DriverService service = TestSupport.startService(uid).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("Foreground notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " |" + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        System.out.println("drivers/" + uid + ": " + TestSupport.read("drivers/" + uid));
    }
}
