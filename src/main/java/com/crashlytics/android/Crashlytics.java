package com.crashlytics.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.File;

/**
 * The library's entry point: the app starts it with {@link #start(Context)}.
 */
public final class Crashlytics {
    private static final Crashlytics INSTANCE = new Crashlytics();

    /** The application context, kept by the start. */
    private static Context context;

    private boolean debugMode;
    private IdManager idManager;
    /** Loads the settings off the calling thread. */
    Thread loader;
    /** The loaded settings, or null until they are loaded. */
    volatile CrashlyticsSettings settings;

    public static Crashlytics getInstance() {
        return INSTANCE;
    }

    public boolean getDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /**
     * Starts the library for the app of {@code context} and loads its settings in the background,
     * since network I/O is forbidden on the main thread.
     */
    public static void start(Context context) {
        Crashlytics.context = context.getApplicationContext();
        INSTANCE.idManager = new IdManager();

        PackageInfo info;
        try {
            info = Crashlytics.context.getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Utils.logError("Could not read the version of " + getPackageName(), e);
            return;
        }

        final CrashlyticsSettings settings = new CrashlyticsSettings(
                getMetaData("com.crashlytics.ApiKey"), getPackageName(), String.valueOf(info.versionCode),
                info.versionName);
        INSTANCE.loader = new Thread(new Runnable() {
            @Override
            public void run() {
                if (settings.load()) {
                    INSTANCE.settings = settings;
                }
            }
        }, "Crashlytics settings");
        INSTANCE.loader.start();
    }

    IdManager getIdManager() {
        return idManager;
    }

    /** The application context. */
    static Context getContext() {
        return context;
    }

    /** The app's package name. */
    static String getPackageName() {
        return context.getPackageName();
    }

    /** The app's label. */
    static String getAppLabel() {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }

    /** A meta-data value of the app's manifest, or "" when it is absent. */
    static String getMetaData(String key) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? "" : metaData.getString(key, "");
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The folder of the settings cache. */
    static File getSettingsCacheDir() {
        return context.getFilesDir();
    }

    /** The base URL of the settings API. */
    static String getApiEndpoint() {
        return getMetaData("com.crashlytics.ApiEndpoint");
    }

    public static String getCrashlyticsVersion() {
        return "1.0.0";
    }
}
