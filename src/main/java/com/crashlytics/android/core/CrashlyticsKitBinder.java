package com.crashlytics.android.core;

import com.crashlytics.android.ndk.CrashlyticsNdk;

/**
 * Gives Core the NDK kit as its external crash event provider.
 */
public class CrashlyticsKitBinder {

    /**
     * Register NDK event data provider to Crashlytics Core.
     */
    public void bindCrashEventDataProvider(CrashlyticsCore core, CrashlyticsNdk ndkEventDataProvider) {
        core.setExternalCrashEventDataProvider(ndkEventDataProvider);
    }
}
