/*
 * Restarts the background location service after the device boots, after a quick-boot power-on, or
 * after the app package is replaced, but only when stored enrollment and tracking settings allow
 * it. Settings come from two SharedPreferences files. For the user id, the device prefs take
 * precedence and the app prefs are the fallback. Tracking needs the device flag, the app flag and
 * the authorization flag all to be true. Any exception while reading settings or starting the
 * service is logged and swallowed, so the broadcast still completes.
 */
package com.solridex.attendance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "PTH_BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent yields an empty action, which matches none of the three actions, so
        // nothing is started.
        String action = (intent != null) ? intent.getAction() : "";
        Log.i(TAG, "BootReceiver triggered with action: " + action);

        // Restart tracking service when device is powered on or app package is updated
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || 
            Intent.ACTION_MY_PACKAGE_REPLACED.equals(action) ||
            "android.intent.action.QUICKBOOT_POWERON".equals(action)) {
            
            try {
                SharedPreferences devicePrefs = context.getSharedPreferences("pth_attendance_device_prefs", Context.MODE_PRIVATE);
                String deviceToken = devicePrefs.getString("device_token", "");
                String deviceUserId = devicePrefs.getString("user_id", "");
                // Both flags default to true, so a missing key counts as enabled or authorized and
                // only an explicitly stored false blocks the restart.
                boolean deviceTrackingEnabled = devicePrefs.getBoolean("tracking_enabled", true);
                boolean deviceIsAuthorized = devicePrefs.getBoolean("is_authorized", true);

                SharedPreferences appPrefs = context.getSharedPreferences("pth_attendance_prefs", Context.MODE_PRIVATE);

                // Example: a device user_id of "" and an app user_id of "42" gives "42", while a
                // device user_id of "7" is used regardless of the app value.
                String targetUserIdStr = !deviceUserId.isEmpty() ? deviceUserId : appPrefs.getString("user_id", "");
                boolean trackingIsEnabled = deviceTrackingEnabled && appPrefs.getBoolean("tracking_enabled", true) && deviceIsAuthorized;

                // Start tracking if either the device token or a user id exists
                if ((!deviceToken.isEmpty() || !targetUserIdStr.isEmpty()) && trackingIsEnabled) {
                    Intent serviceIntent = new Intent(context, BackgroundLocationService.class);
                    // From Android 8.0 (API 26), apps face background service start limits, so the
                    // foreground-service start path is used there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ContextCompat.startForegroundService(context, serviceIntent);
                    } else {
                        context.startService(serviceIntent);
                    }
                    Log.i(TAG, "BackgroundLocationService automatically resumed on device boot for user: " + targetUserIdStr + " (Enrolled Device)");
                } else {
                    Log.i(TAG, "Boot received but device not enrolled or tracking disabled.");
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to start service on boot: " + e.getMessage());
            }
        }
    }
}
