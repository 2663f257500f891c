/*
 * Runs one end-to-end start from system properties: TestApp.enroll launches and enrolls the app,
 * and startRequestedService runs the last service start the app asked for. feedFix then waits for
 * the server's answer to one fix before the bridge's diagnostics are printed.
 */
package com.solridex.attendance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The start command's launcher (stubs/run; surefire's default run leaves it out): a first start of the
 * app against the server at -Dpth.server, enrolled with -Dpth.token and -Dpth.user, then one location
 * fix synced and the bridge's getDiagnostics() printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() {
        // A property left unset comes through here as null.
        MainActivity activity = TestApp.enroll(System.getProperty("pth.server"), System.getProperty("pth.token"), System.getProperty("pth.user"));
        ServiceController<BackgroundLocationService> service = TestApp.startRequestedService();
        System.out.println("PTH Attendance: sync answered " + TestApp.feedFix(24.4539, 54.3773));
        System.out.println("PTH Attendance: getDiagnostics() = " + TestApp.bridge(activity).getDiagnostics());
        service.destroy();
    }
}
