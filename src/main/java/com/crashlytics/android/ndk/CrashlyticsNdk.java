package com.crashlytics.android.ndk;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import com.crashlytics.android.core.CrashEventDataProvider;
import com.crashlytics.android.core.CrashlyticsCore;
import com.crashlytics.android.core.CrashlyticsKitBinder;

/**
 * The NDK kit: captures native crashes and hands the previous run's crash to Core.
 */
public class CrashlyticsNdk implements CrashEventDataProvider {
    private String crashEventData;

    /**
     * Takes the previous run's crash file, clears the crash files, hands the native handler a new
     * one and binds this kit to {@code core}. Returns whether the native handler took the file.
     */
    public boolean start(Context context, CrashlyticsCore core) {
        CrashFileManager files = new FolderCrashFileManager(new File(context.getFilesDir(), ".crashlytics-ndk"));
        File last = files.getLastWrittenCrashFile();
        if (last != null) {
            try {
                crashEventData = new String(Files.readAllBytes(last.toPath()), "UTF-8");
            } catch (IOException e) {
                Log.e("CrashlyticsNdk", "Could not read crash file " + last, e);
            }
        }
        files.clearCrashFiles();

        boolean initialized = new JniNativeApi().initialize(files.getNewCrashFile().getPath(), context.getAssets());
        new CrashlyticsKitBinder().bindCrashEventDataProvider(core, this);
        return initialized;
    }

    @Override
    public String getCrashEventData() {
        return crashEventData;
    }
}
