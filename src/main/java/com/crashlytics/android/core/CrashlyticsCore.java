package com.crashlytics.android.core;

/**
 * The core kit, to which other kits hand their crash data.
 */
public class CrashlyticsCore {
    private CrashEventDataProvider externalCrashEventDataProvider;

    public void setExternalCrashEventDataProvider(CrashEventDataProvider provider) {
        this.externalCrashEventDataProvider = provider;
    }

    /** The external provider's crash event data, or null when there is none. */
    public String getExternalCrashEventData() {
        return externalCrashEventDataProvider == null ? null : externalCrashEventDataProvider.getCrashEventData();
    }
}
