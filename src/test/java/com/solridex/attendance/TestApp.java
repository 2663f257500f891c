/*
 * Test helpers that play Android and the web page for the app. launch brings MainActivity up with
 * a WebView package set, and enroll answers its permission requests and saves an enrollment
 * through the JavaScript bridge. startRequestedService turns the app's last queued start into a
 * running BackgroundLocationService. Fixes go in through the shadow LocationManager, and the
 * server's answer comes back through the static BackgroundLocationService.lastServerResponse,
 * which callers clear before awaitServerResponse polls it. Everything runs on the Robolectric main
 * looper, so each step idles it to let posted work finish.
 */
package com.solridex.attendance;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWebView;

/** Plays the device and the web page for the tests: starts MainActivity and takes the bridge it attached. */
final class TestApp {
    private TestApp() {}

    static ActivityController<MainActivity> launch() {
        // A device has a WebView package; Capacitor checks its version.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        // The package is set before buildActivity because setup() runs the activity's create,
        // start and resume in one go.
        ShadowWebView.setCurrentWebViewPackage(webView);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Work posted to the main looper during setup runs only on idle, so it is finished before
        // the controller is returned.
        idle();
        return controller;
    }

    static MainActivity.NativeLocationBridge bridge(MainActivity activity) {
        // The bridge is the object registered on the Capacitor WebView under PTHNativeBridge; the
        // cast throws ClassCastException if another type is registered there.
        return (MainActivity.NativeLocationBridge) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("PTHNativeBridge");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next service start that the app requested, or null. */
    static Intent nextStartedService() {
        // Each call removes the start it returns, so repeated calls drain the queue in order.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /**
     * What Android and the page do on a first start: the app started with server_url pointed at
     * serverUrl, the permissions that it asks for granted, the device enrolled through the bridge.
     */
    static MainActivity enroll(String serverUrl, String token, String userId) {
        // The server URL is committed before launch so it is in place from the activity's first
        // creation.
        RuntimeEnvironment.getApplication().getSharedPreferences("pth_attendance_prefs", Context.MODE_PRIVATE).edit()
                .putString("server_url", serverUrl).commit();
        MainActivity activity = launch().get();
        for (int i = 0; i < 2; i++) { // the foreground permissions, then background location
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Each round answers the latest request. It grants the permissions in the shadow
            // application, then reports results of zeros, which is
            // PackageManager.PERMISSION_GRANTED. The second round relies on the first answer
            // prompting the background request; otherwise it replays the same request.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        }
        MainActivity.NativeLocationBridge bridge = bridge(activity);
        // For userId 42 the third argument is U-42; the device id is taken from the bridge itself.
        bridge.saveDeviceEnrollment(token, userId, "U-" + userId, bridge.getDeviceId());
        return activity;
    }

    /** Runs the service as Android would for the last start that the app requested. */
    static ServiceController<BackgroundLocationService> startRequestedService() {
        Intent request = null;
        // Only the last queued start is kept; with none queued, the service is built with a null
        // intent.
        for (Intent next = nextStartedService(); next != null; next = nextStartedService()) request = next;
        // startCommand(0, 1) delivers the intent with no flags and start id 1.
        return Robolectric.buildService(BackgroundLocationService.class, request).create().startCommand(0, 1);
    }

    static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // An accuracy of 8 m plus the present wall-clock and elapsed-realtime stamps make the fix
        // current; SystemClock here is Robolectric's clock.
        fix.setAccuracy(8f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    static ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    /** Feeds a GPS fix to the running service and returns the server's answer to the sync it makes. */
    static String feedFix(double latitude, double longitude) {
        // A minute apart, as the service asks its fixes to be.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // Clearing the field first makes awaitServerResponse wait for this fix's sync rather than
        // return an earlier answer.
        BackgroundLocationService.lastServerResponse = "";
        locationManager().simulateLocation(fix(latitude, longitude));
        return awaitServerResponse();
    }

    static String awaitServerResponse() {
        // Polls up to 500 times at 20 ms, about 10 s in all, idling the main looper each time so
        // results posted back from other threads can run. On timeout it returns the empty string,
        // so an assertEquals on the result fails showing that empty value.
        for (int i = 0; i < 500 && BackgroundLocationService.lastServerResponse.isEmpty(); i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs anything posted after the answer arrived.
        idle();
        return BackgroundLocationService.lastServerResponse;
    }

    /** Stands in for the device WebView's service-worker controller, which Robolectric lacks. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        public static ServiceWorkerController getInstance() {
            // Each call gives a new controller whose settings are null and which ignores any
            // client set on it.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
