/*
 * Holds the fields of one crash report upload as public strings. newBuilder starts an empty
 * report, and each setter stores its value and returns the same object, so the calls chain. Any
 * field that is never set stays null.
 */
package io.dalvimex.snappy.client.model;

/**
 * Body of the crash report upload. Built with chained setters, as ErrorHandler does.
 */
public class CrashReport {
    public String appName;
    public String deviceModel;
    public String appVersion;
    public String osType;
    public String osVersion;
    public String userId;
    public String storeId;
    public String stackTrace;

    /**
     * Each call gives a new, empty report, so no state is shared between reports.
     */
    public static CrashReport newBuilder() {
        return new CrashReport();
    }

    /**
     * Returns this rather than a copy, so a whole chain of setters fills one object.
     */
    public CrashReport setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public CrashReport setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
        return this;
    }

    public CrashReport setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
    }

    public CrashReport setOsType(String osType) {
        this.osType = osType;
        return this;
    }

    public CrashReport setOsVersion(String osVersion) {
        this.osVersion = osVersion;
        return this;
    }

    public CrashReport setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public CrashReport setStoreId(String storeId) {
        this.storeId = storeId;
        return this;
    }

    public CrashReport setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
        return this;
    }
}
