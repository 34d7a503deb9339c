package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in routes of OroCRM (at the address the user types, http://127.0.0.1:PORT/oro): every request
 * carries a WSSE UsernameToken (X-WSSE) whose digest base64(sha1(nonce + created + password)) must match
 * the user's password and whose Created stamp must be within five minutes of this machine's clock. The
 * REST API (api/rest/latest) gives the user with its roles and keeps contacts, leads, calls, tasks and
 * calendar events; the newer API (api) finds leads and contacts by phone.
 */
class OroRoutes implements CrmStandIn.Routes {
    static final String USER = "admin";
    private static final Pattern WSSE = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final String REST = "/api/rest/latest/";

    @Override
    public CrmStandIn.Response handle(CrmStandIn.Crm crm, CrmStandIn.Request r) throws Exception {
        if (!authorized(crm, r.header("x-wsse")))
            return new CrmStandIn.Response(401, new JSONObject().put("code", 401).put("message", "Invalid credentials."));
        boolean get = "GET".equals(r.method);
        if (r.path.startsWith("/api/") && !r.path.startsWith(REST)) {
            String kind = r.path.substring(5);
            if (!get || !(kind.equals("leads") || kind.equals("contacts")))
                return null;
            JSONArray found = new JSONArray();
            String phone = r.param("filter[phones]");
            for (JSONObject o : crm.table(kind))
                if (!phone.isEmpty() && o.optJSONArray("phones").toString().contains(phone))
                    found.put(o);
            return new CrmStandIn.Response(200, found);
        }
        if (!r.path.startsWith(REST))
            return null;
        String path = r.path.substring(REST.length()).replaceFirst("\\.json$", "");
        // Only the fixed admin user, with one administrator role, is found in this stub; OroCRM's
        // user filter looks up any user of the instance by username and returns that user's own
        // roles.
        if (path.equals("user/filter") && get)
            return USER.equals(r.param("username")) ? new CrmStandIn.Response(200, new JSONObject().put("id", 1)
                    .put("username", USER).put("roles", new JSONArray().put(new JSONObject().put("id", 1)
                            .put("role", "ROLE_ADMINISTRATOR").put("label", "Administrator"))))
                    : new CrmStandIn.Response(404, new JSONObject().put("code", 404).put("message", "Not Found"));
        String[] p = path.split("/");
        String kind = p[0].equals("contact") ? "contacts" : p[0].equals("lead") ? "leads" : p[0].equals("call") ? "calls" : p[0];
        if (p.length == 1 && "POST".equals(r.method)) {
            JSONObject in = r.json();
            String wrap = p[0].equals("calls") ? "call" : p[0];
            JSONObject record = in.optJSONObject(wrap) != null ? in.getJSONObject(wrap) : in;
            if ((kind.equals("contacts") || kind.equals("leads")) && record.optString("lastName").isEmpty())
                return new CrmStandIn.Response(400, new JSONObject().put("code", 400).put("message", "Validation Failed")
                        .put("errors", new JSONObject().put("children", new JSONObject().put("lastName",
                                new JSONObject().put("errors", new JSONArray().put("This value should not be blank."))))));
            JSONArray phones = record.optJSONArray("phones");
            if (phones != null && phones.length() > 0)
                record.put("primaryPhone", phones.getJSONObject(0).optString("phone"));
            return new CrmStandIn.Response(201, new JSONObject().put("id", crm.add(kind, record).getInt("id")));
        }
        if (p.length == 2) {
            JSONObject o = crm.byId(kind, p[1]);
            if (o == null)
                return new CrmStandIn.Response(404, new JSONObject().put("code", 404).put("message", "Not Found"));
            if (get)
                return new CrmStandIn.Response(200, o);
            if ("PUT".equals(r.method)) {
                JSONObject in = r.json();
                in = in.optJSONObject("call") != null ? in.getJSONObject("call") : in;
                CrmStandIn.merge(o, in);
                return new CrmStandIn.Response(204, "");
            }
        }
        // DELETE and other methods get null here, whereas OroCRM's REST API also deletes contacts,
        // leads and other records by id.
        return null;
    }

    private static boolean authorized(CrmStandIn.Crm crm, String header) {
        try {
            java.util.Map<String, String> f = new java.util.HashMap<>();
            Matcher m = WSSE.matcher(header);
            while (m.find())
                f.put(m.group(1), m.group(2));
            if (!USER.equals(f.get("Username")))
                return false;
            String created = f.get("Created");
            long at = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").parse(created).getTime();
            if (Math.abs(System.currentTimeMillis() - at) > 5 * 60000)
                return false;
            String nonce = new String(Base64.getDecoder().decode(f.get("Nonce")), "UTF-8");
            byte[] sha = MessageDigest.getInstance("SHA-1").digest((nonce + created + crm.secret("password")).getBytes("UTF-8"));
            return Base64.getEncoder().encodeToString(sha).equals(f.get("PasswordDigest"));
        } catch (Exception e) {
            return false;
        }
    }
}
