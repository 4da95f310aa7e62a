// Stand-in for the library's own ad server (i.adserver.example) and SDK download servers
// (d.adserver.example, d.sdk-repo.example), which can't be had here. Tests start it on 127.0.0.1,
// HTTP on port 80 and HTTPS on 443 (certificate stubs/server.p12); stubs/hosts points the host
// names here. It answers /ad and /spads with the offers a test gave for the request's placement,
// other paths with the files a test gave, the rest with 404, and records each request.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    private static final char[] PASSWORD = "stubpass".toCharArray();
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static final List<String> REQUESTS = new ArrayList<>();
    private static HttpServer sHttp;
    private static HttpsServer sHttps;

    public static synchronized void start() throws Exception {
        if (sHttp != null) {
            return;
        }
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        };
        sHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        sHttp.createContext("/", handler);
        sHttp.start();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        sHttps = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        sHttps.setHttpsConfigurator(new HttpsConfigurator(ssl));
        sHttps.createContext("/", handler);
        sHttps.start();
    }

    public static synchronized void stop() {
        if (sHttp != null) {
            sHttp.stop(0);
            sHttps.stop(0);
            sHttp = null;
            sHttps = null;
        }
        FILES.clear();
        synchronized (REQUESTS) {
            REQUESTS.clear();
        }
    }

    /** Answers requests to path (/ad or /spads) whose placement parameter is the given one. */
    public static void offers(String path, String placement, String json) {
        FILES.put(path + "#" + placement, json.getBytes(StandardCharsets.UTF_8));
    }

    public static void file(String path, byte[] body) {
        FILES.put(path, body);
    }

    /** The requests received so far, each as path?query, query decoded. */
    public static List<String> requests() {
        synchronized (REQUESTS) {
            return new ArrayList<>(REQUESTS);
        }
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        query = query == null ? "" : URLDecoder.decode(query, "UTF-8");
        synchronized (REQUESTS) {
            REQUESTS.add(path + "?" + query);
        }
        byte[] body = FILES.get(path);
        for (String param : query.split("&")) {
            if (param.startsWith("placement=")) {
                body = FILES.get(path + "#" + param.substring("placement=".length()));
            }
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
