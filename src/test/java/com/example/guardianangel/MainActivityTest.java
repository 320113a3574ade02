/*
 * Robolectric tests for an activity that keeps polling while a static flag is set. On each pass it
 * checks whether the watched package's process is running, and otherwise starts that package's
 * splash activity or logs that it is missing. The launch helper sets the flag, builds the app's
 * launcher activity, and clears the flag from a separate thread once the test's condition holds.
 * Each test first arranges shadow state, such as the running processes or activity checking, then
 * inspects started intents and the "sun" log tag.
 */
package com.example.guardianangel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import java.util.Collections;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String WATCHED = "com.chenlong.productions.gardenworld.attendance";
    private final Application app = RuntimeEnvironment.getApplication();

    // Launches the app, which must return while polling; polling ends once done holds (10 s at most).
    private MainActivity launch(BooleanSupplier done) throws Exception {
        // The flag must already be true when setup runs, or onCreate would not start polling.
        ReflectionHelpers.setStaticField(MainActivity.class, "isDeamon", true);
        Thread stop = new Thread(() -> {
            // The loop makes 200 waits of 50 ms, so it gives up after about 10 s; the flag is
            // cleared either way.
            for (int i = 0; i < 200 && !done.getAsBoolean(); i++) LockSupport.parkNanos(50_000_000);
            ReflectionHelpers.setStaticField(MainActivity.class, "isDeamon", false);
        });
        stop.start();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> main = Class.forName(launcher.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(main.asSubclass(Activity.class), launcher).setup().get();
        // Setup must have returned while the watcher is still waiting, so polling cannot block the
        // main thread.
        assertTrue(stop.isAlive());
        stop.join();
        Thread.sleep(1500);
        return (MainActivity) activity;
    }

    private static long logged(String message) {
        // Only exact matches are counted, over every "sun" entry logged so far in the test.
        return ShadowLog.getLogsForTag("sun").stream().filter(item -> item.msg.equals(message)).count();
    }

    @Test
    public void startRelaunchesWatchedApp() throws Exception {
        MainActivity activity = launch(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        System.out.println("Relaunched: " + started);
        // Only the component and action are compared; extras and flags go unchecked.
        assertEquals(WATCHED + "/.ui.SplashActivity", started.getComponent().flattenToShortString());
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        activity.getSupportActionBar().setTitle("title");
        assertEquals("title", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void runningWatchedAppIsLeftAlone() throws Exception {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = WATCHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(info));
        assertTrue(launch(() -> logged("isExist:processExists true") > 0).isExist());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void missingWatchedAppIsLoggedAndPollingGoesOn() throws Exception {
        // With activity checking on, starting an unregistered component fails, which drives the
        // activity into its missing-app branch.
        shadowOf(app).checkActivities(true);
        // Waiting for at least two entries shows that polling continues after the first failure.
        launch(() -> logged("onCreate: 未安装守护app") >= 2);
        assertTrue(logged("onCreate: 未安装守护app") >= 2);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
