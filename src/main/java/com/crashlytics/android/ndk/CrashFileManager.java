package com.crashlytics.android.ndk;

import java.io.File;

/**
 * Keeps crash file storage behind one interface for all callers.
 */
interface CrashFileManager {

    /**
     * @return a new crash file
     */
    File getNewCrashFile();

    /**
     * @return the last written crash file
     */
    File getLastWrittenCrashFile();

    /**
     * Clean up any existing crash files
     */
    void clearCrashFiles();
}
