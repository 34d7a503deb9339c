package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Stand-in routes of Pipedrive (api.pipedrive.com/v1, oauth.pipedrive.com): OAuth code and refresh grants
 * for the registered client, Bearer tokens it issued, persons, leads, organizations, person fields, deals,
 * notes, activities, pipelines, stages and currencies, in the shapes CRMS/Pipedrive reads.
 */
class PipedriveRoutes implements CrmStandIn.Routes {
    /** The app's client credentials as the code holds them. */
    static final String CLIENT = "YOUR_CLIENT_ID:YOUR_CLIENT_SECRET";

    @Override
    public CrmStandIn.Response handle(CrmStandIn.Crm crm, CrmStandIn.Request r) throws Exception {
        if (r.path.startsWith("/oauth/"))
            return oauth(crm, r);
        if (!r.path.startsWith("/v1/"))
            return null;
        if (!validToken(crm, r.header("authorization").replaceFirst("^Bearer ", "")))
            return new CrmStandIn.Response(401, new JSONObject().put("success", false)
                    .put("error", "Invalid token: access token is invalid").put("errorCode", 401));
        seed(crm);
        String[] p = r.path.substring(4).split("/");
        String kind = p[0];
        boolean get = "GET".equals(r.method);
        // Any user id gives the same fixed user in this stub, while Pipedrive returns the user
        // with that id or a not-found error.
        if (kind.equals("users") && p.length > 1 && get)
            return ok(200, new JSONObject().put("id", 1).put("name", "Stand-in User").put("default_currency", "EUR"));
        if (p.length > 1 && p[1].equals("search") && get)
            return ok(200, new JSONObject().put("items", search(crm, kind, r.param("term"), r.param("person_id"))));
        if (kind.equals("persons") && p.length == 3 && p[2].equals("deals") && get)
            return ok(200, list(crm.table("deals"), "person_id", p[1]));
        if (p.length == 2 && get) {
            JSONObject o = crm.byId(kind, p[1]);
            return o == null ? new CrmStandIn.Response(404, new JSONObject().put("success", false).put("error", "not found"))
                    : ok(200, o);
        }
        if (p.length == 2 && "PUT".equals(r.method)) {
            JSONObject o = crm.byId(kind, p[1]);
            if (o == null)
                return new CrmStandIn.Response(404, new JSONObject().put("success", false).put("error", "not found"));
            JSONObject in = r.json();
            for (String k : keys(in))
                o.put(k, in.get(k));
            return ok(200, o);
        }
        // Lists come back whole here, with no additional_data pagination and no start or limit
        // handling, unlike Pipedrive's list endpoints.
        if (p.length == 1 && get)
            return ok(200, kind.equals("stages") ? list(crm.table(kind), "pipeline_id", r.param("pipeline_id"))
                    : CrmStandIn.array(crm.table(kind)));
        if (p.length == 1 && "POST".equals(r.method)) {
            JSONObject in = r.json();
            if (kind.equals("persons")) {
                if (in.optString("name").isEmpty())
                    return new CrmStandIn.Response(400, new JSONObject().put("success", false).put("error", "Name must be given."));
                if (in.has("phone") && !(in.get("phone") instanceof JSONArray))
                    in.put("phone", new JSONArray().put(new JSONObject().put("value", in.getString("phone")).put("primary", true)));
            }
            if (kind.equals("personFields"))
                in.put("key", crm.newSecret("f"));
            if (kind.equals("activities"))
                in.put("note", in.optString("note", "")).put("person_id", in.opt("person_id") == null ? JSONObject.NULL : in.get("person_id"))
                        .put("deal_id", in.opt("deal_id") == null ? JSONObject.NULL : in.get("deal_id"));
            return ok(201, crm.add(kind, in));
        }
        return null;
    }

    /** The authorize page's answer (the sign-in itself is the CRM's) and the token grants. */
    private CrmStandIn.Response oauth(CrmStandIn.Crm crm, CrmStandIn.Request r) throws Exception {
        if (r.path.equals("/oauth/authorize")) {
            if (!CLIENT.startsWith(r.param("client_id") + ":"))
                return new CrmStandIn.Response(400, "{\"error\":\"invalid_client\"}");
            String code = crm.newSecret("code");
            crm.secrets.put("code", code);
            // The code comes back at once with no sign-in or consent, and any state parameter is
            // dropped, whereas OAuth 2.0 authorization needs the user's approval and echoes state
            // in the redirect.
            return new CrmStandIn.Response(302, "").header("Location", r.param("redirect_uri") + "?code=" + code);
        }
        if (!r.path.equals("/oauth/token") || !"POST".equals(r.method))
            return null;
        String basic = r.header("authorization").replaceFirst("^Basic ", "");
        if (!CLIENT.equals(new String(Base64.getDecoder().decode(basic))))
            return new CrmStandIn.Response(401, "{\"error\":\"invalid_client\"}");
        String grant = r.param("grant_type");
        if (grant.equals("authorization_code") && !r.param("code").equals(crm.secrets.remove("code")))
            return new CrmStandIn.Response(400, "{\"error\":\"invalid_grant\",\"message\":\"authorization code is invalid\"}");
        if (grant.equals("refresh_token") && !r.param("refresh_token").equals(crm.secrets.get("refresh")))
            return new CrmStandIn.Response(400, "{\"error\":\"invalid_grant\",\"message\":\"refresh token is invalid\"}");
        if (!grant.equals("authorization_code") && !grant.equals("refresh_token"))
            return new CrmStandIn.Response(400, "{\"error\":\"unsupported_grant_type\"}");
        crm.secrets.put("access", crm.newSecret("at"));
        crm.secrets.put("refresh", crm.newSecret("rt"));
        return new CrmStandIn.Response(200, new JSONObject().put("access_token", crm.secrets.get("access"))
                .put("refresh_token", crm.secrets.get("refresh")).put("token_type", "Bearer").put("expires_in", 3599));
    }

    private static boolean validToken(CrmStandIn.Crm crm, String token) {
        // An issued access token is accepted until the next grant replaces it; it never expires
        // here, although the grant reports expires_in, while Pipedrive rejects it once it has
        // expired.
        return !token.isEmpty() && token.equals(crm.secrets.get("access"));
    }

    /** A new account's pipelines, stages and currencies. */
    private static void seed(CrmStandIn.Crm crm) throws Exception {
        if (!crm.table("pipelines").isEmpty())
            return;
        JSONObject pipeline = crm.add("pipelines", new JSONObject().put("name", "Sales").put("order_nr", 0));
        String[] stages = {"Lead In", "Contact Made", "Proposal Made"};
        for (int i = 0; i < stages.length; i++)
            crm.add("stages", new JSONObject().put("name", stages[i]).put("order_nr", i).put("pipeline_id", pipeline.get("id")));
        crm.add("currencies", new JSONObject().put("code", "EUR").put("name", "Euro"));
        crm.add("currencies", new JSONObject().put("code", "USD").put("name", "US Dollar"));
    }

    private static JSONArray search(CrmStandIn.Crm crm, String kind, String term, String personId) throws Exception {
        JSONArray items = new JSONArray();
        String t = term.toLowerCase(), digits = CrmStandIn.digits(term);
        for (JSONObject o : crm.table(kind)) {
            if (!personId.isEmpty() && !personId.equals(String.valueOf(o.opt("person_id"))))
                continue;
            JSONObject item = new JSONObject().put("id", o.get("id"));
            boolean hit;
            if (kind.equals("persons")) {
                JSONArray phones = new JSONArray();
                JSONArray stored = o.optJSONArray("phone");
                for (int i = 0; stored != null && i < stored.length(); i++)
                    phones.put(stored.getJSONObject(i).getString("value"));
                hit = o.optString("name").toLowerCase().contains(t)
                        || digits.length() > 0 && CrmStandIn.digits(phones.toString()).contains(digits);
                item.put("name", o.optString("name")).put("phones", phones);
            } else {
                hit = o.optString("title").toLowerCase().contains(t);
                JSONObject person = crm.byId("persons", o.opt("person_id"));
                item.put("title", o.optString("title")).put("person_name", person == null ? "" : person.optString("name"));
            }
            if (hit)
                items.put(new JSONObject().put("result_score", 1).put("item", item));
        }
        return items;
    }

    private static Object list(List<JSONObject> all, String field, String value) {
        List<JSONObject> res = new ArrayList<>();
        for (JSONObject o : all)
            if (String.valueOf(o.opt(field)).equals(value))
                res.add(o);
        return res.isEmpty() ? JSONObject.NULL : CrmStandIn.array(res);
    }

    private static List<String> keys(JSONObject o) {
        List<String> k = new ArrayList<>();
        o.keys().forEachRemaining(k::add);
        return k;
    }

    private static CrmStandIn.Response ok(int code, Object data) throws Exception {
        return new CrmStandIn.Response(code, new JSONObject().put("success", true).put("data", data));
    }
}
