package standin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in routes of Capsule (api.capsulecrm.com): OAuth (the authorise page's redirect with a code, and the
 * token grants for the registered client), Bearer tokens it issued, parties (create, search, get) and tasks
 * (create, get, update by PUT), in the shapes CRMS/Capsule reads.
 */
class CapsuleRoutes implements CrmStandIn.Routes {
    /** The app's client id as the code holds it. */
    static final String CLIENT = "YOUR_CAPSULE_CLIENT_ID";

    @Override
    public CrmStandIn.Response handle(CrmStandIn.Crm crm, CrmStandIn.Request r) throws Exception {
        // The client is sent straight back with a code, with no Capsule sign-in or consent page in
        // between.
        if (r.path.equals("/oauth/authorise")) {
            if (!CLIENT.equals(r.param("client_id")))
                return new CrmStandIn.Response(400, "{\"error\":\"invalid_client\"}");
            crm.secrets.put("code", crm.newSecret("code"));
            return new CrmStandIn.Response(302, "").header("Location", r.param("redirect_uri") + "?code=" + crm.secrets.get("code"));
        }
        if (r.path.equals("/oauth/token") && "POST".equals(r.method)) {
            JSONObject in = r.json();
            String grant = in.optString("grant_type");
            // Only client_id is checked here; the client secret that Capsule's token grants take
            // is never read.
            if (!CLIENT.equals(in.optString("client_id")))
                return new CrmStandIn.Response(401, "{\"error\":\"invalid_client\"}");
            if (grant.equals("authorization_code") ? !in.optString("code").equals(crm.secrets.remove("code"))
                    : !grant.equals("refresh_token") || !in.optString("refresh_token").equals(crm.secrets.get("refresh")))
                return new CrmStandIn.Response(400, "{\"error\":\"invalid_grant\"}");
            crm.secrets.put("access", crm.newSecret("at"));
            crm.secrets.put("refresh", crm.newSecret("rt"));
            return new CrmStandIn.Response(200, new JSONObject().put("access_token", crm.secrets.get("access"))
                    .put("refresh_token", crm.secrets.get("refresh")).put("token_type", "bearer").put("expires_in", 604800));
        }
        if (!r.path.startsWith("/api/v2/"))
            return null;
        String token = r.header("authorization").replaceFirst("^Bearer ", "");
        if (token.isEmpty() || !token.equals(crm.secrets.get("access")))
            return new CrmStandIn.Response(401, "{\"message\":\"authentication failed\"}");
        String[] p = r.path.substring(8).split("/");
        String kind = p[0];
        boolean get = "GET".equals(r.method);
        if (kind.equals("users") && get)
            return new CrmStandIn.Response(200, new JSONObject().put("user", new JSONObject().put("id", 1).put("username", "standin")));
        String one = kind.equals("parties") ? "party" : "task";
        if (kind.equals("parties") && p.length == 2 && p[1].equals("search") && get) {
            String q = r.param("q").toLowerCase(), digits = CrmStandIn.digits(q);
            JSONArray parties = new JSONArray();
            for (JSONObject party : crm.table(kind)) {
                String name = (party.optString("firstName") + " " + party.optString("lastName") + " " + party.optString("name")).toLowerCase();
                String phones = CrmStandIn.digits(String.valueOf(party.opt("phoneNumbers")));
                if (name.contains(q) || digits.length() > 2 && phones.contains(digits))
                    parties.put(party);
            }
            return new CrmStandIn.Response(200, new JSONObject().put("parties", parties));
        }
        if (p.length == 1 && "POST".equals(r.method)) {
            JSONObject rec = r.json().optJSONObject(one);
            if (rec == null)
                return new CrmStandIn.Response(422, new JSONObject().put("message", one + " is required"));
            if (kind.equals("parties") && !rec.has("phoneNumbers"))
                rec.put("phoneNumbers", new JSONArray());
            return new CrmStandIn.Response(201, new JSONObject().put(one, crm.add(kind, rec)));
        }
        JSONObject rec = p.length == 2 ? crm.byId(kind, p[1]) : null;
        if (rec == null)
            return new CrmStandIn.Response(404, new JSONObject().put("message", "could not find resource"));
        if (get)
            return new CrmStandIn.Response(200, new JSONObject().put(one, rec));
        if ("PUT".equals(r.method)) {
            JSONObject in = r.json().getJSONObject(one);
            CrmStandIn.merge(rec, in);
            return new CrmStandIn.Response(200, new JSONObject().put(one, rec));
        }
        return new CrmStandIn.Response(405, new JSONObject().put("message", "method not allowed"));
    }
}
