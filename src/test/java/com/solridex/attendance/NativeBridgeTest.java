/*
 * Calls MainActivity's NativeLocationBridge directly, as the page would, after a Robolectric
 * launch. The tests cover the app and device info strings, the generated device id and the
 * enrollment check, and how enrollment and session data are written across the two preference
 * files. They also cover the diagnostics JSON after a real location fix and sync against a local
 * AttendanceServer, the three-step background setup, and the tracking switch that stops or starts
 * the service. Each test begins after draining the service starts of the launch, so later
 * assertions see only their own.
 */
package com.solridex.attendance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;

import com.solridex.attendance.stubs.AttendanceServer;

import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3 to 10: the bridge that MainActivity attaches, called as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences appPrefs = app.getSharedPreferences("pth_attendance_prefs", Context.MODE_PRIVATE);
    private final SharedPreferences devicePrefs = app.getSharedPreferences("pth_attendance_device_prefs", Context.MODE_PRIVATE);
    private MainActivity activity;
    private MainActivity.NativeLocationBridge bridge;

    @Before
    public void start() {
        activity = TestApp.launch().get();
        bridge = TestApp.bridge(activity);
        while (TestApp.nextStartedService() != null) {} // the starts of onCreate and onResume
    }

    @Test
    public void appAndDeviceInfo() {
        // The device name joins manufacturer and model with a space.
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("X100");
        assertEquals("3.6.5", bridge.getAppVersion());
        assertEquals(365, bridge.getAppVersionCode());
        assertEquals("Acme X100", bridge.getDeviceName());
        // The OS string reflects the SDK level Robolectric runs this test at.
        assertEquals("Android 15 (API 35)", bridge.getOsVersion());
    }

    @Test
    public void deviceIdIsMadeOnceAndEnrollmentNeedsFlagAndToken() {
        String id = bridge.getDeviceId();
        // The id is dev_ followed by 16 lowercase hex digits, and the second call returns the same
        // stored id.
        assertTrue(id, id.matches("dev_[0-9a-f]{16}"));
        assertEquals(id, bridge.getDeviceId());
        // The enrolled flag alone is not enough; isDeviceEnrolled turns true only after an
        // enrollment that also stores a token.
        devicePrefs.edit().putBoolean("is_enrolled", true).commit();
        assertFalse(bridge.isDeviceEnrolled());
        bridge.saveDeviceEnrollment("tok-1", "7", "U7", id);
        assertTrue(bridge.isDeviceEnrolled());
        assertEquals("tok-1", bridge.getDeviceToken());
    }

    @Test
    public void enrollmentAndSessionWriteBothPreferenceFilesAndStartService() {
        bridge.saveDeviceEnrollment("tok-1", "7", "U7", "dev_a");
        // Enrollment writes the same token, user id, user code, device id and tracking flag into
        // both preference files.
        for (SharedPreferences prefs : List.of(appPrefs, devicePrefs)) {
            assertEquals("tok-1|7|U7|dev_a|true", prefs.getString("device_token", "") + "|" + prefs.getString("user_id", "") + "|"
                    + prefs.getString("user_code", "") + "|" + prefs.getString("device_id", "") + "|" + prefs.getBoolean("tracking_enabled", false));
        }
        assertTrue(devicePrefs.getBoolean("is_enrolled", false) && devicePrefs.getBoolean("is_authorized", false));
        assertNotNull(TestApp.nextStartedService());

        // A session stores auth_token only in the app file and updates the user fields in the
        // device file, leaving the enrollment's device token tok-1 in place.
        bridge.saveUserSession("auth-9", "8", "U8", "dev_b");
        assertEquals("auth-9", appPrefs.getString("auth_token", ""));
        assertEquals("8|U8|dev_b|tok-1", devicePrefs.getString("user_id", "") + "|" + devicePrefs.getString("user_code", "") + "|"
                + devicePrefs.getString("device_id", "") + "|" + devicePrefs.getString("device_token", ""));
        assertEquals("8", appPrefs.getString("user_id", ""));
        assertNotNull(TestApp.nextStartedService());
    }

    @Test
    public void diagnosticsShowFlagsAndTheServicesFigures() throws Exception {
        AttendanceServer server = new AttendanceServer(0, Path.of("target"), List.of("tok-1"));
        try {
            MainActivity enrolled = TestApp.enroll("http://127.0.0.1:" + server.port(), "tok-1", "42");
            ServiceController<BackgroundLocationService> service = TestApp.startRequestedService();
            // A sticky battery status of 114 of 200 becomes 114*100/200 = 57 percent at the
            // service's next reading.
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 114).putExtra(BatteryManager.EXTRA_SCALE, 200));
            // The fix makes the service read battery and network status, then sync to the server.
            TestApp.feedFix(24.45, 54.38);
            JSONObject diag = new JSONObject(TestApp.bridge(enrolled).getDiagnostics());
            // Diagnostics are read before destroy so that service_running still reports true.
            service.destroy();
            assertTrue(diag.getBoolean("is_enrolled") && diag.getBoolean("service_running") && diag.getBoolean("fine_location_permission"));
            assertEquals(24.45, diag.getDouble("last_latitude"), 0);
            assertTrue(diag.getLong("last_server_sync") > 0);
            // The successful sync left nothing queued.
            assertEquals(0, diag.getInt("pending_offline_points"));
            // The user code is what enroll stored for user 42, the battery figure is the 57 traced
            // above, and the network must read cellular on the emulated connection.
            assertEquals("U-42|57|cellular", diag.getString("user_code") + "|" + diag.getInt("battery_pct") + "|" + diag.getString("network_status"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void setupAsksBatteryExemptionThenBackgroundLocationThenSettings() {
        // The app starts without a battery-optimization exemption, so the first setup step is that
        // request.
        assertFalse(bridge.isBatteryOptIgnored());
        bridge.requestBackgroundSetup();
        TestApp.idle();
        Intent battery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:com.solridex.attendance", battery.getDataString());

        // With the exemption granted, setup is still incomplete and the next step is the
        // background-location permission.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertFalse(bridge.isBackgroundSetupComplete());
        bridge.requestBackgroundSetup();
        TestApp.idle();
        assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // With both permissions granted setup is complete, and a further request opens the app
        // details settings instead.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        assertTrue(bridge.isBackgroundSetupComplete() && bridge.isBackgroundLocationGranted());
        bridge.requestBackgroundSetup();
        TestApp.idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Once the app is exempt, this request only answers with a toast.
        bridge.requestIgnoreBatteryOptimizations();
        TestApp.idle();
        assertEquals("Battery optimization is already disabled for PTH Attendance", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackingSwitchWritesBothFlagsAndStopsOrStartsService() {
        // Switching off writes false to both files and stops the service; a later start request is
        // refused because the flag is off.
        bridge.updateTrackingState(false);
        assertFalse(appPrefs.getBoolean("tracking_enabled", true) || devicePrefs.getBoolean("tracking_enabled", true));
        assertEquals(BackgroundLocationService.class.getName(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        bridge.startLocationService();
        assertNull(TestApp.nextStartedService());

        // Switching on writes true to both files and starts the service again.
        bridge.updateTrackingState(true);
        assertTrue(appPrefs.getBoolean("tracking_enabled", false) && devicePrefs.getBoolean("tracking_enabled", false));
        assertNotNull(TestApp.nextStartedService());
    }
}
