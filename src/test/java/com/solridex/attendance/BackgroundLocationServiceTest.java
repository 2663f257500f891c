/*
 * Starts BackgroundLocationService under Robolectric against a local AttendanceServer that accepts
 * the token tok-1, and checks four outcomes. A fix reaches the server while an alarm is armed, and
 * a failed sync is queued and later sent with the next fix. A 403 revokes authorization and stops
 * the service, and a start with nothing enrolled stops at once without an alarm.
 */
package com.solridex.attendance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.solridex.attendance.stubs.AttendanceServer;

import java.nio.file.Path;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Job 14: the tracking service against the stand-in attendance server. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundLocationServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private AttendanceServer server;
    private ServiceController<BackgroundLocationService> service;

    @Before
    public void startServer() throws Exception {
        server = new AttendanceServer(0, Path.of("target"), List.of("tok-1"));
    }

    @After
    public void stop() {
        // Destroying the service resets its static running flag and instance, which later tests
        // read.
        if (service != null) service.destroy();
        server.stop();
    }

    private String serverUrl() {
        return "http://127.0.0.1:" + server.port();
    }

    @Test
    public void fixReachesServerWhileAlarmKeepsServiceGoing() {
        TestApp.enroll(serverUrl(), "tok-1", "42");
        service = TestApp.startRequestedService();
        assertTrue(BackgroundLocationService.isServiceRunning);
        // The start itself arms an alarm, before any location fix arrives.
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

        // One new point and nothing queued, so the server counts one accepted of one.
        assertEquals("{\"accepted\":1,\"total\":1}", TestApp.feedFix(24.45, 54.38));
        assertEquals(24.45, BackgroundLocationService.lastLatitude, 0);
        assertTrue(BackgroundLocationService.lastSyncTimestamp > 0);

        service.destroy();
        service = null;
        assertFalse(BackgroundLocationService.isServiceRunning);
    }

    @Test
    public void failedSyncIsQueuedThenFlushed() throws Exception {
        server.stop();
        TestApp.enroll(serverUrl(), "tok-1", "42");
        service = TestApp.startRequestedService();
        // With the server down the sync throws, the recorded reply starts with Error, and the
        // point stays queued.
        assertTrue(TestApp.feedFix(24.45, 54.38).startsWith("Error"));
        assertEquals(1, BackgroundLocationService.getOfflineQueueLength(app));

        // The new server gets a different free port, so the stored server_url is rewritten before
        // the next fix.
        server = new AttendanceServer(0, Path.of("target"), List.of("tok-1"));
        app.getSharedPreferences("pth_attendance_prefs", Context.MODE_PRIVATE).edit().putString("server_url", serverUrl()).commit();
        // The queued point and the new one go out in one request, hence 2 of 2, and success
        // empties the queue.
        assertEquals("{\"accepted\":2,\"total\":2}", TestApp.feedFix(24.46, 54.39));
        assertEquals(0, BackgroundLocationService.getOfflineQueueLength(app));
    }

    @Test
    public void refusedDeviceLosesAuthorizationAndServiceStops() {
        TestApp.enroll(serverUrl(), "tok-revoked", "42");
        service = TestApp.startRequestedService();
        // A token the server does not accept produces the 403 path.
        assertTrue(TestApp.feedFix(24.45, 54.38).startsWith("HTTP 403"));
        assertFalse(app.getSharedPreferences("pth_attendance_device_prefs", Context.MODE_PRIVATE).getBoolean("is_authorized", true));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void serviceStopsItselfWhenNothingIsEnrolled() {
        TestApp.launch();
        service = TestApp.startRequestedService();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The tracking check stops the start before scheduleNextAlarm runs, so no alarm is left
        // behind.
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }
}
