package com.crashlytics.android;

import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

/**
 * The identifiers of this installation and device.
 */
final class IdManager {
    enum DeviceIdentifierType {
        ANDROID_ID
    }

    /** The app installation UUID, made on first use and kept. */
    synchronized String getInstallationUuid() {
        SharedPreferences prefs = Utils.getPreferences();
        String uuid = prefs.getString("crashlytics.installation.id", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("crashlytics.installation.id", uuid).commit();
        }
        return uuid;
    }

    /** The device identifiers that can be read. */
    Map<DeviceIdentifierType, String> getDeviceIdentifiers() {
        Map<DeviceIdentifierType, String> ids = new EnumMap<DeviceIdentifierType, String>(DeviceIdentifierType.class);
        String androidId = Settings.Secure.getString(Crashlytics.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (androidId != null) {
            ids.put(DeviceIdentifierType.ANDROID_ID, androidId);
        }
        return ids;
    }
}
