package com.crashlytics.android.core;

/**
 * Gives Core the data of a crash that Core did not see itself.
 */
public interface CrashEventDataProvider {
    /** The crash event data, or null when there is none. */
    String getCrashEventData();
}
