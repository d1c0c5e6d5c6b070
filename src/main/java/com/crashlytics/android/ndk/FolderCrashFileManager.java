/*
 * Keeps native crash files in one folder, created when the manager is built: each new file gets a
 * random UUID name ending in .ndk, the latest is the file with the greatest modification time, and
 * clearing deletes every listed entry.
 */
package com.crashlytics.android.ndk;

import java.io.File;
import java.util.UUID;

/**
 * Keeps the crash files in one folder.
 */
class FolderCrashFileManager implements CrashFileManager {
    private final File folder;

    FolderCrashFileManager(File folder) {
        this.folder = folder;
        folder.mkdirs();
    }

    @Override
    public File getNewCrashFile() {
        return new File(folder, UUID.randomUUID() + ".ndk");
    }

    @Override
    public File getLastWrittenCrashFile() {
        File last = null;
        for (File file : folder.listFiles()) {
            // Strictly greater, so among files with equal times the first one listed wins.
            if (last == null || file.lastModified() > last.lastModified()) {
                last = file;
            }
        }
        return last;
    }

    @Override
    public void clearCrashFiles() {
        for (File file : folder.listFiles()) {
            file.delete();
        }
    }
}
