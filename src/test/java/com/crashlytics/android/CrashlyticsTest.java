/*
 * Drives Crashlytics.start against an in-process HTTP server whose address is put in the app's
 * meta-data, then checks the requests made, the settings returned and the cache file. The server
 * answers each GET with settings for the current identifier and status, and records the device
 * headers. A POST records its body and turns the status to activated. Each test first resets the
 * singleton's settings and debug mode, and start() waits for the loader thread so that assertions
 * see the finished result.
 */
package com.crashlytics.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.BitmapFactory;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class CrashlyticsTest {
    private static final String APP = "com.example.crashapp";

    private Application app;
    private HttpServer server;
    private String endpoint;
    private File cacheFile;
    /**
     * Filled on the server's handler thread and read on the test thread, so the list must be
     * thread-safe; each entry is the method and path, such as POST /configure.
     */
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    /**
     * Volatile, like the fields below, because the handler thread and the test thread both touch
     * them; identifier is the app the server claims the settings belong to.
     */
    private volatile String identifier = APP;
    /**
     * Becomes activated after the first POST, so the library sees a new app only until it has
     * posted its configuration.
     */
    private volatile String status = "new";
    private volatile String posted;
    private volatile String deviceIds;
    private volatile String deviceState;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        cacheFile = new File(app.getFilesDir(), "com.crashlytics.settings.json");
        // The singleton outlives each test, so settings or debug mode left by an earlier test
        // would change what start() returns.
        Crashlytics.getInstance().settings = null;
        Crashlytics.getInstance().setDebugMode(false);
        // Port 0 lets the system pick a free port; the real port is read back into endpoint after
        // the server starts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            String response = "{}";
            if (exchange.getRequestMethod().equals("POST")) {
                // ISO-8859-1 maps each byte to one char, so the PNG bytes inside the multipart
                // body can be cut out by string index and turned back into the same bytes.
                posted = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
                status = "activated";
            } else {
                deviceIds = exchange.getRequestHeaders().getFirst("X-CRASHLYTICS-D");
                deviceState = exchange.getRequestHeaders().getFirst("X-CRASHLYTICS-DEVICE-STATE");
                // configure_url names port 1, yet the first test expects the POST at this server's
                // /configure, so the library must move that URL onto the endpoint's scheme, host
                // and port.
                response = "{\"identifier\": \"" + identifier + "\", \"status\": \"" + status + "\", \"settings\": "
                        + "{\"cache_duration\": 60, \"prompt_title\": \"Served\","
                        + " \"configure_url\": \"http://localhost:1/configure\"}}";
            }
            byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        endpoint = "http://127.0.0.1:" + server.getAddress().getPort();
        // The endpoint reaches the library through the com.crashlytics.ApiEndpoint meta-data of
        // the app's package info, changed in place through Robolectric's shadow package manager.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(APP)
                .applicationInfo.metaData.putString("com.crashlytics.ApiEndpoint", endpoint);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private CrashlyticsSettings start() throws InterruptedException {
        Crashlytics.start(app);
        // Loading runs on a separate loader thread; joining it makes sure settings is final when
        // read.
        Crashlytics.getInstance().loader.join();
        return Crashlytics.getInstance().settings;
    }

    private void cache(String settings) throws Exception {
        try (FileOutputStream out = new FileOutputStream(cacheFile)) {
            out.write(settings.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void newAppIsRegisteredFetchedAgainAndCached() throws Exception {
        // Gives the device an ANDROID_ID so it can be found again inside the encrypted device IDs
        // header.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");

        assertEquals("Served", start().getPromptTitle());

        String settingsPath = "/api/v2/keys/example-api-key/platforms/android/apps/" + APP + "/settings.json";
        // Three requests: the first GET sees status new, so the app posts its configuration, which
        // flips the server to activated, and a second GET fetches the settings again.
        assertEquals(3, requests.size());
        assertEquals("GET " + settingsPath, requests.get(0));
        assertEquals("POST /configure", requests.get(1));
        assertEquals("GET " + settingsPath, requests.get(2));
        assertTrue(posted.contains("name=\"app[name]\"\r\nContent-Type: text/plain; charset=utf-8\r\n\r\nCrash Example\r\n"));
        // Finds the blank line after the iconified-32.png part headers; adding 4 skips that
        // CRLFCRLF, and the image data runs up to the next CRLF followed by boundary dashes.
        int icon32 = posted.indexOf("\r\n\r\n", posted.indexOf("iconified-32.png")) + 4;
        byte[] png = posted.substring(icon32, posted.indexOf("\r\n--", icon32)).getBytes(StandardCharsets.ISO_8859_1);
        assertEquals(32, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());

        assertEquals(String.valueOf(Utils.getDeviceState()), deviceState);
        // The header is hex with two characters per byte, so a 64-character header gives 32
        // encrypted bytes.
        byte[] encrypted = new byte[deviceIds.length() / 2];
        for (int i = 0; i < encrypted.length; i++) {
            encrypted[i] = (byte) Integer.parseInt(deviceIds.substring(2 * i, 2 * i + 2), 16);
        }
        Cipher cipher = Utils.createCipher(Cipher.DECRYPT_MODE,
                Utils.createKey("example-api-key" + "comxxxexamplexxxcrashapp"));
        JSONObject ids = new JSONObject(new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8));
        assertEquals(Crashlytics.getInstance().getIdManager().getInstallationUuid(),
                ids.getString("application_installation_uuid"));
        assertEquals("device-1", ids.getString("android_id"));

        JSONObject cached = new JSONObject(Utils.streamToString(new FileInputStream(cacheFile)));
        // validUntil is compared with currentTimeMillis, so it is in milliseconds, and after a
        // fresh fetch it must lie ahead.
        assertTrue(cached.getLong("validUntil") > System.currentTimeMillis());

        // With settings cleared but the cache file kept, a second start answers from the cache, so
        // the request count stays at three.
        Crashlytics.getInstance().settings = null;
        assertEquals("Served", start().getPromptTitle());
        assertEquals(3, requests.size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void newAppWithAnXmlIconIsRegisteredWithoutIcons() throws Exception {
        // The icon is an XML drawable, not a bitmap; the post still carries the iconified-32.png
        // part, but with no bytes between its headers and the next boundary.
        app.getApplicationInfo().icon = android.R.drawable.btn_default;

        assertEquals("Served", start().getPromptTitle());
        assertEquals("POST /configure", requests.get(1));
        assertTrue(posted.contains("filename=\"iconified-32.png\"\r\nContent-Type: image/png; charset=utf-8\r\n\r\n\r\n--"));
    }

    @Test
    public void debugModeSkipsTheCache() throws Exception {
        // Activated from the start, so one GET is enough; the cached title differs from the served
        // one and is valid for 60 more seconds, so getting Served shows that debug mode ignored
        // the cache.
        status = "activated";
        cache("{\"prompt_title\": \"Cached\", \"validUntil\": " + (System.currentTimeMillis() + 60000) + "}");
        Crashlytics.getInstance().setDebugMode(true);

        assertEquals("Served", start().getPromptTitle());
        assertEquals(1, requests.size());
    }

    @Test
    public void expiredCacheIsUsedWhenTheServerIsDown() throws Exception {
        server.stop(0);
        // validUntil 1 is one millisecond after the epoch and long expired; with the server
        // stopped the fetch fails, and the expired cache is still returned.
        cache("{\"prompt_title\": \"Cached\", \"validUntil\": 1}");

        assertEquals("Cached", start().getPromptTitle());
    }

    @Test
    public void responseForAnotherAppIsIgnored() throws Exception {
        // The server now names a different app, so the response is rejected: start() yields null
        // settings, no second request follows and nothing is cached.
        identifier = "com.example.other";

        assertNull(start());
        assertEquals(1, requests.size());
        assertFalse(cacheFile.exists());
    }

    @Test
    public void settingsFallBackToDefaultsAndRebaseOnTheEndpoint() throws Exception {
        // This cache has no validUntil, yet it is used without any request; the missing and empty
        // fields show the defaults.
        cache("{\"prompt_title\": \"Title\", \"prompt_send_button_title\": \"\", \"collect_crash_reports\": false,"
                + " \"max_chained_exception_depth\": 3, \"enable_interactive_prompt\": true,"
                + " \"crash_submission_url\": \"https://reports.invalid:8443/spi/v1/reports?x=1\"}");

        CrashlyticsSettings settings = start();
        assertNotNull(settings);
        assertEquals("Title", settings.getPromptTitle());
        // An empty send button title counts as missing and falls back to Send.
        assertEquals("Send", settings.getSendButtonTitle());
        assertEquals("Don't Send", settings.getCancelButtonTitle());
        assertFalse(settings.shouldCollectCrashReports());
        assertEquals(3, settings.getMaxChainedExceptionDepth());
        assertEquals(64, settings.getMaxCustomExceptionEvents());
        assertTrue(settings.shouldShowCancelButton());
        // Only the scheme, host and port of the cached URL are replaced by the endpoint; the path
        // /spi/v1/reports and the query x=1 stay.
        assertEquals(endpoint + "/spi/v1/reports?x=1", settings.getCrashSubmissionUrl());
        assertEquals(0, requests.size());

        assertTrue(settings.shouldShowPrompt(app));
        // commit writes synchronously, so the next shouldShowPrompt sees the opt-in and no longer
        // asks.
        Utils.getPreferences().edit().putBoolean("always_send_reports_opt_in", true).commit();
        assertFalse(settings.shouldShowPrompt(app));
    }
}
