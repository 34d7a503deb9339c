package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the CRM servers the connectors in CRMS/ call (no CRM can be reached here): one in-JVM
 * server, HTTP on 127.0.0.1 for the CRMs whose address the user types (http://127.0.0.1:PORT/&lt;crm&gt;/...,
 * the first path segment names the CRM) and HTTPS for the fixed hosts in the code (chosen by the Host
 * header; the JVM's jdk.net.hosts.file maps those names to 127.0.0.1, the trust store holds the
 * certificate that .ci/standin-certs.sh made). Each CRM's routes keep what they receive in tables that
 * tests read back, and refuse wrong credentials the way the connector checks them.
 *
 * By hand: {@code mvn -o test-compile exec:java -Dexec.mainClass=standin.CrmStandIn -Dexec.classpathScope=test}
 * (as root for port 443, with the system properties of surefire's argLine).
 */
public class CrmStandIn {

    /** One request as a route sees it. */
    public static final class Request {
        public String method, host, path, rawQuery;
        public final Map<String, List<String>> query = new LinkedHashMap<>();
        public final Map<String, List<String>> form = new LinkedHashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        public String body = "";

        /** A query or form value ("" when absent). */
        public String param(String name) {
            List<String> v = query.containsKey(name) ? query.get(name) : form.get(name);
            return v == null || v.isEmpty() ? "" : v.get(0);
        }

        public String header(String name) {
            String v = headers.get(name.toLowerCase());
            return v == null ? "" : v;
        }

        public JSONObject json() {
            try {
                return new JSONObject(body);
            } catch (Exception e) {
                return new JSONObject();
            }
        }
    }

    public static final class Response {
        public final int code;
        public final String body;
        public final Map<String, String> headers = new HashMap<>();

        public Response(int code, Object body) {
            this.code = code;
            this.body = String.valueOf(body);
        }

        public Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** The routes of one CRM: path is what follows the CRM's base (its host, or /&lt;crm&gt; on HTTP). */
    public interface Routes {
        Response handle(Crm crm, Request request) throws Exception;
    }

    /** One CRM's state: its tables of records and its credentials. */
    public static final class Crm {
        public final String name;
        final Routes routes;
        private final Map<String, List<JSONObject>> tables = new HashMap<>();
        public final Map<String, String> secrets = new HashMap<>();
        private int nextId = 100;

        Crm(String name, Routes routes) {
            this.name = name;
            this.routes = routes;
        }

        /** What the CRM holds of one kind (live list). */
        public synchronized List<JSONObject> table(String kind) {
            return tables.computeIfAbsent(kind, k -> new CopyOnWriteArrayList<>());
        }

        /** Keeps the record under a new id (field "id") and returns it. */
        public synchronized JSONObject add(String kind, JSONObject record) throws Exception {
            record.put("id", nextId++);
            table(kind).add(record);
            return record;
        }

        public JSONObject byId(String kind, Object id) {
            for (JSONObject o : table(kind))
                if (String.valueOf(o.opt("id")).equals(String.valueOf(id)))
                    return o;
            return null;
        }

        /** The secret kept under key, made on first use (a webhook token, an API key the user copies). */
        public synchronized String secret(String key) {
            return secrets.computeIfAbsent(key, k -> newSecret(k));
        }

        public synchronized String newSecret(String prefix) {
            return prefix + (nextId++) + Long.toHexString(System.nanoTime());
        }

        synchronized void reset() {
            tables.clear();
            secrets.clear();
            nextId = 100;
        }
    }

    private static final Map<String, Crm> CRMS = new LinkedHashMap<>();
    private static final Map<String, String> HOSTS = new HashMap<>();
    private static HttpServer http;
    private static HttpsServer https;

    static {
        register("pipedrive", new PipedriveRoutes(), "api.pipedrive.com", "oauth.pipedrive.com");
        register("bitrix", new BitrixRoutes());
        register("vtiger", new VtigerRoutes());
        register("yetiforce", new YetiForceRoutes());
        register("sugar", new SugarRoutes());
        register("agiled", new AgiledRoutes(), "my.agiled.app");
        register("base", new BaseRoutes(), "api.getbase.com");
        register("onepage", new OnepageRoutes(), "app.onepagecrm.com");
        register("pipelinedeals", new PipelineDealsRoutes(), "api.pipelinedeals.com");
        register("copper", new ProsperWorksRoutes(), "api.prosperworks.com");
        register("apptivo", new ApptivoRoutes(), "api.apptivo.com", "www.apptivo.com");
        register("solve", new SolveRoutes(), "secure.solve360.com");
        register("workbooks", new WorkbooksRoutes(), "secure.workbooks.com");
    }

    static void register(String name, Routes routes, String... hosts) {
        CRMS.put(name, new Crm(name, routes));
        for (String h : hosts)
            HOSTS.put(h, name);
    }

    public static Crm crm(String name) {
        return CRMS.get(name);
    }

    /** Starts the servers once per JVM: HTTP on a free port, HTTPS on standin.https.port (443) when a key store is set. */
    public static synchronized void start() throws Exception {
        if (http != null)
            return;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("standin.http.port", 0)), 50);
        http.createContext("/", CrmStandIn::serve);
        http.start();
        String keyStore = System.getProperty("standin.keystore");
        if (keyStore != null) {
            char[] pass = System.getProperty("standin.keystore.password", "standin").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("standin.https.port", 443)), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", CrmStandIn::serve);
            https.start();
        }
    }

    /** Forgets everything every CRM holds. */
    public static void reset() {
        for (Crm c : CRMS.values())
            c.reset();
    }

    /** The address a user types at login for a CRM served over HTTP. */
    public static String httpUrl(String crm) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + crm;
    }

    private static void serve(HttpExchange ex) {
        try {
            Request r = new Request();
            r.method = ex.getRequestMethod();
            String host = ex.getRequestHeaders().getFirst("Host");
            r.host = host == null ? "" : host.replaceAll(":\\d+$", "");
            r.path = ex.getRequestURI().getRawPath();
            ex.getRequestHeaders().forEach((k, v) -> r.headers.put(k.toLowerCase(), v.get(0)));
            r.rawQuery = ex.getRequestURI().getRawQuery();
            parse(r.rawQuery, r.query);
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = ex.getRequestBody()) {
                in.transferTo(buf);
            }
            r.body = buf.toString("UTF-8");
            if (r.header("content-type").startsWith("application/x-www-form-urlencoded")
                    || r.header("content-type").startsWith("text/html"))
                parse(r.body, r.form);

            Crm crm = ex.getLocalAddress().getPort() == http.getAddress().getPort() ? null : CRMS.get(HOSTS.get(r.host));
            if (crm == null) {
                String[] seg = r.path.split("/", 3);
                crm = seg.length > 1 ? CRMS.get(seg[1]) : null;
                if (crm != null)
                    r.path = seg.length > 2 ? "/" + seg[2] : "/";
            }
            Response resp = crm == null ? new Response(404, "{\"error\":\"no such CRM\"}") : crm.routes.handle(crm, r);
            if (resp == null)
                resp = new Response(404, new JSONObject().put("success", false).put("error", "Not found: " + r.path));
            byte[] out = resp.body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            resp.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            ex.sendResponseHeaders(resp.code, out.length == 0 ? -1 : out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    static void parse(String s, Map<String, List<String>> into) {
        if (s == null || s.isEmpty())
            return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    /** The digits of a phone number, for matching numbers written in different ways. */
    public static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    static JSONArray array(List<JSONObject> list) {
        JSONArray a = new JSONArray();
        for (JSONObject o : list)
            a.put(o);
        return a;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("CRM stand-in: HTTP " + httpUrl("<crm>") + (https != null ? "; HTTPS on port "
                + https.getAddress().getPort() + " for " + HOSTS.keySet() : "; no HTTPS (standin.keystore unset)"));
        Thread.currentThread().join();
    }
}
