/*
 * Hosts the Capacitor web app and connects it to native features. On create and on every resume it
 * asks for location, camera and notification permissions, starts BackgroundLocationService when
 * both preference files allow tracking, and attaches NativeLocationBridge to the WebView as
 * PTHNativeBridge. Page scripts call the bridge to read device and diagnostic state, store
 * enrollment and session data in two SharedPreferences files, switch the service on or off, and
 * trigger an in-app update. The update path downloads an APK on a worker thread, reports progress
 * through a notification and JavaScript callbacks, and checks the package name and signing
 * certificates against the installed app. It then opens the system installer, holding the file in
 * pendingApkToInstall until the install-from-source permission is granted.
 */
package com.solridex.attendance;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    /**
     * Log tag shared with NativeLocationBridge, which logs under the same name.
     */
    private static final String TAG = "PTH_MainActivity";
    /**
     * Request code for the combined foreground batch; onRequestPermissionsResult uses it to chain
     * into the background-location request.
     */
    private static final int PERMISSION_REQ_CODE = 8801;
    /**
     * Request code for the background-location request, used both here and by
     * NativeLocationBridge.requestBackgroundSetup, so both results start the service in the same
     * way.
     */
    private static final int BG_PERMISSION_REQ_CODE = 8802;
    private static final String UPDATE_CHANNEL_ID = "pth_updates_channel";
    /**
     * One fixed id, so every progress update replaces the same notification and the single cancel
     * after the download removes it.
     */
    private static final int UPDATE_NOTIF_ID = 8899;
    /**
     * Set by installApkFile when installs from this source are not yet allowed, and consumed by
     * checkPendingApkInstall on the next resume. It lives only in this instance field.
     */
    private File pendingApkToInstall = null;
    /**
     * Volatile because it is checked and set on the calling thread (often the JavaScript bridge
     * thread) and cleared on the download worker thread.
     */
    private volatile boolean isDownloadingApk = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super must run first so the Capacitor bridge and its WebView exist before
        // setupNativeBridge looks them up.
        super.onCreate(savedInstanceState);
        
        // 1. Request permissions
        requestAppPermissions();

        // 2. Start background location tracking service
        startBackgroundLocationService();

        // 3. Inject Native JavaScript Bridge into the WebView
        setupNativeBridge();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Attaching again on each resume covers a bridge or WebView that was not ready during
        // onCreate. Starting an already running service only delivers another start request to it.
        setupNativeBridge();
        startBackgroundLocationService();
        // Runs last, so that returning from the install-permission settings screen continues a
        // parked update.
        checkPendingApkInstall();
    }

    /**
     * Does nothing when no update is parked. If the permission is still missing on Android 8.0+,
     * the file stays parked and the next resume checks again.
     */
    private void checkPendingApkInstall() {
        if (pendingApkToInstall != null && pendingApkToInstall.exists()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!getPackageManager().canRequestPackageInstalls()) {
                    return; // install permission still not granted
                }
            }
            // Permission granted! Resume the update installation.
            File apk = pendingApkToInstall;
            // The field is cleared before the call because installApkFile runs all its checks
            // again and parks the file once more if permission is lost, so no stale reference
            // stays behind.
            pendingApkToInstall = null;
            installApkFile(apk);
        }
    }

    /**
     * Posts to the WebView's queue so addJavascriptInterface runs on the UI thread. A fresh
     * NativeLocationBridge is built on each call.
     */
    private void setupNativeBridge() {
        try {
            // If either object is missing, nothing is attached now; the call from onResume is the
            // retry.
            if (getBridge() != null && getBridge().getWebView() != null) {
                WebView webView = getBridge().getWebView();
                webView.post(() -> {
                    try {
                        // Reusing the name replaces any object injected earlier under it. WebView
                        // exposes objects added this way to pages loaded afterwards.
                        webView.addJavascriptInterface(new NativeLocationBridge(this), "PTHNativeBridge");
                        Log.i(TAG, "PTHNativeBridge attached to WebView successfully");
                    } catch (Exception attachError) {
                        Log.e(TAG, "Error attaching PTHNativeBridge", attachError);
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "setupNativeBridge error: " + e.getMessage());
        }
    }

    /**
     * Downloads the APK directly from the remote URL, displays native progress, and starts install intent.
     */
    public void startApkDownloadAndInstall(String apkUrl) {
        // Only one download runs at a time. A second request while the flag is set only shows a
        // toast.
        if (isDownloadingApk) {
            runOnUiThread(() -> Toast.makeText(this, "Download already in progress… please wait", Toast.LENGTH_SHORT).show());
            return;
        }

        final String targetUrl = (apkUrl != null && !apkUrl.trim().isEmpty()) ? apkUrl.trim() : "https://app.example/pth-attendance.apk";
        // Set before the worker starts so later calls are rejected at once; the worker's finally
        // block clears it.
        isDownloadingApk = true;

        // Posted to the UI thread because bridge calls arrive on a background thread, and Toast
        // needs a looper thread.
        runOnUiThread(() -> Toast.makeText(this, "Starting download of latest update…", Toast.LENGTH_SHORT).show());

        // Network and file I/O stay on this worker thread. Every Toast, WebView call and the
        // installer launch are posted back through runOnUiThread.
        new Thread(() -> {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Notifications need a channel on Android 8.0+. Creating one whose id already exists
            // does not add a second channel, so repeating this on every download is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
                NotificationChannel channel = new NotificationChannel(UPDATE_CHANNEL_ID, "PTH App Updates", NotificationManager.IMPORTANCE_LOW);
                channel.setDescription("Progress notifications for app updates");
                nm.createNotificationChannel(channel);
            }

            // A single builder is reused for every progress update. Ongoing keeps the notification
            // from being swiped away during the download, and it starts as a determinate bar at 0
            // of 100.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, UPDATE_CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle("PTH Attendance Update")
                    .setContentText("Downloading latest version…")
                    .setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setProgress(100, 0, false);
            if (nm != null) nm.notify(UPDATE_NOTIF_ID, builder.build());

            // App-specific external storage under Downloads/updates. installApkFile shares the
            // file through the FileProvider authority, so that provider's paths must cover this
            // directory, or getUriForFile throws.
            File downloadDir = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "updates");
            if (!downloadDir.exists()) downloadDir.mkdirs();
            // A fixed name, so each download replaces the previous package.
            File targetApk = new File(downloadDir, "pth-attendance.apk");

            // Removes any earlier package so that a failure before the output stream opens leaves
            // no older file that could be mistaken for this download.
            if (targetApk.exists()) {
                targetApk.delete();
            }

            // Declared outside the try so the finally block can close whichever of them were
            // opened.
            boolean success = false;
            HttpURLConnection conn = null;
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                URL url = new URL(targetUrl);
                conn = (HttpURLConnection) url.openConnection();
                // HttpURLConnection follows redirects automatically only within the same protocol.
                // An http-to-https hop comes back as 301 or 302, which the check below handles.
                conn.setInstanceFollowRedirects(true);
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(45000);
                // For example "Mozilla/5.0 (Linux; Android 14; PTH-App)". Only this first request
                // sends the custom agent.
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; PTH-App)");
                conn.connect();

                int responseCode = conn.getResponseCode();
                // Handles a single extra hop, and only for 301 and 302. Any other status falls
                // through; an error status makes getInputStream throw, which lands in the catch
                // below.
                if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                    String redirectUrl = conn.getHeaderField("Location");
                    conn = (HttpURLConnection) new URL(redirectUrl).openConnection();
                    conn.setConnectTimeout(20000);
                    conn.setReadTimeout(45000);
                    conn.connect();
                }

                // Returns -1 when the server sends no length, or when the length does not fit in
                // an int. In that case the percentage branch is skipped and the file is still
                // written, with no progress updates.
                int totalBytes = conn.getContentLength();
                is = conn.getInputStream();
                fos = new FileOutputStream(targetApk);

                byte[] buffer = new byte[8192];
                int count;
                long downloadedBytes = 0;
                int lastPercent = -1;

                // Copies in 8 KB chunks until end of stream; each read may return fewer bytes than
                // the buffer holds.
                while ((count = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, count);
                    downloadedBytes += count;

                    if (totalBytes > 0) {
                        // downloadedBytes is a long, so the multiplication cannot overflow.
                        // Example: 3,500,000 of 20,000,000 bytes gives 17, which is skipped;
                        // 4,000,000 gives 20, which is reported. That limits updates to at most
                        // one per 5% step.
                        int percent = (int) ((downloadedBytes * 100) / totalBytes);
                        if (percent != lastPercent && (percent % 5 == 0 || percent == 100)) {
                            lastPercent = percent;
                            builder.setProgress(100, percent, false)
                                   .setContentText("Downloading update: " + percent + "% (" + (downloadedBytes / 1048576) + "/" + (totalBytes / 1048576) + " MB)");
                            if (nm != null) nm.notify(UPDATE_NOTIF_ID, builder.build());

                            // percent is a fresh local on each pass, so the lambda captures this
                            // step's value. The "window.onApkDownloadProgress &&" guard makes a
                            // page without the handler a no-op.
                            runOnUiThread(() -> {
                                if (getBridge() != null && getBridge().getWebView() != null) {
                                    getBridge().getWebView().evaluateJavascript("window.onApkDownloadProgress && window.onApkDownloadProgress(" + percent + ");", null);
                                }
                            });
                        }
                    }
                }

                // The streams are closed here on success; the finally block closes them again with
                // exceptions ignored. success becomes true only after the whole stream has been
                // read.
                fos.flush();
                fos.close();
                is.close();
                conn.disconnect();
                success = true;
            } catch (Exception e) {
                Log.e(TAG, "Failed downloading update APK: " + e.getMessage(), e);
                // Some exceptions carry no message, so a generic text is used for both the toast
                // and the page callback.
                String errorMsg = e.getMessage() != null ? e.getMessage() : "Network or storage failure";
                runOnUiThread(() -> {
                    Toast.makeText(this, "Failed to download update: " + errorMsg, Toast.LENGTH_LONG).show();
                    if (getBridge() != null && getBridge().getWebView() != null) {
                        // JSONObject.quote escapes quotes and newlines, so the message becomes a
                        // valid JavaScript string literal.
                        getBridge().getWebView().evaluateJavascript("window.onApkDownloadError && window.onApkDownloadError(" + JSONObject.quote(errorMsg) + ");", null);
                    }
                });
            } finally {
                try { if (fos != null) fos.close(); } catch (Exception ignored) {}
                try { if (is != null) is.close(); } catch (Exception ignored) {}
                if (conn != null) conn.disconnect();
                // Cleared in finally so a failed download can be retried. It is cleared before the
                // installer opens, so a new download may start while the install prompt is
                // showing.
                isDownloadingApk = false;
            }

            // Removes the progress notification whether the download succeeded or failed.
            if (nm != null) nm.cancel(UPDATE_NOTIF_ID);

            if (success && targetApk.exists()) {
                runOnUiThread(() -> {
                    if (getBridge() != null && getBridge().getWebView() != null) {
                        getBridge().getWebView().evaluateJavascript("window.onApkDownloadComplete && window.onApkDownloadComplete();", null);
                    }
                    // Runs on the UI thread because installApkFile shows toasts and starts
                    // activities.
                    installApkFile(targetApk);
                });
            }
        }).start();
    }

    /**
     * Prompts the native package installer to install the APK file.
     */
    public void installApkFile(File apkFile) {
        // Checks run in a fixed order: file present, archive parses, package name matches, signing
        // matches, install permission granted. Only then is the installer intent sent. Each failed
        // check deletes the file, so a rejected package cannot be installed later.
        try {
            if (!apkFile.exists()) {
                Toast.makeText(this, "Update package file not found", Toast.LENGTH_SHORT).show();
                return;
            }

            // 1. Verify package file integrity and package name
            PackageManager pm = getPackageManager();
            // Flags 0 read only the manifest basics. A null result means the file is not a
            // parseable package, for example a truncated download.
            android.content.pm.PackageInfo pkgInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), 0);
            if (pkgInfo == null) {
                apkFile.delete();
                Toast.makeText(this, "Corrupted update package. Please retry download.", Toast.LENGTH_LONG).show();
                return;
            }
            if (!getPackageName().equals(pkgInfo.packageName)) {
                apkFile.delete();
                Log.e(TAG, "Update APK package mismatch: found " + pkgInfo.packageName + " expected " + getPackageName());
                Toast.makeText(this, "Security validation failed: Package name mismatch.", Toast.LENGTH_LONG).show();
                return;
            }
            // Rejects an archive whose signing certificates do not match the installed app; see
            // isSignedLikeInstalledApp for the rules used.
            if (!isSignedLikeInstalledApp(pm, apkFile.getAbsolutePath())) {
                apkFile.delete();
                Log.e(TAG, "Update APK signing certificate does not match the installed app");
                Toast.makeText(this, "Security validation failed: Signature mismatch.", Toast.LENGTH_LONG).show();
                return;
            }

            // 2. Check if we have permission to install packages (Android 8.0+)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                if (!pm.canRequestPackageInstalls()) {
                    // The file is parked and the per-app "install unknown apps" screen opens. When
                    // the user returns, onResume calls checkPendingApkInstall, which runs this
                    // method again with all checks.
                    pendingApkToInstall = apkFile;
                    Toast.makeText(this, "Please enable 'Allow from this source' for PTH Attendance to complete the update", Toast.LENGTH_LONG).show();
                    Intent permIntent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    permIntent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(permIntent);
                    return;
                }
            }

            // The authority must equal the one declared for the app's FileProvider, here the
            // package name plus ".fileprovider". A mismatch, or a file outside its configured
            // paths, throws and is caught below.
            Uri apkUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apkFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // The installer reads the package through the content URI, so read access must be
            // granted on this intent. NEW_TASK starts it in its own task.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Error launching package installer: " + e.getMessage(), e);
            Toast.makeText(this, "Could not open installer: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On Android 9+ with one signer on each side, the archive's certificate history must contain
     * the installed app's whole history. For example, installed [A] with an update rotated to [A,
     * B] passes, while an update with [C] fails. With several signers, or before Android 9, the
     * current signer sets must be equal. Any exception returns false.
     */
    private boolean isSignedLikeInstalledApp(PackageManager pm, String archivePath) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                android.content.pm.PackageInfo archive = pm.getPackageArchiveInfo(archivePath, PackageManager.GET_SIGNING_CERTIFICATES);
                android.content.pm.PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                // Missing signing data on either side counts as a mismatch.
                if (archive == null || archive.signingInfo == null || installed.signingInfo == null) return false;
                if (archive.signingInfo.hasMultipleSigners() || installed.signingInfo.hasMultipleSigners()) {
                    return sameSignatures(installed.signingInfo.getApkContentsSigners(), archive.signingInfo.getApkContentsSigners());
                }
                Signature[] archiveHistory = archive.signingInfo.getSigningCertificateHistory();
                Signature[] installedHistory = installed.signingInfo.getSigningCertificateHistory();
                // An empty installed history would be trivially contained in any set, so it is
                // rejected outright.
                if (archiveHistory == null || installedHistory == null || installedHistory.length == 0) return false;
                return new HashSet<>(Arrays.asList(archiveHistory)).containsAll(Arrays.asList(installedHistory));
            }
            android.content.pm.PackageInfo archive = pm.getPackageArchiveInfo(archivePath, PackageManager.GET_SIGNATURES);
            android.content.pm.PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null) return false;
            // Before Android 9 the deprecated signatures field is used; a null array on either
            // side is handled by sameSignatures.
            return sameSignatures(installed.signatures, archive.signatures);
        } catch (Exception e) {
            Log.e(TAG, "Could not read update APK signatures: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Compares as sets, so order and duplicates do not matter: {A, B} equals {B, A}, but {A} does
     * not equal {A, B}. Signature equality compares the encoded certificate bytes, and an empty
     * expected set never matches.
     */
    private static boolean sameSignatures(Signature[] expected, Signature[] actual) {
        if (expected == null || actual == null || expected.length == 0) return false;
        return new HashSet<>(Arrays.asList(expected)).equals(new HashSet<>(Arrays.asList(actual)));
    }

    /**
     * Collects only permissions not yet granted and asks for them in one dialog. Notification
     * permission exists only from Android 13, so it is added only there. Background location is
     * never part of this batch.
     */
    private void requestAppPermissions() {
        java.util.List<String> list = new java.util.ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) 
                != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) 
                != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) 
                != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.CAMERA);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) 
                    != PackageManager.PERMISSION_GRANTED) {
                list.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        
        // With something to ask for, background location waits for onRequestPermissionsResult;
        // otherwise it is requested right away.
        if (!list.isEmpty()) {
            ActivityCompat.requestPermissions(this, 
                list.toArray(new String[0]), PERMISSION_REQ_CODE);
        } else {
            // All foreground permissions already granted → request background separately (Android 10+)
            requestBackgroundLocationIfNeeded();
        }
    }

    /**
     * Before Android 10 there is no separate background-location permission, so nothing is asked.
     */
    private void requestBackgroundLocationIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                    BG_PERMISSION_REQ_CODE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // super runs first so the base activity still handles the result.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The grant arrays are not inspected: the background request and the service start follow
        // even if the user denied the foreground permissions.
        if (requestCode == PERMISSION_REQ_CODE) {
            // After the foreground permissions, request background location
            requestBackgroundLocationIfNeeded();
            startBackgroundLocationService();
        } else if (requestCode == BG_PERMISSION_REQ_CODE) {
            // BACKGROUND_LOCATION result received
            startBackgroundLocationService();
        }
    }

    /**
     * Tracking needs the flag in both preference files, and a missing key counts as true, so a
     * fresh install starts tracking. Example: app file true and device file false skips the start.
     * On Android 8.0+ a foreground-service start is used, which requires the service to call
     * startForeground soon after.
     */
    public void startBackgroundLocationService() {
        try {
            SharedPreferences prefs = getSharedPreferences("pth_attendance_prefs", Context.MODE_PRIVATE);
            SharedPreferences devicePrefs = getSharedPreferences("pth_attendance_device_prefs", Context.MODE_PRIVATE);
            boolean isTracking = prefs.getBoolean("tracking_enabled", true) && 
                               devicePrefs.getBoolean("tracking_enabled", true);
            boolean isAuthorized = devicePrefs.getBoolean("is_authorized", true);

            if (!isTracking || !isAuthorized) {
                Log.i(TAG, "startBackgroundLocationService: Tracking is disabled or not authorized. Skipping service start.");
                return;
            }

            Intent serviceIntent = new Intent(this, BackgroundLocationService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(this, serviceIntent);
            } else {
                startService(serviceIntent);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error starting BackgroundLocationService from MainActivity", e);
        }
    }

    /**
     * Stops the service but leaves the preference flags unchanged, so the next onResume starts it
     * again unless tracking_enabled was also set false.
     */
    public void stopBackgroundLocationService() {
        try {
            Intent serviceIntent = new Intent(this, BackgroundLocationService.class);
            stopService(serviceIntent);
            Log.i(TAG, "stopBackgroundLocationService: Service stopped");
        } catch (Exception e) {
            Log.e(TAG, "Error stopping BackgroundLocationService", e);
        }
    }

    public static class NativeLocationBridge {
        private final MainActivity activity;

        public NativeLocationBridge(MainActivity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public String getAppVersion() {
            try {
                // If the package lookup fails, a fixed fallback version string is returned.
                return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            } catch (Exception e) {
                return "3.6.5";
            }
        }

        @JavascriptInterface
        public int getAppVersionCode() {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // getLongVersionCode is cast to int, which keeps only its low 32 bits. Before
                    // Android 9 the deprecated int field is read instead. Any failure returns a
                    // fixed fallback number.
                    return (int) activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).getLongVersionCode();
                }
                return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
            } catch (Exception e) {
                return 365;
            }
        }

        @JavascriptInterface
        public String getDeviceId() {
            SharedPreferences devicePrefs = activity.getSharedPreferences("pth_attendance_device_prefs", Context.MODE_PRIVATE);
            String deviceId = devicePrefs.getString("device_id", "");
            if (deviceId.isEmpty()) {
                // Generated lazily as "dev_" plus the first 16 hex digits of a random UUID with
                // dashes removed, so 20 characters in total. The save methods below may overwrite
                // it, and an empty stored value makes this method generate a new one.
                deviceId = "dev_" + java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                devicePrefs.edit().putString("device_id", deviceId).apply();
            }
            return deviceId;
        }

        @JavascriptInterface
        public String getDeviceName() {
            // Manufacturer and model joined by one space.
            return Build.MANUFACTURER + " " + Build.MODEL;
        }

        @JavascriptInterface
        public String getOsVersion() {
            // For example "Android 14 (API 34)".
            return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
        }

        @JavascriptInterface
        public String getDeviceToken() {
            SharedPreferences devicePrefs = activity.getSharedPreferences("pth_attendance_device_prefs", Context.MODE_PRIVATE);
            // Returns "" until saveDeviceEnrollment has stored a token.
            return devicePrefs.getString("device_token", "");
        }

        @JavascriptInterface
        public boolean isDeviceEnrolled() {
            SharedPreferences devicePrefs = activity.getSharedPreferences("pth_attendance_device_prefs", Context.MODE_PRIVATE);
            // Both the flag and a non-empty token are needed, so an enrollment saved with a null
            // token still reports false.
            return devicePrefs.getBoolean("is_enrolled", false) &&
                   !devicePrefs.getString("device_token", "").isEmpty();
        }

        /**
         * Writes the same identity to both files, storing null arguments as "". Only the device
         * file gets is_enrolled and is_authorized, and tracking is switched on in both, so the
         * service start at the end passes its preference check.
         */
        @JavascriptInterface
        public void saveDeviceEnrollment(String deviceToken, String userId, String userCode, String deviceId) {
            Log.i(TAG, "NativeLocationBridge: Persisting device enrollment for user " + userCode + " (ID: " + userId + ")");
            SharedPreferences devicePrefs = activity.getSharedPreferences("pth_attendance_device_prefs", Context.MODE_PRIVATE);
            devicePrefs.edit()
                    .putString("device_token", deviceToken != null ? deviceToken : "")
                    .putString("user_id", userId != null ? userId : "")
                    .putString("user_code", userCode != null ? userCode : "")
                    .putString("device_id", deviceId != null ? deviceId : "")
                    .putBoolean("is_enrolled", true)
                    .putBoolean("tracking_enabled", true)
                    .putBoolean("is_authorized", true)
                    .apply();
            SharedPreferences prefs = activity.getSharedPreferences("pth_attendance_prefs", Context.MODE_PRIVATE);
            prefs.edit()
                    .putString("device_token", deviceToken != null ? deviceToken : "")
                    .putString("user_id", userId != null ? userId : "")
                    .putString("user_code", userCode != null ? userCode : "")
                    .putString("device_id", deviceId != null ? deviceId : "")
                    .putBoolean("tracking_enabled", true)
                    .apply();
            // apply writes to disk asynchronously but updates the in-memory preferences at once,
            // so this call already sees the new flags.
            activity.startBackgroundLocationService();
        }

        /**
         * The token goes only to the app file under auth_token. tracking_enabled is set only
         * there, so if the device file has tracking off, the service start below is still skipped.
         */
        @JavascriptInterface
        public void saveUserSession(String token, String userId, String userCode, String deviceId) {
            Log.i(TAG, "NativeLocationBridge: Received session for user " + userCode + " (ID: " + userId + ")");
            SharedPreferences prefs = activity.getSharedPreferences("pth_attendance_prefs", Context.MODE_PRIVATE);
            prefs.edit()
                    .putString("auth_token", token != null ? token : "")
                    .putString("user_id", userId != null ? userId : "")
                    .putString("user_code", userCode != null ? userCode : "")
                    .putString("device_id", deviceId != null ? deviceId : "")
                    .putBoolean("tracking_enabled", true)
                    .apply();
            SharedPreferences devicePrefs = activity.getSharedPreferences("pth_attendance_device_prefs", Context.MODE_PRIVATE);
            devicePrefs.edit()
                    .putString("user_id", userId != null ? userId : "")
                    .putString("user_code", userCode != null ? userCode : "")
                    .putString("device_id", deviceId != null ? deviceId : "")
                    .apply();
            activity.startBackgroundLocationService();
        }

        @JavascriptInterface
        public String getDiagnostics() {
            try {
                JSONObject diag = new JSONObject();
                SharedPreferences prefs = activity.getSharedPreferences("pth_attendance_prefs", Context.MODE_PRIVATE);
                SharedPreferences devicePrefs = activity.getSharedPreferences("pth_attendance_device_prefs", Context.MODE_PRIVATE);

                // Uses the device file's flag and falls back to the app file only when the device
                // key is absent. startBackgroundLocationService instead requires both, so with app
                // false and device true this reports true while the service stays off.
                boolean trackingEnabled = devicePrefs.getBoolean("tracking_enabled", prefs.getBoolean("tracking_enabled", true));
                boolean isEnrolled = devicePrefs.getBoolean("is_enrolled", false) && !devicePrefs.getString("device_token", "").isEmpty();
                boolean isAuthorized = devicePrefs.getBoolean("is_authorized", true);
                // These are static fields of BackgroundLocationService, so they hold whatever that
                // service last set in this process.
                boolean serviceRunning = BackgroundLocationService.isServiceRunning;
                
                android.location.LocationManager lm = (android.location.LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                boolean gpsEnabled = lm != null && lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
                
                boolean fineLocationGranted = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                // Defaults to true before Android 10, where no separate background permission
                // exists.
                boolean backgroundLocationGranted = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    backgroundLocationGranted = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
                }

                // Battery optimization check
                boolean batteryOptIgnored = false;
                android.os.PowerManager pm = (android.os.PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    batteryOptIgnored = pm.isIgnoringBatteryOptimizations(activity.getPackageName());
                }
                diag.put("tracking_enabled", trackingEnabled);
                diag.put("is_enrolled", isEnrolled);
                diag.put("is_authorized", isAuthorized);
                diag.put("device_id", devicePrefs.getString("device_id", prefs.getString("device_id", "")));
                diag.put("service_running", serviceRunning);
                diag.put("gps_enabled", gpsEnabled);
                diag.put("fine_location_permission", fineLocationGranted);
                diag.put("background_location_permission", backgroundLocationGranted);
                diag.put("battery_optimization_ignored", batteryOptIgnored);
                diag.put("last_gps_fix", BackgroundLocationService.lastFixTimestamp);
                diag.put("last_latitude", BackgroundLocationService.lastLatitude);
                diag.put("last_longitude", BackgroundLocationService.lastLongitude);
                diag.put("last_accuracy", BackgroundLocationService.lastAccuracy);
                diag.put("last_server_sync", BackgroundLocationService.lastSyncTimestamp);
                diag.put("last_server_response", BackgroundLocationService.lastServerResponse);
                diag.put("pending_offline_points", BackgroundLocationService.getOfflineQueueLength(activity));
                diag.put("battery_pct", BackgroundLocationService.currentBatteryPct);
                diag.put("network_status", BackgroundLocationService.currentNetworkStatus);
                diag.put("user_id", devicePrefs.getString("user_id", prefs.getString("user_id", "")));
                diag.put("user_code", devicePrefs.getString("user_code", prefs.getString("user_code", "")));
                return diag.toString();
            } catch (Exception e) {
                // Any failure returns a one-field JSON object carrying the exception message
                // instead of the report.
                return "{\"error\":\"" + e.getMessage() + "\"}";
            }
        }

        /**
         * Returns true if:
         *  - Battery optimization is already ignored AND
         *  - Fine location permission is granted
         */
        @JavascriptInterface
        public boolean isBackgroundSetupComplete() {
            boolean batteryOk = false;
            android.os.PowerManager pm = (android.os.PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                batteryOk = pm.isIgnoringBatteryOptimizations(activity.getPackageName());
            }
            boolean locationOk = ContextCompat.checkSelfPermission(activity,
                    android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            // Background-location permission is not part of this check;
            // isBackgroundLocationGranted reports it separately.
            return batteryOk && locationOk;
        }

        @JavascriptInterface
        public boolean isBatteryOptIgnored() {
            android.os.PowerManager pm = (android.os.PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            return pm != null && pm.isIgnoringBatteryOptimizations(activity.getPackageName());
        }

        @JavascriptInterface
        public boolean isBackgroundLocationGranted() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return ContextCompat.checkSelfPermission(activity,
                        android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
            }
            // Before Android 10, fine location is used in its place because it also covers
            // background access.
            return ContextCompat.checkSelfPermission(activity,
                    android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }

        /**
         * One-tap setup: requests battery optimization exemption first,
         * otherwise background location, otherwise opens the app settings.
         */
        @JavascriptInterface
        public void requestBackgroundSetup() {
            // Performs one step per call and returns after starting it, so the page calls again to
            // move to the next step. If starting a step throws, it falls through to the next one.
            // A background-location answer reaches onRequestPermissionsResult with
            // BG_PERMISSION_REQ_CODE, which starts the service.
            activity.runOnUiThread(() -> {
                android.os.PowerManager pm = (android.os.PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                if (pm != null && !pm.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                    try {
                        android.content.Intent biIntent = new android.content.Intent(
                                android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        biIntent.setData(android.net.Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(biIntent);
                        return;
                    } catch (Exception e) {
                        Log.w(TAG, "Could not open battery optimization request: " + e.getMessage());
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (ContextCompat.checkSelfPermission(activity,
                            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        try {
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{ Manifest.permission.ACCESS_BACKGROUND_LOCATION },
                                    BG_PERMISSION_REQ_CODE);
                            return;
                        } catch (Exception e) {
                            Log.w(TAG, "Could not request background location: " + e.getMessage());
                        }
                    }
                }

                // Reached only when battery optimisation is already ignored, background location
                // is granted or not applicable, or an earlier step failed to start.
                try {
                    android.content.Intent settingsIntent = new android.content.Intent(
                            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    settingsIntent.setData(android.net.Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(settingsIntent);
                } catch (Exception ignored) {}
            });
        }

        @JavascriptInterface
        public void openAppSettings() {
            try {
                android.content.Intent settingsIntent = new android.content.Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                settingsIntent.setData(android.net.Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(settingsIntent);
            } catch (Exception ignored) {}
        }

        @JavascriptInterface
        public void requestIgnoreBatteryOptimizations() {
            try {
                android.content.Intent intent = new android.content.Intent();
                String packageName = activity.getPackageName();
                android.os.PowerManager pm = (android.os.PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                // The exemption screen opens only while the app is still optimised; otherwise a
                // toast, posted to the UI thread, says it is already off.
                if (pm != null && !pm.isIgnoringBatteryOptimizations(packageName)) {
                    intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + packageName));
                    activity.startActivity(intent);
                } else {
                    activity.runOnUiThread(() ->
                        Toast.makeText(activity, "Battery optimization is already disabled for PTH Attendance", Toast.LENGTH_SHORT).show()
                    );
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed requesting battery optimization ignore: " + e.getMessage());
            }
        }

        @JavascriptInterface
        public void updateTrackingState(boolean enabled) {
            // Update tracking flag in the app preferences
            SharedPreferences prefs = activity.getSharedPreferences("pth_attendance_prefs", Context.MODE_PRIVATE);
            // Both files are written so that the AND check in startBackgroundLocationService
            // follows this choice. Enabling still needs is_authorized to be true.
            prefs.edit().putBoolean("tracking_enabled", enabled).apply();

            // Update tracking flag in the device preferences
            SharedPreferences devicePrefs = activity.getSharedPreferences("pth_attendance_device_prefs", Context.MODE_PRIVATE);
            devicePrefs.edit().putBoolean("tracking_enabled", enabled).apply();

            if (enabled) {
                activity.startBackgroundLocationService();
            } else {
                activity.stopBackgroundLocationService();
            }
        }

        @JavascriptInterface
        public void startLocationService() {
            // Leaves the preferences unchanged, so the start is skipped when tracking is disabled
            // or the device is not authorized.
            activity.startBackgroundLocationService();
        }

        @JavascriptInterface
        public void stopLocationService() {
            // Leaves the preferences unchanged, so the next onResume restarts the service if
            // tracking is still enabled.
            activity.stopBackgroundLocationService();
        }

        /**
         * Downloads the APK in the background on the native layer and installs it automatically.
         */
        @JavascriptInterface
        public void downloadAndInstallApk(String apkUrl) {
            // Runs on the bridge thread, so the in-progress check in startApkDownloadAndInstall
            // runs there too, and the download itself moves to its own worker.
            activity.startApkDownloadAndInstall(apkUrl);
        }
    }
}
