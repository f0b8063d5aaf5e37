/*
 * Builds a crash report from device, app and session details plus a dump of the system log, sends
 * it through SnappyRESTClient, then ends the process with exit status 1. ClientApplication calls
 * report from its uncaught-exception handler on the main thread.
 */
package io.dalvimex.snappy.client.main;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StrictMode;

import io.dalvimex.snappy.client.model.CrashReport;
import io.dalvimex.snappy.util.SnappyRESTClient;

import java.io.IOException;
import java.io.InputStreamReader;

public class ErrorHandler {

    public static void report(ClientApplication app) {
        // Lifts StrictMode restrictions on this thread because report runs on the main thread,
        // where the crash upload and the log read could otherwise trip StrictMode checks.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        SnappyRESTClient.reportCrash(app, extractLog(app));
        System.exit(1);
    }

    private static CrashReport extractLog(ClientApplication app) {
        char[] buffer = new char[10000];
        StringBuilder crashLog = new StringBuilder();
        Process process = null;
        CrashReport crashReport = CrashReport.newBuilder();
        InputStreamReader reader = null;
        try {
            try {
                // -d dumps the current log and exits, so the read loop below ends at end of
                // stream; if exec fails, the rethrown IOException reaches the outer catch before
                // any metadata is set, and the report carries only the failure message.
                process = Runtime.getRuntime().exec("logcat -d -v time");
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
            reader = new InputStreamReader(process.getInputStream());
            crashReport
                    .setAppName("CP")
                    .setDeviceModel(getModel())
                    .setAppVersion(getVersion(app))
                    .setOsType("ANDROID")
                    .setOsVersion(Build.VERSION.SDK_INT + "");
            // User and store ids are added only for a signed-in user; with no current store the
            // store id is an empty string.
            if(SnappySingleton.getUser() != null) {
                String userId = SnappySingleton.getUser() != null ? SnappySingleton.getUser().getId() : "";
                String storeId = SnappySingleton.getStore() != null ? SnappySingleton.getStore().getStoreId() : "";
                crashReport
                        .setUserId(userId)
                        .setStoreId(storeId);
            }
            int numRead = 0;
            // Reads in chunks of up to 10,000 chars until read returns -1, appending only the
            // numRead chars actually filled.
            while ((numRead = reader.read(buffer, 0, buffer.length)) != -1) {
                crashLog.append(buffer, 0, numRead);
            }
            reader.close();
        } catch (IOException e) {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                }
            }
            return crashReport.setStackTrace("Failed: Generate log report failed, can't read log from logcat !!!!");
        }
        return crashReport.setStackTrace(crashLog.toString());
    }

    public static String getModel() {
        String model = Build.MODEL;
        // If the model does not start with the the string of the manufacture, list them together
        if (!model.startsWith(Build.MANUFACTURER)) {
            model = Build.MANUFACTURER + " " + model;
        }
        return model;
    }

    public static String getVersion(ClientApplication app) {
        PackageManager manager = app.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(app.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // -1 marks a failed package lookup.
        return info == null ? "-1" : info.versionName;
    }


}
