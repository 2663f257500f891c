/*
 * Drives the app's boot and alarm receivers with real broadcasts under Robolectric and checks
 * which service start each broadcast requests. The broadcast helper sends an intent and runs the
 * main looper so the receiver executes. It then pops one requested service start, so each test
 * sees either the started intent or null. The alarm test also enrolls against a local
 * AttendanceServer and reads the sync answer from BackgroundLocationService.lastServerResponse,
 * clearing that field before each wait.
 */
package com.solridex.attendance;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;

import com.solridex.attendance.stubs.AttendanceServer;

import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

/** Jobs 12 and 13: the boot and alarm broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    /**
     * These preference file names must match the app's own, or the receivers would read different,
     * empty stores.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences appPrefs = app.getSharedPreferences("pth_attendance_prefs", Context.MODE_PRIVATE);
    private final SharedPreferences devicePrefs = app.getSharedPreferences("pth_attendance_device_prefs", Context.MODE_PRIVATE);

    private Intent broadcast(Intent intent) {
        app.sendBroadcast(intent);
        TestApp.idle();
        // Only one queued start is taken here; any further starts stay queued for the next call.
        return TestApp.nextStartedService();
    }

    private Intent boot() {
        return broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void bootActionsResumeServiceWhenATokenIsStored() {
        devicePrefs.edit().putString("device_token", "tok-1").commit();
        // With only a token stored, each of the three boot actions must start
        // BackgroundLocationService; the action is the assertion message, so a failure names it.
        for (String action : List.of(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED, "android.intent.action.QUICKBOOT_POWERON")) {
            assertEquals(action, BackgroundLocationService.class.getName(), broadcast(new Intent(action)).getComponent().getClassName());
        }
        // A null intent and an explicit intent with an unknown action must both start nothing; the
        // explicit intent bypasses the manifest filter, so the receiver's own check is what
        // rejects it.
        new BootReceiver().onReceive(app, null);
        assertNull(TestApp.nextStartedService());
        assertNull(broadcast(new Intent("other").setClass(app, BootReceiver.class)));
    }

    @Test
    public void bootNeedsTokenOrUserAndAllTrackingFlags() {
        assertNull(boot());
        appPrefs.edit().putString("user_id", "5").commit();
        devicePrefs.edit().putString("user_id", "9").commit();
        // With no token, a stored user_id is enough, and the log shows that the device file's user
        // 9 is chosen over the app file's 5.
        assertNotNull(boot());
        assertTrue(ShadowLog.getLogsForTag("PTH_BootReceiver").stream().anyMatch(log -> log.msg.endsWith("for user: 9 (Enrolled Device)")));
        // Each editor carries one disabling flag. After asserting that this flag alone blocks the
        // start, both files are reset, so the next round tests only its own flag; since the
        // earlier start succeeded without these keys, an absent flag counts as on.
        for (SharedPreferences.Editor off : List.of(appPrefs.edit().putBoolean("tracking_enabled", false),
                devicePrefs.edit().putBoolean("tracking_enabled", false), devicePrefs.edit().putBoolean("is_authorized", false))) {
            off.commit();
            assertNull(boot());
            appPrefs.edit().remove("tracking_enabled").commit();
            devicePrefs.edit().remove("tracking_enabled").remove("is_authorized").commit();
        }
    }

    @Test
    public void alarmStartsServiceWithPingThenPingsTheRunningService() throws Exception {
        AttendanceServer server = new AttendanceServer(0, Path.of("target"), List.of("tok-1"));
        try {
            TestApp.enroll("http://127.0.0.1:" + server.port(), "tok-1", "42");
            // Drain the starts queued by enrollment, so the next start seen comes from the alarm.
            while (TestApp.nextStartedService() != null) {}
            // The last known GPS location gives the service a fix to send when it is pinged.
            TestApp.locationManager().setLastKnownLocation(LocationManager.GPS_PROVIDER, TestApp.fix(24.45, 54.38));
            BackgroundLocationService.lastServerResponse = "";

            Intent ping = broadcast(new Intent(app, LocationAlarmReceiver.class));
            // The first alarm, with no service running, holds a wake lock and asks to start the
            // service with the ping action.
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
            assertEquals(BackgroundLocationService.ACTION_LOCATION_PING, ping.getAction());
            ServiceController<BackgroundLocationService> service = Robolectric.buildService(BackgroundLocationService.class, ping).create().startCommand(0, 1);
            assertEquals("{\"accepted\":1,\"total\":1}", TestApp.awaitServerResponse());

            // A second alarm while the service runs requests no new start, yet the server's total
            // rises to 2, so the ping reached the live service.
            BackgroundLocationService.lastServerResponse = "";
            assertNull(broadcast(new Intent(app, LocationAlarmReceiver.class)));
            assertEquals("{\"accepted\":1,\"total\":2}", TestApp.awaitServerResponse());
            service.destroy();
        } finally {
            server.stop();
        }
    }
}
