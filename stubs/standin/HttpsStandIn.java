package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;


/**
 * Stand-in of the HTTPS servers at the fixed hosts the app calls (the maker's licence, logging and config servers):
 * each stand-in serves its own paths on the HTTPS side of CrmStandIn, which its CONNECT proxy reaches for every
 * name that resolves to this machine (src/test/resources/hosts, surefire's jdk.net.hosts.file); the certificate
 * names every host of that file (.ci/standin-tls.sh).
 */
public final class HttpsStandIn {

    private HttpsStandIn() {
    }

    /** Serves path (and below it) with handler. */
    public static void handle(String path, HttpHandler handler) throws IOException {
        try {
            CrmStandIn.handleHttps(path, handler);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Stops serving path. */
    public static void remove(String path) {
        CrmStandIn.removeHttps(path);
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
