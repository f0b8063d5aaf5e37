/*
 * Checks that an uncaught exception on a background thread gets a crash report to the backend
 * before the process exits with status 1. A SecurityManager permits everything except exit, where
 * it throws ExitTrapped holding the exit status and the number of reports received so far. The
 * test catches that on the main thread, restores the security manager, and checks the report's
 * fields against the signed-in user, the store and the earlier log.
 */
package io.dalvimex.snappy.client.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.security.Permission;

import io.dalvimex.snappy.AppTest;
import io.dalvimex.snappy.client.main.activity.store_tab.StoreHomeActivity;

public class CrashReportTest extends AppTest {

    /** Thrown instead of ending the JVM when the app calls System.exit. */
    private static final class ExitTrapped extends SecurityException {
        /**
         * The status passed to System.exit.
         */
        final int status;
        /**
         * The backend's crash-report count at the moment exit was called, which shows whether the
         * report arrived before exit or only after it.
         */
        final int reportsAtExit;

        ExitTrapped(int status, int reportsAtExit) {
            super("System.exit(" + status + ")");
            this.status = status;
            this.reportsAtExit = reportsAtExit;
        }
    }

    @Test
    public void anUncaughtExceptionIsReportedThenTheProcessEnds() throws Exception {
        StoreHomeActivity home = launchSignedIn();
        until("the store home to load", () -> !home.isBlockLoading());
        // The exception escapes run, so it reaches the thread's uncaught-exception handler.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("worker failed");
        });
        ExitTrapped exit = null;
        // Every permission check passes, so the app runs as normal; only checkExit is intercepted.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                // Throwing here stops System.exit on the calling thread, so the test keeps running
                // and the exception unwinds to the catch below.
                throw new ExitTrapped(status, backend.crashReports().size());
            }
        });
        try {
            // The app's handler hands the report to the main thread, which runs it next.
            worker.start();
            // Joining first ensures the handler has run on the worker before the main thread's
            // queued work is run.
            worker.join();
            settle();
        } catch (ExitTrapped e) {
            exit = e;
        } finally {
            // Cleared in finally, so later tests never run under this manager, even when an
            // assertion or another exception ends the try.
            System.setSecurityManager(null);
        }
        // If exit was never called, exit is still null here and this line throws a
        // NullPointerException.
        assertEquals(1, exit.status);
        // A count of 1 at exit means the report was delivered before the process was told to end.
        assertEquals(1, exit.reportsAtExit);
        JsonObject report = backend.crashReports().get(0);
        assertEquals("CP", report.get("appName").getAsString());
        assertEquals("1.5.4", report.get("appVersion").getAsString());
        assertEquals("ANDROID", report.get("osType").getAsString());
        assertEquals(Integer.toString(Build.VERSION.SDK_INT), report.get("osVersion").getAsString());
        assertEquals(ErrorHandler.getModel(), report.get("deviceModel").getAsString());
        assertEquals("u1001", report.get("userId").getAsString());
        assertEquals("9026", report.get("storeId").getAsString());
        // The log holds what the app logged before, e.g. the store's unanswered service call.
        assertTrue(report.get("stackTrace").getAsString().contains("/v1/order/servicerequest"));
    }
}
