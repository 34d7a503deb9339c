package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in of the HTTPS servers at the fixed hosts the app calls: one in-JVM server on 127.0.0.1:443 (the system
 * property standin.https.port may move it) that the stand-ins share, each with its own paths. The test JVM resolves
 * those hosts to this machine (src/test/resources/hosts) and trusts the certificate in the key store named by the
 * system property standin.keystore (both made by .ci/standin-tls.sh and set in surefire's argLine).
 */
public final class HttpsStandIn {
    private static HttpsServer server;
    private static int paths;

    private HttpsStandIn() {
    }

    /** Serves path (and below it) with handler, starting the shared server for the first path. */
    public static synchronized void handle(String path, HttpHandler handler) throws IOException {
        if (server == null) {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1",
                    Integer.getInteger("standin.https.port", 443)), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            server.start();
        }
        server.createContext(path, handler);
        paths++;
    }

    /** Stops serving path; the server stops with its last path. */
    public static synchronized void remove(String path) {
        if (server == null)
            return;
        server.removeContext(path);
        if (--paths == 0) {
            server.stop(0);
            server = null;
        }
    }

    private static SSLContext sslContext() throws IOException {
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, "standin".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "standin".toCharArray());
            // The first provider's TLS: a SunJSSE server context breaks SunJSSE clients while Conscrypt is installed.
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** The form fields of a request: its query, then an url-encoded body. */
    public static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        InputStream in = exchange.getRequestBody();
        while ((n = in.read(buf)) > 0)
            body.write(buf, 0, n);
        for (String part : new String[]{query, body.toString("UTF-8")}) {
            if (part == null || part.isEmpty())
                continue;
            for (String pair : part.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                fields.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return fields;
    }

    public static void answer(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
