/*
 * Runs CrashlyticsNdk.start on the Robolectric app's files folder, then checks what Core receives
 * through the bound provider and what is left in the folder.
 */
package com.crashlytics.android.ndk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.crashlytics.android.core.CrashlyticsCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashlyticsNdkTest {
    @Test
    public void startHandsThePreviousCrashToCoreAndTheNativeSideANewFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File folder = new File(app.getFilesDir(), ".crashlytics-ndk");
        folder.mkdirs();
        File older = new File(folder, "older.ndk");
        Files.write(older.toPath(), "older crash".getBytes(StandardCharsets.UTF_8));
        // Backdates older to 1000 ms after the epoch, so last.ndk, written just now, has the later
        // modification time and is the one read.
        older.setLastModified(1000);
        Files.write(new File(folder, "last.ndk").toPath(), "last crash".getBytes(StandardCharsets.UTF_8));

        CrashlyticsCore core = new CrashlyticsCore();
        assertTrue(new CrashlyticsNdk().start(app, core));

        assertEquals("last crash", core.getExternalCrashEventData());
        // Both old files are deleted, and nothing exists at the new crash path either.
        assertArrayEquals(new File[0], folder.listFiles());
    }

    @Test
    public void noCrashFileGivesNoCrashEventData() {
        Application app = RuntimeEnvironment.getApplication();
        CrashlyticsCore core = new CrashlyticsCore();

        // With no earlier crash file the provider is still bound, but it gives null.
        assertTrue(new CrashlyticsNdk().start(app, core));
        assertNull(core.getExternalCrashEventData());
    }
}
