/*
 * Loads the "crashlytics" native library once, when the class initializes, and passes initialize
 * calls straight to its native init function.
 */
package com.crashlytics.android.ndk;

import android.content.res.AssetManager;

class JniNativeApi implements NativeApi {
    static {
        System.loadLibrary("crashlytics");
    }

    @Override
    public boolean initialize(final String crashFilePath, final AssetManager assetManager) {
        return nativeInit(crashFilePath, assetManager);
    }

    /**
     * The asset manager is declared as Object here, and the native boolean result is returned
     * unchanged.
     */
    private native boolean nativeInit(String crashFilePath, Object assetManager);
}
