/*
 * Handles an alarm broadcast by holding a partial wake lock and handing a location ping to
 * BackgroundLocationService. If the service's static running flag is set, it calls the service's
 * static ping method directly. Otherwise it starts the service with the ping action, as a
 * foreground service from API 26 on. The wake lock is never released explicitly and relies on its
 * 45-second timeout.
 */
package com.solridex.attendance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

public class LocationAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "PTH_LocationAlarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "LocationAlarmReceiver triggered: Waking device for location sync");

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = null;
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PTHAttendance:LocationAlarmWakeLock");
            // Without reference counting, one release or the timeout clears the lock no matter how
            // many times it was acquired.
            wakeLock.setReferenceCounted(false);
            // Keep the CPU awake for up to 45 seconds
            wakeLock.acquire(45000L);
        }

        try {
            // The choice rests only on the service's static flag, and when it is false the ping is
            // carried as the intent action instead.
            if (BackgroundLocationService.isServiceRunning) {
                // Call static method on running service directly
                BackgroundLocationService.triggerAlarmPing(context);
            } else {
                // Start the service with the ping action
                Intent serviceIntent = new Intent(context, BackgroundLocationService.class);
                serviceIntent.setAction(BackgroundLocationService.ACTION_LOCATION_PING);
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(context, serviceIntent);
                } else {
                    context.startService(serviceIntent);
                }
            }
        } catch (Exception e) {
            // The exception is logged with its stack trace and not rethrown, so the receiver
            // returns normally while the wake lock runs out on its own.
            Log.e(TAG, "Error handling alarm in LocationAlarmReceiver: " + e.getMessage(), e);
        } finally {
            if (wakeLock != null && wakeLock.isHeld()) {
                // Not released here; the 45-second timeout releases the wake lock
            }
        }
    }
}
