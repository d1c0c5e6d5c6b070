package com.crashlytics.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources.NotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Map;

import javax.crypto.Cipher;

import org.json.JSONObject;

import com.crashlytics.android.IdManager.DeviceIdentifierType;

/**
 * Loads settings from the server
 */
final class CrashlyticsSettings {
    /** The loaded settings. */
    private JSONObject settings;
    /** API key. */
    private String apiKey;
    /** App identifier. */
    private String appIdentifier;
    /** Bundle version. */
    private String bundleVersion;
    /** Short bundle version. */
    private String shortBundleVersion;
    /** Device state sent along with the settings request. */
    private int deviceState;
    /** Status of the app as reported by the server. */
    private String status;
    
    public CrashlyticsSettings(String apiKey, String appIdentifier, String bundleVersion,
            String shortBundleVersion) {
        this.apiKey = apiKey;
        this.appIdentifier = appIdentifier;
        this.bundleVersion = bundleVersion;
        this.shortBundleVersion = shortBundleVersion;
        
        this.deviceState = Utils.getDeviceState();
    }

    /**
     * Ensures the latest settings are loaded. Returns true if successful,
     * false otherwise.
     */
    final boolean load() {
        try {
            if (!Crashlytics.getInstance().getDebugMode()) {
                // Outside debug mode an unexpired cache is tried first. In debug mode the cache is
                // skipped and settings always come from the network.
                settings = readCachedSettings(false);
            }

            if (settings == null) {
                // This sets settings and status only on a 200 response whose identifier matches this
                // app. Otherwise settings stays null.
                fetchSettings();

                if (settings != null) {
                    // Status "new" means the app has to be registered through registerApp()
                    // before its settings are usable.
                    if (status.equals("new")) {
                        if (!registerApp()) {
                            return false;
                        }

                        // Settings are fetched again after registration so they reflect the
                        // registered app.
                        fetchSettings();
                    }

                    // If cache_duration is absent, getInt throws and the method returns false
                    // through the catch below.
                    if (status.equals("new") || settings.getInt("cache_duration") <= 0) {
                        Utils.logDebug("Desired cache duration is 0 or status is new. Skipping caching.");
                    } else {
                        // settings are not cached in debug mode
                        if (!Crashlytics.getInstance().getDebugMode() && !cacheSettings()) {
                            // A failed cache write makes the whole load report failure, even
                            // though settings are already in memory.
                            return false;
                        }                    
                    }
                }
            }

            if (settings == null) {
                // As a last resort an expired cache is accepted, so reporting can go on while the
                // network is unavailable.
                settings = readCachedSettings(true);
            }

            if (settings != null) {
                Utils.logDebug("Loaded settings: " + settings.toString());
            }

            return settings != null;
        } catch (Exception e) {
            Utils.logError(
                    "Unknown network error while loading Crashlytics settings. "
                    + "Crashes will be cached until the network is available.",
                    e
            );
            return false;
        }
    }

    /**
     * Writes the loaded settings to the cache file.
     */
    private boolean cacheSettings() {
        try {        
            // This file name must match the one read in readCachedSettings.
            File cacheFile = new File(Crashlytics.getSettingsCacheDir(), "com.crashlytics.settings.json");
            FileOutputStream cacheOs = new FileOutputStream(cacheFile);
            // The written JSON includes the validUntil added by fetchSettings(), so expiry carries
            // across restarts. Bytes use the platform default charset.
            try {
                cacheOs.write(settings.toString().getBytes());
            } finally {
                cacheOs.close();
            }

            return true;
        } catch (Exception e) {
            Utils.logError("Failed to cache settings", e);
        }
        
        return false;
    }

    /**
     * Reads the cached settings; expired settings are only returned when
     * {@code acceptExpired} is true.
     */
    private static JSONObject readCachedSettings(boolean acceptExpired) {
        Utils.logDebug("Locating cached settings...");

        try {
            File f = new File(Crashlytics.getSettingsCacheDir(), "com.crashlytics.settings.json");
            if (!f.exists()) {
                Utils.logDebug("No cached settings found.");
                return null;
            }

            String jsonString = Utils.streamToString(new FileInputStream(f));
            JSONObject json = new JSONObject(jsonString);
            // A cache without validUntil is returned whether or not acceptExpired is set.
            if (!json.has("validUntil")) {
                Utils.logDebug("Cached settings are missing a validUntil date.");
                return json;
            } else {
                // validUntil is in epoch milliseconds. It is rejected once past unless acceptExpired
                // is true.
                if (json.getLong("validUntil") < System.currentTimeMillis() && !acceptExpired) {
                    Utils.logDebug("Cached settings have expired.");
                    return null;
                } else {
                    return json;
                }
            }
        } catch (Exception e) {
            Utils.logError("Failed to fetch cached settings", e);
            return null;
        }
    }

    /**
     * Fetches the settings from the server.
     */
    private boolean fetchSettings() throws Exception {
        // Only the app identifier and shortBundleVersion are URL-encoded. The other values are
        // inserted as they are.
        String url = String.format(
                "%s/api/v2/keys/%s/platforms/android/apps/%s/settings.json?libVersion=%s&bundleVersion=%s",
                Crashlytics.getApiEndpoint(),
                apiKey,
                URLEncoder.encode(this.appIdentifier, "UTF-8"),
                Crashlytics.getCrashlyticsVersion(),
                bundleVersion);

        // The parameter is added only for a non-empty short version.
        if (shortBundleVersion != null && !shortBundleVersion.equals("")) {
            url = String.format("%s&shortBundleVersion=%s",
                    url,
                    URLEncoder.encode(this.shortBundleVersion, "UTF-8"));
        }

        HttpURLConnection conn = Utils.openConnection(new URL(url));
        
        // deviceState was captured once in the constructor, so the header does not track later
        // state changes.
        conn.addRequestProperty("X-CRASHLYTICS-DEVICE-STATE", String.valueOf(this.deviceState));
        // encryptDeviceIds() yields an empty string when the cipher or the encryption fails, so the
        // header can be sent empty.
        conn.addRequestProperty("X-CRASHLYTICS-D", encryptDeviceIds());
        
        // The code stays -1 when connecting throws. It then takes the non-200 branch and is logged
        // as -1.
        int responseCode = -1;

        try {
            Utils.logDebug("Loading settings from " + url);

            conn.connect();
            responseCode = conn.getResponseCode();
        } catch (Exception e) {
            Utils.logError(
                "Network error while loading Crashlytics settings. "
                + "Crashes will be cached until the network is available. "
                + "[URL=" + url + "]",
                e);
        }

        boolean result = false;

        if (responseCode == HttpURLConnection.HTTP_OK) {
            String responseData = Utils.streamToString(conn.getInputStream());

            if (responseData != null) {
                JSONObject json = new JSONObject(responseData);
                String identifier = json.getString("identifier");

                // A response for another identifier is ignored. The result stays false and settings
                // and status keep their values.
                if (identifier.equals(this.appIdentifier)) {
                    this.status = json.getString("status");
                    
                    // Only the "settings" object is kept. The status is held separately in status.
                    settings = new JSONObject(responseData).getJSONObject("settings");
                    if (settings.has("cache_duration")) {
                        // The 1000L forces long arithmetic so large durations don't overflow int.
                        // Example: cache_duration 3600 gives now + 3,600,000 ms.
                        settings.put("validUntil",
                                System.currentTimeMillis() + (settings.getInt("cache_duration") * 1000L));
                    }
                    
                    result = true;
                }
            } else {
                Utils.logError("Settings response data is null.", null);
            }
        } else {
            Utils.logError("Settings response code in invalid: "+ responseCode, null);
        }

        return result;
    }

    /**
     * Encrypt the device IDs we will pass along in the HTTP header
     */
    private String encryptDeviceIds() {
        Cipher encryptCipher = null;

        try {
        	// create the key
        	String secSuf = new StringBuffer(new String(new char[] { 'x', 'x', 'x' })).reverse().toString();
            // Every literal dot in the app identifier is replaced; the regex is escaped. Example:
            // apiKey "K", appIdentifier "a.b" gives "K" + "a" + secSuf + "b".
            String k = this.apiKey + this.appIdentifier.replaceAll("\\.", secSuf);
            encryptCipher = Utils.createCipher(Cipher.ENCRYPT_MODE, Utils.createKey(k));        	
        } catch (GeneralSecurityException e) {
            Utils.logError("Could not create cipher to encrypt headers.", e);
            // With no cipher the device IDs are not sent at all.
            return "";
        }
        
        JSONObject data = new JSONObject();
        
        // get IDs from IdManager
        IdManager idManager = Crashlytics.getInstance().getIdManager();
        try {
            // The JSON key is the lowercased constant, "application_installation_uuid".
            data.put("APPLICATION_INSTALLATION_UUID".toLowerCase(), idManager.getInstallationUuid());
        } catch (Exception e) {
            Utils.logError("Could not write application id to JSON", e);
        }
        
        for (Map.Entry<DeviceIdentifierType, String> entry : idManager.getDeviceIdentifiers().entrySet()) {
            try {
                // Each key is the identifier type's enum name in lower case. An entry that fails
                // is logged and skipped.
                data.put(entry.getKey().name().toLowerCase(), entry.getValue());
            } catch (Exception e) {
                Utils.logError("Could not write value to JSON: " + entry.getKey().name(), e);
            }
        }

        // encrypt JSON string bytes
        String ids = "";
        try {
            // With no IDs collected nothing is encrypted and the result stays empty.
            if (data.length() > 0) {
                ids = Utils.toHex(encryptCipher.doFinal(data.toString().getBytes()));
            }
        } catch (GeneralSecurityException e) {
            Utils.logError("Could not encrypt IDs", e);
        }
        
        return ids;
    }
    
    /**
     * Posts the app's name and icons to the configuration URL.
     */
    private boolean registerApp() {
        Context c = Crashlytics.getContext();
        
        // These remain empty arrays when no icon resource is found or it is no bitmap, and the form
        // parts below are then sent with no content.
        byte[] icon32 = new byte[0];
        byte[] icon64 = new byte[0];
        byte[] icon128 = new byte[0];
        
        int iconResId = c.getApplicationContext().getApplicationInfo().icon;
        
        try {
            // Fetch our app icon and extract 3 scaled icon blobs
            InputStream is = c.getResources().openRawResource(iconResId);
            
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The icon is decoded at full size and scaled afterwards.
            opts.inSampleSize = 1;

            Bitmap icon = BitmapFactory.decodeStream(is, null, opts);
            is.close();
            // An XML, vector or adaptive icon decodes to no bitmap and is handled as no icon.
            if (icon == null) {
                throw new NotFoundException("The app icon is not a bitmap");
            }
            
            // Scaling is done without filtering.
            Bitmap icon32Bmp = Bitmap.createScaledBitmap(icon, 32, 32, false);
            Bitmap icon64Bmp = Bitmap.createScaledBitmap(icon, 64, 64, false);
            Bitmap icon128Bmp = Bitmap.createScaledBitmap(icon, 128, 128, false);
            
            icon32 = Utils.toPng(icon32Bmp);
            icon64 = Utils.toPng(icon64Bmp);
            icon128 = Utils.toPng(icon128Bmp);
        } catch (NotFoundException e) {
            Utils.logDebug("Crashlytics didn't find an icon " + Crashlytics.getPackageName());
        } catch (IOException e) {
            Utils.logError("Could not close the app icon", e);
        }

        URL url = null;
        String u = null;
        try {
            // configure_url comes from the settings just fetched with status "new". A null URL
            // fails in new URL and ends the call with false.
            u = this.getString("configure_url", null);
            String endpoint = Crashlytics.getMetaData("com.crashlytics.ApiEndpoint");
            // A non-empty com.crashlytics.ApiEndpoint value is passed to Utils.rebaseUrl
            // together with the URL.
            if (endpoint.length() > 0) {
                u = Utils.rebaseUrl(endpoint, u);
            }
            
            url = new URL(u);
        } catch (Exception e) {
            Utils.logError("Could not complete Crashlytics configuration call, invalid URL: " + u, e);
            return false;
        }
        
        // create our multipart post request start section
        String boundary = "uyojvw4tl243hjlkjht2luhkljsdhglkj";
        StringBuffer start = new StringBuffer();
        // Each text part opens with CRLF, "--" and the boundary, then its headers and a blank
        // line, then the value.
        start.append(String.format(
                "\r\n--%s\r\n"
                + "Content-Disposition: form-data; name=\"%s\"\r\n"
                + "Content-Type: text/plain; charset=utf-8\r\n\r\n"
                + "%s",
                boundary,
                "app[platform]",
                "android"));
        start.append(String.format(
                "\r\n--%s\r\n"
                + "Content-Disposition: form-data; name=\"%s\"\r\n"
                + "Content-Type: text/plain; charset=utf-8\r\n\r\n"
                + "%s",
                boundary,
                "app[name]",
                Crashlytics.getAppLabel()));
        
        // The icon bytes are turned into a String with the platform default charset before being
        // passed to Utils.sha1.
        start.append(String.format(
                "\r\n--%s\r\n"
                + "Content-Disposition: form-data; name=\"%s\"\r\n"
                + "Content-Type: text/plain; charset=utf-8\r\n\r\n"
                + "%s",
                boundary,
                "app[icon32Hash]",
                Utils.sha1(new String(icon32))));
        start.append(String.format(
                "\r\n--%s\r\n"
                + "Content-Disposition: form-data; name=\"%s\"\r\n"
                + "Content-Type: text/plain; charset=utf-8\r\n\r\n"
                + "%s",
                boundary,
                "app[icon64Hash]",
                Utils.sha1(new String(icon64))));
        start.append(String.format(
                "\r\n--%s\r\n"
                + "Content-Disposition: form-data; name=\"%s\"\r\n"
                + "Content-Type: text/plain; charset=utf-8\r\n\r\n"
                + "%s",
                boundary,
                "app[icon128Hash]",
                Utils.sha1(new String(icon128))));
        
        // This header opens the icon32 file part. Its body is the icon32 bytes passed next to
        // Utils.postMultipart.
        start.append(String.format(
                "\r\n--%s\r\n"
                + "Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n"
                + "Content-Type: image/png; charset=utf-8\r\n\r\n",
                boundary,
                "app[icon32]",
                "iconified-32.png"));
        
        // submit app data to Crashlytics
        Utils.logDebug("Posting app data to " + url.toString());
        // Arguments alternate between part header and part body (32, 64, then 128 pixels), and
        // Utils.postMultipart receives them in that order.
        return Utils.postMultipart(
                start,
                icon32, 
                String.format(
                        "\r\n--%s\r\n"
                        + "Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n"
                        + "Content-Type: image/png; charset=utf-8\r\n\r\n",
                        boundary, "app[icon64]",
                        "iconified-64.png"
                        ),
                icon64,
                String.format(
                        "\r\n--%s\r\n"
                        + "Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n"
                        + "Content-Type: image/png; charset=utf-8\r\n\r\n",
                        boundary, "app[icon128]",
                        "iconified-128.png"
                        ),
                icon128,
                url
                );
    }

    /**
     * String setting, or {@code def} if it is missing or empty.
     */
    private String getString(String key, String def) {
        if (settings == null) {
            return def;
        }

        // A present but empty value also falls back to def.
        String val = settings.optString(key, def);
        if (val.length() > 0) {
            return val;
        }

        return def;
    }

    /**
     * Boolean setting, or {@code def} if it is missing.
     */
    private boolean getBoolean(String key, boolean def) {
        if (settings == null) {
            return def;
        }

        return settings.optBoolean(key, def);
    }

    /**
     * Integer setting, or {@code def} if it is missing.
     */
    private int getInt(String key, int def) {
        if (settings == null) {
            return def;
        }

        return settings.optInt(key, def);
    }

    /** Title of the crash report prompt. */
    public final String getPromptTitle() {
        return getString("prompt_title", "Send Crash Report?");
    }

    /** Message of the crash report prompt. */
    public final String getPromptMessage() {
        return getString(
                "prompt_message",
                "Looks like we crashed! Please help us fix the problem by sending a crash report.");
    }

    /** Whether the prompt shows a cancel button. */
    public final boolean shouldShowCancelButton() {
        return getBoolean("prompt_show_cancel_button", true);
    }

    /** Whether the prompt shows an "always send" button. */
    public final boolean shouldShowAlwaysSendButton() {
        return getBoolean("prompt_show_always_send_button", true);
    }

    /** Send button title. */
    public final String getSendButtonTitle()        { return getString("prompt_send_button_title", "Send"); }
    /** "Always send" button title. */
    public final String getAlwaysSendButtonTitle()  {
        return getString("prompt_always_send_button_title", "Always Send");
    }
    /** Cancel button title. */
    public final String getCancelButtonTitle()      {
        return getString("prompt_cancel_button_title", "Don't Send");
    }

    /** URL crash reports are submitted to. */
    public final String getCrashSubmissionUrl() {
        // This is null when the settings give no submission URL.
        String u = getString("crash_submission_url", null);
        String endpoint = Crashlytics.getMetaData("com.crashlytics.ApiEndpoint");
        if (endpoint.length() > 0) {
            u = Utils.rebaseUrl(endpoint, u);
        }

        return u;
    }

    /** Whether reports are collected on a simulator. */
    public final boolean shouldCollectOnSimulator() {
        return getBoolean("collect_on_simulator", false);
    }

    /** Whether crash reports are collected. */
    public final boolean shouldCollectCrashReports() {
        return getBoolean("collect_crash_reports", true);
    }

    /** Maximum depth of chained exceptions. */
    public final int getMaxChainedExceptionDepth() {
        return getInt("max_chained_exception_depth", 8);
    }

    /** Whether sessions are sent without a crash. */
    public final boolean shouldSendSessionWithoutCrash() {
        return getBoolean("send_session_without_crash", false);
    }

    /**
     * Whether the interactive prompt is to be shown: it is enabled and the
     * user has not opted in to always sending reports.
     */
    public final boolean shouldShowPrompt(Context c) {
        // The interactive prompt is off unless the settings enable it.
        boolean should = this.getBoolean("enable_interactive_prompt", false);
        
        if (should) {
            SharedPreferences prefs = Utils.getPreferences();
            // Once the user has opted in to always sending, the prompt is never shown again.
            should = !prefs.getBoolean(
                    "always_send_reports_opt_in",
                    false);        	
        }

        return should;
    }

    /** Maximum number of custom exception events. */
    public final int getMaxCustomExceptionEvents() {
        return getInt("max_custom_exception_events", 64);
    }
}
