package com.crashlytics.android.ndk;

import android.content.res.AssetManager;

/**
 * The native crash handler.
 */
interface NativeApi {
    /**
     * Installs the handler, which writes a crash to {@code crashFilePath}; true when it took it.
     */
    boolean initialize(String crashFilePath, AssetManager assetManager);
}
