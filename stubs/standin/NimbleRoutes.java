package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Base64;

/**
 * Stand-in routes of Nimble (api.nimble.com/oauth, app.nimble.com/api/v1): OAuth code and refresh grants
 * for the registered client, Bearer tokens it issued, the signed-in user (myself), contacts (search by
 * the query JSON, read, create) and tasks, in the shapes CRMS/Nimble reads.
 */
class NimbleRoutes implements CrmStandIn.Routes {
    static final String CLIENT_ID = "YOUR_NIMBLE_CLIENT_ID", CLIENT_SECRET = "YOUR_NIMBLE_CLIENT_SECRET";

    @Override
    public CrmStandIn.Response handle(CrmStandIn.Crm crm, CrmStandIn.Request r) throws Exception {
        if (r.path.equals("/oauth/authorize")) {
            if (!CLIENT_ID.equals(r.param("client_id")))
                return new CrmStandIn.Response(400, "{\"error\":\"invalid_client\"}");
            // The code is issued at once and the browser is sent straight to redirect_uri, with no
            // sign-in or consent page and no check of redirect_uri as Nimble's authorize page
            // would make. Only the latest code is kept, and a token request consumes it.
            crm.secrets.put("code", crm.newSecret("code"));
            return new CrmStandIn.Response(302, "").header("Location", r.param("redirect_uri") + "?code=" + crm.secrets.get("code"));
        }
        if (r.path.equals("/oauth/token") && "POST".equals(r.method))
            return token(crm, r);
        if (!r.path.startsWith("/api/v1/"))
            return null;
        String token = r.header("authorization").replaceFirst("^Bearer ", "");
        if (token.isEmpty() || !token.equals(crm.secrets.get("access")))
            return new CrmStandIn.Response(401, new JSONObject().put("message", "Invalid access token").put("code", 401));
        String path = r.path.substring(8);
        boolean get = "GET".equals(r.method), post = "POST".equals(r.method);
        if (path.equals("myself") && get)
            return new CrmStandIn.Response(200, new JSONObject().put("user_id", "u-1").put("email", "owner@nimble.example"));
        if (path.equals("contact") && post) {
            JSONObject c = r.json();
            if (!"person".equals(c.optString("record_type")) || c.optJSONObject("fields") == null)
                return new CrmStandIn.Response(409, new JSONObject().put("message", "record_type and fields are required"));
            return new CrmStandIn.Response(201, crm.add("contacts", c));
        }
        if (path.equals("contacts") && get) {
            JSONArray found = new JSONArray();
            JSONObject q = new JSONObject(r.param("query"));
            for (JSONObject c : crm.table("contacts"))
                if (matches(c.getJSONObject("fields"), q))
                    found.put(c);
            return new CrmStandIn.Response(200, new JSONObject().put("meta", new JSONObject().put("total", found.length()))
                    .put("resources", found));
        }
        if (path.startsWith("contact/") && get) {
            JSONObject c = crm.byId("contacts", path.substring(8));
            return c == null ? new CrmStandIn.Response(404, new JSONObject().put("message", "not found"))
                    : new CrmStandIn.Response(200, new JSONObject().put("resources", new JSONArray().put(c)));
        }
        if (path.equals("activities/task") && post) {
            JSONObject t = r.json();
            JSONArray related = t.optJSONArray("related_to");
            if (t.optString("subject").isEmpty() || related == null || crm.byId("contacts", related.opt(0)) == null)
                return new CrmStandIn.Response(409, new JSONObject().put("message", "subject and a known related_to are required"));
            return new CrmStandIn.Response(201, crm.add("tasks", t));
        }
        return null;
    }

    /** Nimble's query language as the connector writes it: and/or of {field: {is|contain: value}}. */
    private static boolean matches(JSONObject fields, JSONObject q) throws Exception {
        if (q.has("and") || q.has("or")) {
            boolean and = q.has("and");
            JSONArray parts = q.getJSONArray(and ? "and" : "or");
            for (int i = 0; i < parts.length(); i++)
                if (matches(fields, parts.getJSONObject(i)) != and)
                    return !and;
            return and;
        }
        String field = q.keys().next();
        JSONObject cond = q.getJSONObject(field);
        if (field.equals("record type"))
            return true; // every contact the connector makes is a person
        JSONArray values = fields.optJSONArray(field);
        // Only the field's first value is compared, so a contact that matches on a second phone or
        // email is missed, whereas Nimble searches every value of the field.
        String v = values == null || values.length() == 0 ? "" : values.getJSONObject(0).optString("value");
        if (cond.has("is"))
            return v.equals(cond.getString("is"));
        String c = cond.getString("contain");
        return field.equals("phone") ? CrmStandIn.digits(v).contains(CrmStandIn.digits(c)) && !CrmStandIn.digits(c).isEmpty()
                : v.toLowerCase().contains(c.toLowerCase());
    }

    private CrmStandIn.Response token(CrmStandIn.Crm crm, CrmStandIn.Request r) throws Exception {
        String basic = r.header("authorization").replaceFirst("^Basic ", "");
        String client = basic.isEmpty() ? r.param("client_id") + ":" + r.param("client_secret")
                : new String(Base64.getDecoder().decode(basic));
        if (!client.equals(CLIENT_ID + ":" + CLIENT_SECRET))
            return new CrmStandIn.Response(401, "{\"error\":\"invalid_client\"}");
        String grant = r.param("grant_type");
        if (grant.equals("authorization_code") && !r.param("code").equals(crm.secrets.remove("code")))
            return new CrmStandIn.Response(400, "{\"error\":\"invalid_grant\"}");
        if (grant.equals("refresh_token") && !r.param("refresh_token").equals(crm.secrets.get("refresh")))
            return new CrmStandIn.Response(400, "{\"error\":\"invalid_grant\"}");
        if (!grant.equals("authorization_code") && !grant.equals("refresh_token"))
            return new CrmStandIn.Response(400, "{\"error\":\"unsupported_grant_type\"}");
        crm.secrets.put("access", crm.newSecret("at"));
        crm.secrets.put("refresh", crm.newSecret("rt"));
        return new CrmStandIn.Response(200, new JSONObject().put("access_token", crm.secrets.get("access"))
                .put("refresh_token", crm.secrets.get("refresh")).put("token_type", "bearer").put("expires_in", 3600));
    }
}
