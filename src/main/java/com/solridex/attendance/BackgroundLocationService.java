/*
 * Keeps a location-tracking foreground service alive and turns each location fix into a JSON point
 * posted to the attendance server. onStartCommand checks the stored enrollment flags, requests GPS
 * and network updates, and arms a one-shot wake-up alarm that each start or ping re-arms.
 * onLocationChanged records the fix in static fields and hands the point to a single-thread
 * executor that runs syncPoints. syncPoints merges the new point with the queue stored in
 * SharedPreferences and posts the batch. It then clears the queue, stores it again, or on 403
 * revokes authorization and stops the service. The static fields and the instance pointer are
 * shared with the bridge's diagnostics and with LocationAlarmReceiver.
 */
package com.solridex.attendance;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service that tracks the device while tracking is enabled and authorized: each location
 * fix becomes a point that is sent to the attendance server; points that could not be sent wait in
 * an offline queue (kept in SharedPreferences) for the next successful sync. An alarm fires
 * LocationAlarmReceiver every few minutes so that tracking goes on while the device dozes.
 */
public class BackgroundLocationService extends Service implements LocationListener {

    private static final String TAG = "PTH_LocationService";
    public static final String ACTION_LOCATION_PING = "com.solridex.attendance.ACTION_LOCATION_PING";
    private static final String CHANNEL_ID = "pth_tracking_channel";
    private static final int NOTIF_ID = 8898;
    /**
     * Each start and each ping arms a one-shot alarm this far ahead, 300000 ms or five minutes, so
     * regular pings keep one alarm pending at a time.
     */
    private static final long ALARM_INTERVAL_MS = 5 * 60 * 1000L;
    /**
     * Passed to requestLocationUpdates for both providers as the minimum time and distance between
     * updates: 60000 ms and 10 m.
     */
    private static final long MIN_UPDATE_INTERVAL_MS = 60 * 1000L;
    private static final float MIN_UPDATE_DISTANCE_M = 10f;
    /**
     * Used only when no server_url is stored in pth_attendance_prefs; syncPoints appends
     * /api/location to whichever base is used.
     */
    private static final String DEFAULT_SERVER_URL = "https://app.example";
    /**
     * Key in pth_attendance_prefs under which the unsent points are kept as one JSON array string.
     */
    private static final String OFFLINE_QUEUE_KEY = "offline_location_queue";
    private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

    // Live figures read by the bridge's getDiagnostics.
    public static volatile boolean isServiceRunning = false;
    /**
     * Holds the fix's own time when it has one, else the wall clock at receipt; 0 means no fix has
     * arrived since the class was loaded.
     */
    public static volatile long lastFixTimestamp = 0;
    public static volatile double lastLatitude = 0;
    public static volatile double lastLongitude = 0;
    public static volatile float lastAccuracy = 0;
    public static volatile long lastSyncTimestamp = 0;
    public static volatile String lastServerResponse = "";
    /**
     * Stays -1 until readDeviceStatus has read a battery level with a positive scale.
     */
    public static volatile int currentBatteryPct = -1;
    public static volatile String currentNetworkStatus = "unknown";

    /**
     * Set in onCreate and cleared in onDestroy; triggerAlarmPing uses it to reach the running
     * service and does nothing while it is null.
     */
    private static volatile BackgroundLocationService instance;

    private LocationManager locationManager;
    // One thread, so that syncs and the offline queue never interleave.
    private ExecutorService syncExecutor;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        isServiceRunning = true;
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Created per service instance and shut down in onDestroy, so a recreated service gets a
        // fresh one; tasks already queued still run after shutdown.
        syncExecutor = Executors.newSingleThreadExecutor();
        Log.i(TAG, "BackgroundLocationService created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground promptly.
        try {
            // Runs before the tracking check so that even a start that is about to stop has met
            // the foreground requirement; on API 29 and later the service is typed as location,
            // below that the type is 0.
            ServiceCompat.startForeground(this, NOTIF_ID, buildNotification(),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : 0);
        } catch (Exception e) {
            Log.e(TAG, "Foreground start refused: " + e.getMessage());
            // START_NOT_STICKY keeps the system from recreating the service after this refused
            // start.
            stopSelf();
            return START_NOT_STICKY;
        }

        // Checked on every start, so a start request that comes after tracking was switched off or
        // the server revoked the device ends here.
        if (!isTrackingAllowed()) {
            Log.i(TAG, "Tracking disabled, unauthorized or no token/user stored. Stopping service.");
            stopSelf();
            return START_NOT_STICKY;
        }

        // Registers this same listener object on each start, so repeated starts replace the
        // earlier requests instead of adding to them.
        startLocationUpdates();
        // A ping intent takes a fix at once; any other start, including a sticky restart whose
        // intent is null, only arms the next alarm.
        if (intent != null && ACTION_LOCATION_PING.equals(intent.getAction())) {
            pingNow(); // schedules the next alarm too
        } else {
            scheduleNextAlarm();
        }
        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent, which the check above handles.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        syncExecutor.shutdown();
        instance = null;
        isServiceRunning = false;
        Log.i(TAG, "BackgroundLocationService destroyed");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called by LocationAlarmReceiver when the service is running: takes a fix now and syncs.
     */
    public static void triggerAlarmPing(Context context) {
        // Reads the volatile field once so the null check and the call use the same object even if
        // onDestroy clears it meanwhile.
        BackgroundLocationService service = instance;
        if (service != null) {
            service.pingNow();
        }
    }

    /**
     * Number of points waiting in the offline queue.
     */
    public static int getOfflineQueueLength(Context context) {
        // Reads the stored array on every call; an unreadable value counts as 0 because
        // readOfflineQueue then returns an empty array.
        return readOfflineQueue(context).length();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Example: a fix whose getTime() is 0 gets the current wall-clock time instead, so a point
        // never carries timestamp 0.
        lastFixTimestamp = location.getTime() > 0 ? location.getTime() : System.currentTimeMillis();
        lastLatitude = location.getLatitude();
        lastLongitude = location.getLongitude();
        lastAccuracy = location.getAccuracy();
        // Refreshes battery and network just before they are copied into the point, so each point
        // carries the status at its own fix.
        readDeviceStatus();
        try {
            JSONObject point = new JSONObject()
                    .put("latitude", lastLatitude)
                    .put("longitude", lastLongitude)
                    .put("accuracy", lastAccuracy)
                    .put("timestamp", lastFixTimestamp)
                    .put("battery", currentBatteryPct)
                    .put("network", currentNetworkStatus);
            Log.i(TAG, "Location fix: " + lastLatitude + "," + lastLongitude + " (±" + lastAccuracy + "m)");
            // The HTTP work runs off this thread on the single-thread executor; points from fixes
            // in quick succession are synced one after another, in order.
            syncExecutor.execute(() -> syncPoints(point));
        } catch (Exception e) {
            // JSONObject.put throws for a NaN or infinite double; such a fix is logged and dropped
            // without being queued.
            Log.e(TAG, "Could not record location point: " + e.getMessage());
        }
    }

    // Older Android versions have no default bodies for these.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    /**
     * Tracking must be on in both preference files, with a missing key counting as on, and
     * is_authorized defaults to true. At least one of device_token or the two user_id values must
     * be non-empty. Example: a fresh install with neither file written has no identity and returns
     * false.
     */
    private boolean isTrackingAllowed() {
        SharedPreferences prefs = getSharedPreferences("pth_attendance_prefs", Context.MODE_PRIVATE);
        SharedPreferences devicePrefs = getSharedPreferences("pth_attendance_device_prefs", Context.MODE_PRIVATE);
        boolean isTracking = prefs.getBoolean("tracking_enabled", true) && devicePrefs.getBoolean("tracking_enabled", true);
        boolean isAuthorized = devicePrefs.getBoolean("is_authorized", true);
        boolean hasIdentity = !devicePrefs.getString("device_token", "").isEmpty()
                || !devicePrefs.getString("user_id", "").isEmpty()
                || !prefs.getString("user_id", "").isEmpty();
        return isTracking && isAuthorized && hasIdentity;
    }

    /**
     * Creates the low-importance channel on API 26 and later before building; creating a channel
     * whose id already exists does not add a second one.
     */
    private Notification buildNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "PTH Location Tracking", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Shown while attendance location tracking runs");
            nm.createNotificationChannel(channel);
        }
        // Ongoing, so the user cannot swipe the notification away while the service is in the
        // foreground.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("PTH Attendance")
                .setContentText("Location tracking is active")
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    private void startLocationUpdates() {
        if (locationManager == null) return;
        // Either fine or coarse permission is enough to register; with neither, no updates are
        // requested but the service keeps running on alarms and queue syncs.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "No location permission yet: no location updates requested");
            return;
        }
        // Each provider is requested separately, so a missing or disabled provider only logs and
        // the other is still registered; updates arrive on the main looper.
        for (String provider : PROVIDERS) {
            try {
                locationManager.requestLocationUpdates(provider, MIN_UPDATE_INTERVAL_MS, MIN_UPDATE_DISTANCE_M, this, Looper.getMainLooper());
            } catch (Exception e) {
                Log.e(TAG, "Could not request " + provider + " updates: " + e.getMessage());
            }
        }
    }

    /**
     * Arms the next alarm first so the chain of pings continues even if reading a fix or syncing
     * fails. It takes the newest last-known fix of the two providers by getTime() instead of
     * waiting for a new one. Example: a GPS fix at time 1000 and a network fix at 2000 gives the
     * network fix.
     */
    private void pingNow() {
        scheduleNextAlarm();
        Location best = null;
        for (String provider : PROVIDERS) {
            try {
                Location fix = locationManager.getLastKnownLocation(provider);
                if (fix != null && (best == null || fix.getTime() > best.getTime())) best = fix;
            } catch (Exception e) {
                Log.e(TAG, "Could not read last " + provider + " fix: " + e.getMessage());
            }
        }
        if (best != null) {
            onLocationChanged(best);
        } else {
            syncExecutor.execute(() -> syncPoints(null));
        }
    }

    private void scheduleNextAlarm() {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Same request code and component every time, so with FLAG_UPDATE_CURRENT each call
        // replaces the alarm armed before instead of adding one.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(this, LocationAlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long triggerAt = System.currentTimeMillis() + ALARM_INTERVAL_MS;
        // On API 31 and later without exact-alarm permission the alarm falls back to the inexact
        // idle-allowed form, which the system may deliver later than five minutes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
        } else {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
        }
    }

    private void readDeviceStatus() {
        // Registering a null receiver for the sticky battery broadcast returns its last value
        // without listening any further.
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Example: level 114 and scale 200 gives 114*100/200 = 57; integer division rounds
            // down, so 1 of 3 gives 33. An invalid level or scale leaves the previous percentage.
            if (level >= 0 && scale > 0) currentBatteryPct = level * 100 / scale;
        }
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service, or no capabilities for the active network, counts as offline; a
        // network that is neither Wi-Fi nor cellular is reported as online.
        NetworkCapabilities caps = cm != null ? cm.getNetworkCapabilities(cm.getActiveNetwork()) : null;
        if (caps == null) {
            currentNetworkStatus = "offline";
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            currentNetworkStatus = "wifi";
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            currentNetworkStatus = "cellular";
        } else {
            currentNetworkStatus = "online";
        }
    }

    /**
     * Sends the queued points and newPoint (if any) to the server; runs on syncExecutor. A 2xx answer
     * empties the queue, 403 revokes the device, anything else keeps the points queued.
     */
    private void syncPoints(JSONObject newPoint) {
        SharedPreferences prefs = getSharedPreferences("pth_attendance_prefs", Context.MODE_PRIVATE);
        SharedPreferences devicePrefs = getSharedPreferences("pth_attendance_device_prefs", Context.MODE_PRIVATE);
        // Points queued by earlier failures come first and the new point is appended last; the
        // executor's single thread keeps two syncs from reading and writing the queue at once.
        JSONArray points = readOfflineQueue(this);
        if (newPoint != null) points.put(newPoint);
        // Nothing queued and no new point means no request at all.
        if (points.length() == 0) return;

        HttpURLConnection conn = null;
        try {
            String token = devicePrefs.getString("device_token", "");
            // The device token wins; auth_token from the app preferences is used only when no
            // device token is stored.
            if (token.isEmpty()) token = prefs.getString("auth_token", "");
            // Each identity field comes from the device preferences and falls back to the app
            // preferences only when the device file lacks the key.
            JSONObject body = new JSONObject()
                    .put("user_id", devicePrefs.getString("user_id", prefs.getString("user_id", "")))
                    .put("user_code", devicePrefs.getString("user_code", prefs.getString("user_code", "")))
                    .put("device_id", devicePrefs.getString("device_id", prefs.getString("device_id", "")))
                    .put("points", points);

            conn = (HttpURLConnection) new URL(prefs.getString("server_url", DEFAULT_SERVER_URL) + "/api/location").openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Connect timeout 20 s and read timeout 30 s; a timeout throws into the catch below,
            // which keeps the points queued.
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }

            int code = conn.getResponseCode();
            // Codes below 400 are read from the normal stream and others from the error stream,
            // which may be null and then gives an empty reply.
            String reply = readAll(code < 400 ? conn.getInputStream() : conn.getErrorStream());
            if (code >= 200 && code < 300) {
                // Success replaces the queue with an empty array because every queued point was
                // part of this batch.
                saveOfflineQueue(new JSONArray());
                lastSyncTimestamp = System.currentTimeMillis();
                lastServerResponse = reply;
                Log.i(TAG, "Synced " + points.length() + " point(s): " + reply);
                return;
            }
            // Any other answer stores the whole batch, the new point included, for the next sync.
            saveOfflineQueue(points);
            lastServerResponse = "HTTP " + code + ": " + reply;
            if (code == HttpURLConnection.HTTP_FORBIDDEN) {
                Log.i(TAG, "Server refused the device (403): tracking no longer authorized");
                devicePrefs.edit().putBoolean("is_authorized", false).apply();
                // stopSelf is posted to the main looper because this method runs on the executor
                // thread; is_authorized false also makes isTrackingAllowed refuse later starts.
                new Handler(Looper.getMainLooper()).post(this::stopSelf);
            } else {
                Log.e(TAG, "Sync failed with HTTP " + code + "; " + points.length() + " point(s) kept offline");
            }
        } catch (Exception e) {
            // Network or stream failures keep the batch the same way an error code does.
            saveOfflineQueue(points);
            lastServerResponse = "Error: " + e.getMessage();
            Log.e(TAG, "Sync failed: " + e.getMessage() + "; " + points.length() + " point(s) kept offline");
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Closes the stream in every case and decodes the bytes as UTF-8 only after reading
     * everything, so multi-byte characters split across 4096-byte reads stay intact.
     */
    private static String readAll(InputStream is) throws java.io.IOException {
        if (is == null) return "";
        try (InputStream in = is) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            return out.toString("UTF-8");
        }
    }

    /**
     * Static and context-based so getOfflineQueueLength can call it without a service instance; a
     * missing key yields an empty array through the default.
     */
    private static JSONArray readOfflineQueue(Context context) {
        String stored = context.getSharedPreferences("pth_attendance_prefs", Context.MODE_PRIVATE).getString(OFFLINE_QUEUE_KEY, "[]");
        try {
            return new JSONArray(stored);
        } catch (Exception e) {
            Log.e(TAG, "Offline queue unreadable, starting a new one: " + e.getMessage());
            return new JSONArray();
        }
    }

    /**
     * apply writes to disk asynchronously, but later reads in this process already see the new
     * value.
     */
    private void saveOfflineQueue(JSONArray points) {
        getSharedPreferences("pth_attendance_prefs", Context.MODE_PRIVATE).edit()
                .putString(OFFLINE_QUEUE_KEY, points.toString()).apply();
    }
}
