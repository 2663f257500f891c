/*
 * Drives MainActivity's self-update path under Robolectric against a local AttendanceServer that
 * serves files from a temporary folder. setUp builds two minimal real APKs with aapt2 plus one
 * non-APK file, gives the app's own package info a signing certificate, and allows package
 * installs. ShadowArchiveParser gives every parsed archive the certificate held in its static
 * signer field. The tests check the page callbacks and the installer intent for a good download,
 * the error callback and toast for a missing file, deletion and a toast for each refused archive,
 * and the wait for install permission that ends on a later resume.
 */
package com.solridex.attendance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.solridex.attendance.stubs.AttendanceServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 11: the self-update, downloaded from the stand-in update server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ApkUpdateTest.ShadowArchiveParser.class)
public class ApkUpdateTest {
    /**
     * Given both to the app's own package info and, by default, to every parsed archive, so
     * pth.apk passes the signature comparison.
     */
    private static final Signature APP_CERT = new Signature("0a0b0c0d");
    private Path dir;
    private AttendanceServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("updates");
        // Three archives: one with the app's package name, one with another package name, and a
        // text file that no parser accepts.
        apk("pth.apk", "com.solridex.attendance");
        apk("other.apk", "com.example.other");
        Files.writeString(dir.resolve("garbage.apk"), "not an apk");
        // Port 0 lets the server take a free port, read back through server.port().
        server = new AttendanceServer(0, dir, List.of());
        controller = TestApp.launch();
        activity = controller.get();
        while (shadowOf(activity).getNextStartedActivity() != null) {} // the permission request of the start
        // Set after launch on the package info that the activity's package manager returns, so the
        // signature comparison finds a certificate for the installed app.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signedBy(APP_CERT);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Reset for every test because refusedUpdatesAreDeleted swaps in another certificate and
        // the field is static.
        ShadowArchiveParser.signer = APP_CERT;
        // FileProvider keeps the roots it read; each test here has other external-files folders.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Needs aapt2 on the PATH and the framework resources at that path; a non-zero exit fails
     * setUp.
     */
    private void apk(String name, String packageName) throws Exception {
        Path manifest = Files.writeString(dir.resolve(name + ".xml"), "<manifest package=\"" + packageName + "\"/>");
        Process aapt2 = new ProcessBuilder("aapt2", "link", "-o", dir.resolve(name).toString(), "--manifest", manifest.toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk").inheritIO().start();
        assertEquals(0, aapt2.waitFor());
    }

    private static SigningInfo signedBy(Signature cert) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {cert});
        return info;
    }

    /** Asks the bridge for the update and returns the callbacks that the page got, in order. */
    private List<String> download(String file) throws InterruptedException {
        // Polls at most 500 times: each round runs one main-looper task, or sleeps 20 ms when the
        // looper is idle, so the sleeping is capped near 10 s. Only a change of the last evaluated
        // script is recorded, so a repeated identical callback appears once; the loop stops at the
        // first Complete or Error callback.
        TestApp.bridge(activity).downloadAndInstallApk("http://127.0.0.1:" + server.port() + "/" + file);
        List<String> callbacks = new ArrayList<>();
        for (int i = 0; i < 500 && !String.valueOf(callbacks).matches(".*onApkDownload(Complete|Error).*"); i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(20);
            else shadowOf(Looper.getMainLooper()).runOneTask();
            String last = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
            if (last != null && (callbacks.isEmpty() || !last.equals(callbacks.get(callbacks.size() - 1)))) callbacks.add(last);
        }
        return callbacks;
    }

    private File copy(String name) throws Exception {
        // Places the file under the app's external downloads folder in updates/, replacing any
        // earlier copy made in the same test.
        File target = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "updates/" + name);
        target.getParentFile().mkdirs();
        Files.copy(dir.resolve(name), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    @Test
    public void downloadedUpdateOpensThePackageInstaller() throws Exception {
        // Only two distinct scripts reach the page for this small file: progress 100, then
        // complete.
        assertEquals(List.of("window.onApkDownloadProgress && window.onApkDownloadProgress(100);",
                "window.onApkDownloadComplete && window.onApkDownloadComplete();"), download("pth.apk"));
        assertTrue(new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "updates/pth-attendance.apk").isFile());
        Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer receives a content URI from the app's FileProvider rather than a file
        // path, and the saved file name stays pth-attendance.apk whatever name was served.
        assertEquals("content://com.solridex.attendance.fileprovider/updates/pth-attendance.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void failedDownloadCallsOnApkDownloadError() throws Exception {
        List<String> callbacks = download("missing.apk");
        // The callback list is the failure message, so a wrong sequence is shown in full.
        assertTrue(callbacks.toString(), callbacks.get(callbacks.size() - 1).startsWith("window.onApkDownloadError && window.onApkDownloadError(\""));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to download update: "));
    }

    @Test
    public void refusedUpdatesAreDeleted() throws Exception {
        // pth.apk comes last because it changes the static signer; the earlier cases are refused
        // for content or package name while the signer still matches.
        String[][] cases = {{"garbage.apk", "Corrupted update package. Please retry download."},
                {"other.apk", "Security validation failed: Package name mismatch."},
                {"pth.apk", "Security validation failed: Signature mismatch."}};
        for (String[] refused : cases) {
            if (refused[0].equals("pth.apk")) ShadowArchiveParser.signer = new Signature("0e0f");
            File apk = copy(refused[0]);
            activity.installApkFile(apk);
            // Each refused archive must be gone from disk, not merely left uninstalled.
            assertFalse(refused[0], apk.exists());
            assertEquals(refused[1], ShadowToast.getTextOfLatestToast());
        }
        // None of the refused archives may start the installer.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void installWaitsForInstallPermissionAndResumes() throws Exception {
        // Without install permission the activity opens the unknown-sources settings for its own
        // package instead of the installer.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        activity.installApkFile(copy("pth.apk"));
        Intent unknownSources = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, unknownSources.getAction());
        assertEquals("package:com.solridex.attendance", unknownSources.getDataString());
        // Resuming while permission is still missing starts nothing, so the user is not sent back
        // to settings in a loop.
        controller.pause().resume();
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once permission is granted, the next resume goes on with the pending install.
        controller.pause().resume();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * Plays Android's APK parser for the archive's signing certificate: Robolectric's parser reads none
     * and finds no archive when asked for it.
     */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class ShadowArchiveParser extends ShadowApplicationPackageManager {
        static Signature signer;

        @Implementation
        @Override
        protected PackageInfo getPackageArchiveInfo(String path, int flags) {
            // The signing flags are masked out before the Robolectric parser is called so that it
            // returns the package info; a null result, as for garbage.apk, stays null.
            PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNING_CERTIFICATES & ~PackageManager.GET_SIGNATURES);
            if (info != null) info.signingInfo = signedBy(signer);
            return info;
        }
    }
}
