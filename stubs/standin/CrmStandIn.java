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
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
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
 * header), reached through a CONNECT proxy that start() sets as the JVM's https proxy; the trust store
 * (javax.net.ssl.trustStore) holds the certificate that .ci/standin-tls.sh made for those names. Each CRM's routes keep what they receive in tables that
 * tests read back, and refuse wrong credentials the way the connector checks them.
 *
 * By hand: {@code mvn -o test-compile exec:java -Dexec.mainClass=standin.CrmStandIn -Dexec.classpathScope=test}
 * with the trust-store and standin.keystore properties of surefire's argLine; it prints the ports.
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
                // A body that is not a JSON object reads as an empty one, so a route answers as it
                // would for missing fields rather than with a parse error.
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
            // Ids are plain integers from one counter per CRM, starting at 100 and shared with
            // newSecret. Real CRMs use their own id forms, such as Close's prefixed string ids.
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
    private static ServerSocket proxy;

    static {
        register("pipedrive", new PipedriveRoutes(), "api.pipedrive.com", "oauth.pipedrive.com");
        register("bitrix", new BitrixRoutes());
        register("vtiger", new VtigerRoutes());
        register("yetiforce", new YetiForceRoutes());
        register("sugar", new SugarRoutes());
        register("capsule", new CapsuleRoutes(), "api.capsulecrm.com");
        register("dynamics", new DynamicsRoutes(), "login.windows.net");
        register("close", new CloseRoutes(), "api.close.com");
        register("hubspot", new HubspotRoutes(), "api.hubapi.com", "app.hubspot.com");
        register("nimble", new NimbleRoutes(), "app.nimble.com", "api.nimble.com");
        register("insightly", new InsightlyRoutes(), "api.insight.ly");
        register("salesforce", new SalesforceRoutes(), "login.salesforce.com", "na1.salesforce.com");
        register("infusionsoft", new InfusionsoftRoutes(), "api.infusionsoft.com", "accounts.infusionsoft.com");
        register("freshsales", new FreshsalesRoutes("/api/", false), "standin.freshsales.io");
        register("freshsalesapi", new FreshsalesRoutes("/crm/sales/api/", true), "standin.myfreshworks.com");
        register("highrise", new HighriseRoutes());
        register("actessential", new ActEssentialRoutes(), "mycloud.act.com");
        register("actpremium", new ActPremiumRoutes(), "act.standin.example");
        register("megaplan", new MegaPlanRoutes(), "standin.megaplan.ru");
        register("dynamicsgp", new DynamicsGPRoutes(), "contoso.dynamics.gp");
        register("bpm", new BpmRoutes());
        register("oro", new OroRoutes());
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

    /**
     * Starts the servers once per JVM, each on a free port of 127.0.0.1: HTTP, and when a key store is set
     * (standin.keystore), HTTPS with a CONNECT proxy in front of it; the JVM's https.proxyHost/https.proxyPort
     * then point at that proxy, so https://&lt;fixed CRM host&gt;/... reaches the stand-in by settings alone.
     */
    public static synchronized void start() throws Exception {
        if (http != null)
            return;
        TimeStandIn.start();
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
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", CrmStandIn::serve);
            https.start();
            proxy = new ServerSocket(Integer.getInteger("standin.proxy.port", 0), 50, InetAddress.getByName("127.0.0.1"));
            Thread t = new Thread(CrmStandIn::proxyLoop, "crm-standin-proxy");
            t.setDaemon(true);
            t.start();
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        }
    }

    /** The CONNECT proxy: a tunnel to the HTTPS server for the fixed CRM hosts, straight on for any other. */
    private static void proxyLoop() {
        while (true) {
            try {
                Socket client = proxy.accept();
                new Thread(() -> tunnel(client), "crm-standin-tunnel").start();
            } catch (Exception e) {
                return;
            }
        }
    }

    private static void tunnel(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0)
                    return;
                head.append((char) b);
            }
            String[] line = head.toString().split("\r\n")[0].split(" ");
            String target = line.length > 1 ? line[1] : "";
            String host = target.replaceAll(":\\d+$", "");
            OutputStream out = c.getOutputStream();
            // Only CONNECT is served: a plain HTTP request, which a forward proxy would pass on,
            // gets 400 here.
            if (!line[0].equals("CONNECT") || !target.matches(".+:\\d+")) {
                out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            // a CRM's host, or while another stand-in serves, its host (a name of this machine,
            // src/test/resources/hosts): the HTTPS server here; any other host: passed on as asked
            try (Socket server = HOSTS.containsKey(host) || otherPaths > 0 && InetAddress.getByName(host).isLoopbackAddress()
                    ? new Socket("127.0.0.1", https.getAddress().getPort())
                    : new Socket(host, Integer.parseInt(target.substring(host.length() + 1)))) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread up = new Thread(() -> pump(in, server));
                up.start();
                pump(server.getInputStream(), c);
                up.join();
            }
        } catch (Exception ignored) {
        }
    }

    private static void pump(InputStream from, Socket to) {
        try {
            from.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (Exception ignored) {
        }
    }

    /** Stops the servers: every CRM is out of reach until start() brings them back. */
    public static synchronized void stop() {
        if (http == null)
            return;
        http.stop(0);
        if (https != null)
            https.stop(0);
        http = null;
        https = null;
        otherPaths = 0;
    }

    /** How many paths the other stand-ins serve now. */
    private static volatile int otherPaths;

    /** Serves path (and below it) on the HTTPS side with handler, for the other stand-ins of stubs/standin. */
    public static synchronized void handleHttps(String path, com.sun.net.httpserver.HttpHandler handler) throws Exception {
        start();
        https.createContext(path, handler);
        otherPaths++;
    }

    public static synchronized void removeHttps(String path) {
        if (https != null) {
            https.removeContext(path);
            otherPaths--;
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
            resp.headers.forEach((k, v) -> ex.getResponseHeaders().put(k, java.util.Arrays.asList(v.split("\n")))); // one line each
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

    /** An update as the CRMs take it: each field sent replaces the record's, except the ones named to keep. */
    static void merge(JSONObject into, JSONObject from, String... keep) throws Exception {
        for (java.util.Iterator<String> it = from.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!java.util.Arrays.asList(keep).contains(k))
                into.put(k, from.get(k));
        }
    }

    /** The records whose field holds the text, as a filter "contains(field,'text')" matched by m asks (any case). */
    static JSONArray containing(java.util.regex.Matcher m, List<JSONObject> table) {
        String text = m.group(2).replace("''", "'").toLowerCase();
        JSONArray res = new JSONArray();
        for (JSONObject o : table)
            if (o.optString(m.group(1)).toLowerCase().contains(text))
                res.put(o);
        return res;
    }

    /** The records that any "substringof('text', field)" term found by f picks out (OData v2 filters joined by "or"). */
    static JSONArray anySubstringOf(java.util.regex.Matcher f, List<JSONObject> table) {
        JSONArray results = new JSONArray();
        List<String[]> terms = new ArrayList<>();
        while (f.find())
            terms.add(new String[]{f.group(1).replace("''", "'"), f.group(2)});
        for (JSONObject o : table)
            for (String[] t : terms)
                if (o.optString(t[1]).contains(t[0])) {
                    results.put(o);
                    break;
                }
        return results;
    }

    static JSONArray array(List<JSONObject> list) {
        JSONArray a = new JSONArray();
        for (JSONObject o : list)
            a.put(o);
        return a;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("CRM stand-in: HTTP " + httpUrl("<crm>") + (https != null ? "; HTTPS for " + HOSTS.keySet()
                + " through the proxy -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + proxy.getLocalPort()
                : "; no HTTPS (standin.keystore unset)"));
        Thread.currentThread().join();
    }
}
