package com.crashlytics.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers of the library.
 */
final class Utils {
    private static final String TAG = "Crashlytics";
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /** The multipart boundary of the configuration call, as in {@link CrashlyticsSettings}. */
    private static final String BOUNDARY = "uyojvw4tl243hjlkjht2luhkljsdhglkj";

    /** Logs a debug message. */
    static void logDebug(String msg) {
        Log.d(TAG, msg);
    }

    /** Logs an error. */
    static void logError(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }

    /** The whole text of {@code is}, which is closed. */
    static String streamToString(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) != -1;) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), UTF_8);
        } finally {
            is.close();
        }
    }

    static HttpURLConnection openConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }

    /** An AES key made from {@code s}. */
    static Key createKey(String s) throws GeneralSecurityException {
        return new SecretKeySpec(MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8)), "AES");
    }

    /** An AES cipher in {@code mode} with {@code key}. */
    static Cipher createCipher(int mode, Key key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, key);
        return cipher;
    }

    /** Hex text of {@code bytes}. */
    static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** SHA-1 hash of {@code s}, in hex. */
    static String sha1(String s) {
        try {
            return toHex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new AssertionError(e);
        }
    }

    /** PNG bytes of {@code bitmap}. */
    static byte[] toPng(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** {@code url} with its scheme, host and port taken from {@code endpoint}. */
    static String rebaseUrl(String endpoint, String url) {
        if (url == null) {
            return null;
        }
        Uri base = Uri.parse(endpoint);
        return Uri.parse(url).buildUpon()
                .scheme(base.getScheme())
                .encodedAuthority(base.getEncodedAuthority())
                .build().toString();
    }

    /** The library's preferences. */
    static SharedPreferences getPreferences() {
        return Crashlytics.getContext().getSharedPreferences("com.crashlytics.prefs", Context.MODE_PRIVATE);
    }

    /** Device state flags: 1 emulator, 2 debugger attached. */
    static int getDeviceState() {
        int state = 0;
        if (Build.FINGERPRINT.startsWith("generic") || Build.PRODUCT.contains("sdk")) {
            state |= 1;
        }
        if (Debug.isDebuggerConnected()) {
            state |= 2;
        }
        return state;
    }

    /**
     * Posts the multipart body made of the given parts, in order, to {@code url}; true when the
     * server accepts it.
     */
    static boolean postMultipart(StringBuffer start, byte[] icon32, String header64, byte[] icon64,
            String header128, byte[] icon128, URL url) {
        try {
            HttpURLConnection conn = openConnection(url);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            OutputStream out = conn.getOutputStream();
            out.write(start.toString().getBytes(UTF_8));
            out.write(icon32);
            out.write(header64.getBytes(UTF_8));
            out.write(icon64);
            out.write(header128.getBytes(UTF_8));
            out.write(icon128);
            out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(UTF_8));
            out.close();

            int code = conn.getResponseCode();
            logDebug("Configuration call answered " + code);
            return code / 100 == 2;
        } catch (IOException e) {
            logError("Could not post app data to " + url, e);
            return false;
        }
    }
}
