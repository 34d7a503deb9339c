package standin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in routes of Zendesk Sell (api.getbase.com): the password grant at /oauth2/token for the one
 * user it knows, Bearer tokens it issued (or the user's personal access token), users, leads and
 * contacts (searched by field, read by id, created), tasks (created, read, updated), in the shapes
 * CRMS/Base reads.
 */
class BaseRoutes implements CrmStandIn.Routes {
    static final String USER = "ann@example.com";

    @Override
    public CrmStandIn.Response handle(CrmStandIn.Crm crm, CrmStandIn.Request r) throws Exception {
        if (r.path.equals("/oauth2/token") && "POST".equals(r.method)) {
            // Only grant_type, username and password are checked here; the Basic client
            // credentials that Zendesk Sell asks for on this grant are never read.
            if (!"password".equals(r.param("grant_type")) || !USER.equals(r.param("username"))
                    || !crm.secret("password").equals(r.param("password")))
                return new CrmStandIn.Response(400, new JSONObject().put("error", "invalid_grant")
                        .put("error_description", "Invalid username or password"));
            return new CrmStandIn.Response(200, new JSONObject().put("access_token", crm.secret("token"))
                    .put("token_type", "bearer"));
        }
        if (!r.path.startsWith("/v2/"))
            return null;
        String token = r.header("authorization").replaceFirst("^Bearer ", "");
        if (!token.equals(crm.secret("token")) && !token.equals(crm.secret("access_token")))
            return new CrmStandIn.Response(401, new JSONObject().put("error", "unauthorized").put("message", "Required access token"));
        String[] p = r.path.substring(4).split("/");
        String kind = p[0];
        boolean get = "GET".equals(r.method);
        // Every GET under users, including users/self, gets the same one-user list, whereas Sell
        // answers a single user as one data object.
        if (kind.equals("users") && get)
            return items(new JSONArray().put(new JSONObject().put("id", 1).put("email", USER)));
        if (p.length == 1 && get) {
            JSONArray found = new JSONArray();
            for (JSONObject o : crm.table(kind))
                if (matches(o, r))
                    found.put(o);
            return items(found);
        }
        if (p.length == 1 && "POST".equals(r.method)) {
            JSONObject in = r.json().optJSONObject("data");
            if (in == null)
                return new CrmStandIn.Response(422, error("data is required"));
            if (!kind.equals("tasks") && !in.has("name"))
                in.put("name", (in.optString("first_name") + " " + in.optString("last_name")).trim());
            if (kind.equals("tasks") && !in.has("content"))
                return new CrmStandIn.Response(422, error("content can't be blank"));
            return new CrmStandIn.Response(200, new JSONObject().put("data", crm.add(kind, in)));
        }
        JSONObject o = p.length == 2 ? crm.byId(kind, p[1]) : null;
        if (o == null)
            return new CrmStandIn.Response(404, error("not found"));
        if ("PUT".equals(r.method)) {
            JSONObject in = r.json().getJSONObject("data");
            CrmStandIn.merge(o, in);
        }
        return new CrmStandIn.Response(200, new JSONObject().put("data", o));
    }

    /** Every query field (per_page and page aside) must match: phones by digits, names by equality. */
    private static boolean matches(JSONObject o, CrmStandIn.Request r) {
        for (String k : r.query.keySet()) {
            // per_page and page are skipped, so every match comes back in one list, whereas Sell
            // returns one page at a time.
            if (k.equals("per_page") || k.equals("page"))
                continue;
            String want = r.param(k), have = o.optString(k);
            boolean phone = k.equals("phone") || k.equals("mobile");
            if (phone ? CrmStandIn.digits(want).isEmpty() || !CrmStandIn.digits(want).equals(CrmStandIn.digits(have))
                    : !want.equalsIgnoreCase(have))
                return false;
        }
        return true;
    }

    private static CrmStandIn.Response items(JSONArray list) throws Exception {
        JSONArray items = new JSONArray();
        for (int i = 0; i < list.length(); i++)
            items.put(new JSONObject().put("data", list.get(i)));
        return new CrmStandIn.Response(200, new JSONObject().put("items", items));
    }

    private static JSONObject error(String details) throws Exception {
        return new JSONObject().put("error", new JSONArray().put(new JSONObject().put("error", new JSONObject().put("details", details))));
    }
}
