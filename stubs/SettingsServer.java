/*
 * Stand-in for the settings server, for the example run and for trying the library by hand.
 * Run it from stubs/:
 *   java SettingsServer.java PORT
 * It answers the settings of any key and app from settings.json, with a configure_url back to
 * itself; an app is "new" until it posted its configuration. It logs what each request carries.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SettingsServer {
    private static final Pattern PATH =
            Pattern.compile("/api/v2/keys/([^/]+)/platforms/android/apps/([^/]+)/(settings\\.json|configure)");
    private static final Set<String> CONFIGURED = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                respond(exchange, 500, e.toString());
            }
        });
        server.start();
        System.out.println("Settings server on " + server.getAddress());
    }

    private static void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Matcher m = PATH.matcher(path);
        if (!m.matches()) {
            respond(exchange, 404, "not found");
            return;
        }
        String key = m.group(1);
        String app = m.group(2);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());

        if (m.group(3).equals("configure")) {
            configure(exchange);
            CONFIGURED.add(key + "/" + app);
            respond(exchange, 200, "{}");
            return;
        }

        System.out.println("  device state: " + exchange.getRequestHeaders().getFirst("X-CRASHLYTICS-DEVICE-STATE"));
        String ids = exchange.getRequestHeaders().getFirst("X-CRASHLYTICS-D");
        if (ids != null && !ids.isEmpty()) {
            System.out.println("  device IDs: " + decrypt(ids, key + app.replace(".", "xxx")));
        }
        String settings = new String(Files.readAllBytes(Paths.get("settings.json")), StandardCharsets.UTF_8).trim();
        String configureUrl = "http://" + exchange.getRequestHeaders().getFirst("Host")
                + path.replace("settings.json", "configure");
        settings = settings.substring(0, settings.lastIndexOf('}'))
                + ", \"configure_url\": \"" + configureUrl + "\"}";
        String status = CONFIGURED.contains(key + "/" + app) ? "activated" : "new";
        respond(exchange, 200,
                "{\"identifier\": \"" + app + "\", \"status\": \"" + status + "\", \"settings\": " + settings + "}");
    }

    /** Logs the app name and the icon sizes of a multipart configuration post. */
    private static void configure(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = type.substring(type.indexOf("boundary=") + "boundary=".length());
        // ISO-8859-1 keeps one char per byte, so binary parts keep their sizes.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]+)\"").matcher(part);
            if (split < 0 || !name.find()) {
                continue;
            }
            String content = part.substring(split + 4, part.length() - 2);
            if (part.substring(0, split).contains("filename=")) {
                System.out.println("  " + name.group(1) + ": " + content.length() + " bytes");
            } else if (name.group(1).equals("app[name]")) {
                System.out.println("  app name: "
                        + new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static String decrypt(String hex, String secret) throws Exception {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        byte[] key = MessageDigest.getInstance("MD5").digest(secret.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
    }

    private static void respond(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
