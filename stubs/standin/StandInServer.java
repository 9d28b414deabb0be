/*
 * Stand-in for the servers this code talks to and that can't be had here: the push API, the
 * receipt validation server and the monitoring config. One HTTPS server on 127.0.0.1:443, started
 * in-process by the tests and the example; the JVM's hosts file (jdk.net.hosts.file) sends the
 * servers' names to it and its certificate, made at build time, is the JVM's trust store.
 *
 * - POST apps/{app}/notifiers/gcm/device stores the device's user_id and answers 200.
 * - POST apps/{app}/users/{user}/notifications answers 202 when that user has a device, else 404.
 *   Both need a Basic Authorization header (any credentials), else 401.
 * - POST /v4/google_receipt always refuses, as a licence server stand-in must: {"status":"invalid"}.
 * - GET /{debug|release}/config serves the JSON file the server was started with.
 * Every request is kept as "METHOD path body" for the caller to read.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    public static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<String>());
    private static final Set<String> DEVICES = Collections.synchronizedSet(new HashSet<String>());
    private static HttpsServer server;
    private static File config;

    private StandInServer() {

    }

    public static synchronized void start(File monitoringConfig) throws Exception {
        config = monitoringConfig;
        if (server != null) {
            return;
        }
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", StandInServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            REQUESTS.add(exchange.getRequestMethod() + " " + path + " " + body);
            String[] parts = path.split("/");
            String auth = exchange.getRequestHeaders().getFirst("Authorization");

            if (path.startsWith("/apps/") && (auth == null || !auth.startsWith("Basic "))) {
                answer(exchange, 401, "");
            } else if (path.matches("/apps/[^/]+/notifiers/gcm/device")) {
                DEVICES.add(parts[2] + "/" + new JSONObject(body).getString("user_id"));
                answer(exchange, 200, "{}");
            } else if (path.matches("/apps/[^/]+/users/[^/]+/notifications")) {
                answer(exchange, DEVICES.contains(parts[2] + "/" + parts[4]) ? 202 : 404, "{}");
            } else if (path.equals("/v4/google_receipt")) {
                answer(exchange, 200, "{\"status\":\"invalid\"}");
            } else if (path.matches("/(debug|release)/config") && config != null && config.isFile()) {
                answer(exchange, 200, new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
            } else {
                answer(exchange, 404, "");
            }
        } catch (Exception e) {
            answer(exchange, 500, String.valueOf(e));
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) {
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            out.write(bytes);
        } catch (Exception ignored) {
        }
    }
}
