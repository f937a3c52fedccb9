/*
 * Stand-in for the chat server at https://chat-pilot.example/tandem-open/, which can't be had here.
 * A small HTTPS server on 127.0.0.1:443 that does the real work of the two endpoints the app calls;
 * the build maps chat-pilot.example to this machine in a hosts file and makes the certificate that
 * the same JVM serves and trusts (pom.xml, stand.in.jvm).
 * - POST api/android-push takes the request form the app sends (the site's Origin, a signed-in
 *   alga_tandem_pilot session cookie, JSON {"token": …, "enabled": true}), keeps the token for
 *   that session and prints it; anything else gets an error status.
 * - GET api/android-update names the version it was started with and the address of its APK,
 *   which it serves at downloads/alga.apk.
 */
package chatserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class ChatServer {
    private static final String ORIGIN = "https://chat-pilot.example";
    private static final String PATH = "/tandem-open/";
    private static final Pattern SESSION = Pattern.compile("(?:^|;)\\s*alga_tandem_pilot=([A-Za-z0-9_-]{43})\\s*(?:;|$)");
    private final HttpsServer server;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    private ChatServer(int versionCode, byte[] apk) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext(PATH + "api/android-push", this::push);
        byte[] update = new JSONObject().put("versionCode", versionCode)
            .put("url", ORIGIN + PATH + "downloads/alga.apk").toString().getBytes(StandardCharsets.UTF_8);
        server.createContext(PATH + "api/android-update", exchange -> answer(exchange, "GET", 200, update));
        server.createContext(PATH + "downloads/alga.apk", exchange -> answer(exchange, "GET", 200, apk));
        server.start();
    }

    /**
     * Serves versionCode as the newest version, and the file apk as its APK.
     */
    public static ChatServer start(int versionCode, Path apk) throws Exception {
        return new ChatServer(versionCode, Files.readAllBytes(apk));
    }

    /**
     * The push token registered for the session, or null.
     */
    public String token(String session) {
        return tokens.get(session);
    }

    public void stop() {
        server.stop(0);
    }

    private void push(HttpExchange exchange) throws IOException {
        Headers headers = exchange.getRequestHeaders();
        Matcher session = SESSION.matcher(String.valueOf(headers.getFirst("Cookie")));
        int status = 403;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String token = body.optString("token");
            if (ORIGIN.equals(headers.getFirst("Origin")) && session.find()
                && "application/json".equals(headers.getFirst("Content-Type"))
                && body.optBoolean("enabled") && !token.isEmpty()) {
                tokens.put(session.group(1), token);
                System.out.println("chat server: push token for session " + session.group(1) + ": " + token);
                status = 200;
            }
        } catch (Exception badBody) {
            status = 400;
        }
        answer(exchange, "POST", status, null);
    }

    private static void answer(HttpExchange exchange, String method, int status, byte[] body) throws IOException {
        if (!method.equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().equals(exchange.getHttpContext().getPath())) {
            status = method.equals(exchange.getRequestMethod()) ? 404 : 405;
            body = null;
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }
}
