/*
 * Starts the library when the app process is created, starts the NDK kit with a new
 * CrashlyticsCore and logs what it returns, then logs one kit event. Crashlytics.start returns as
 * soon as its loader thread is running, so settings may still be loading afterwards.
 */
package com.example.crashapp;

import android.app.Application;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.crashlytics.sdk.android.answersshim.KitEvent;
import com.crashlytics.sdk.android.answersshim.KitEventLogger;

/**
 * The example app: starts the library and its NDK kit, and logs a kit event.
 */
public class ExampleApplication extends Application {
    private static final String TAG = "ExampleApp";

    @Override
    public void onCreate() {
        super.onCreate();
        Crashlytics.start(this);

        CrashlyticsCore core = new CrashlyticsCore();
        // The returned flag and the core's external crash data are only logged here.
        boolean taken = new CrashlyticsNdk().start(this, core);
        Log.i(TAG, "NDK kit took the crash file: " + taken
                + "; previous native crash: " + core.getExternalCrashEventData());

        // This logger writes kit events to logcat alone, so the event below reaches nothing else.
        KitEventLogger logger = new KitEventLogger() {
            @Override
            public void logKitEvent(KitEvent kitEvent) {
                Log.i(TAG, "Kit event logged: " + kitEvent.getEventName());
            }
        };
        logger.logKitEvent(new KitEvent("app_started"));
    }
}
