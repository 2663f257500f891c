/*
 * Checks MainActivity's start under Robolectric: it asks for the foreground permissions with
 * request code 8801, starts BackgroundLocationService, and attaches a bridge that is replaced
 * after a pause and resume. It also checks that no service starts when tracking is off or the
 * device unauthorized. Granting the first permission set must lead to a background-location
 * request with code 8802, and each result starts the service again.
 */
package com.solridex.attendance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 1 and 2: start and permission results. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startAsksPermissionsStartsServiceAndAttachesBridge() {
        ActivityController<MainActivity> controller = TestApp.launch();
        MainActivity activity = controller.get();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(8801, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(request.requestedPermissions));

        Intent service = TestApp.nextStartedService();
        assertEquals(BackgroundLocationService.class.getName(), service.getComponent().getClassName());

        MainActivity.NativeLocationBridge bridge = TestApp.bridge(activity);
        assertEquals("3.6.5", bridge.getAppVersion());
        // A pause and resume attach a new bridge object, so code holding the old one must fetch it
        // again.
        controller.pause().resume();
        TestApp.idle();
        assertNotSame(bridge, TestApp.bridge(activity));
    }

    @Test
    public void trackingOffOrUnauthorizedStartsNoService() {
        Context app = RuntimeEnvironment.getApplication();
        // Only the app preferences flag is off here; the device file still defaults to on.
        app.getSharedPreferences("pth_attendance_prefs", Context.MODE_PRIVATE).edit().putBoolean("tracking_enabled", false).commit();
        TestApp.launch();
        assertNull(TestApp.nextStartedService());

        // Clearing the app preferences leaves is_authorized as the only reason for the second
        // refusal.
        app.getSharedPreferences("pth_attendance_prefs", Context.MODE_PRIVATE).edit().clear().commit();
        app.getSharedPreferences("pth_attendance_device_prefs", Context.MODE_PRIVATE).edit().putBoolean("is_authorized", false).commit();
        TestApp.launch();
        assertNull(TestApp.nextStartedService());
    }

    @Test
    public void permissionResultsAskBackgroundLocationThenStartService() {
        MainActivity activity = TestApp.launch().get();
        while (TestApp.nextStartedService() != null) {} // the starts of onCreate and onResume
        String[] foreground = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(activity.getApplication()).grantPermissions(foreground);
        // A new int array is all zeros and PERMISSION_GRANTED is 0, so every permission reads as
        // granted.
        int[] granted = new int[foreground.length];

        activity.onRequestPermissionsResult(8801, foreground, granted);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(8802, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, request.requestedPermissions);
        // The first result already starts the service, before background location has been
        // answered.
        assertNotNull(TestApp.nextStartedService());

        activity.onRequestPermissionsResult(8802, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(TestApp.nextStartedService());
    }
}
