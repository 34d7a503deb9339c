package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Base64;

/**
 * Stand-in routes of Close (api.close.com/api/v1): the API key as the Basic user name, the account (me),
 * leads with their contacts (search by text or phone, read, create), call activities (create, read,
 * update) and tasks, in the shapes CRMS/Closeio reads.
 */
class CloseRoutes implements CrmStandIn.Routes {
    /** The account's API key (tests may change it). */
    static final String KEY = "api_close_key_1";

    @Override
    public CrmStandIn.Response handle(CrmStandIn.Crm crm, CrmStandIn.Request r) throws Exception {
        if (!r.path.startsWith("/api/v1/"))
            return null;
        String basic = r.header("authorization").replaceFirst("^Basic ", "");
        String user = basic.isEmpty() ? "" : new String(Base64.getDecoder().decode(basic));
        if (!user.equals(crm.secrets.getOrDefault("key", KEY) + ":"))
            return new CrmStandIn.Response(401, new JSONObject().put("error", "The API key is invalid."));
        String[] p = r.path.substring(8).replaceAll("/$", "").split("/");
        boolean get = "GET".equals(r.method), post = "POST".equals(r.method);
        String path = String.join("/", p);
        if (path.equals("me") && get)
            return new CrmStandIn.Response(200, new JSONObject().put("id", "user_1").put("first_name", "Stand-in"));
        if (path.equals("lead") && get) {
            JSONArray data = new JSONArray();
            // The query is matched as plain text against the whole lead's JSON, or its digits
            // against the contacts' phone digits, not as Close's search query language. has_more
            // is always false, so nothing is paged.
            String q = r.param("query").toLowerCase(), digits = CrmStandIn.digits(q);
            for (JSONObject lead : crm.table("lead"))
                if (lead.toString().toLowerCase().contains(q)
                        || digits.length() > 0 && CrmStandIn.digits(lead.getJSONArray("contacts").toString()).contains(digits))
                    data.put(lead);
            return new CrmStandIn.Response(200, new JSONObject().put("data", data).put("has_more", false));
        }
        if (path.equals("lead") && post) {
            JSONObject lead = r.json();
            JSONArray contacts = lead.optJSONArray("contacts");
            for (int i = 0; contacts != null && i < contacts.length(); i++)
                contacts.getJSONObject(i).put("id", crm.newSecret("cont_"));
            if (lead.optString("name").isEmpty() && (contacts == null || contacts.length() == 0))
                return new CrmStandIn.Response(400, new JSONObject().put("error", "A lead needs a name or a contact."));
            return new CrmStandIn.Response(200, crm.add("lead", lead));
        }
        if (path.equals("activity/call") && post || path.equals("task") && post) {
            JSONObject in = r.json();
            String kind = p[0].equals("task") ? "task" : "call";
            if (crm.byId("lead", in.optString("lead_id")) == null)
                return new CrmStandIn.Response(400, new JSONObject().put("error", "Unknown lead_id."));
            return new CrmStandIn.Response(200, crm.add(kind, in));
        }
        if (p.length == 2 && p[0].equals("lead") && get) {
            JSONObject lead = crm.byId("lead", p[1]);
            return lead == null ? new CrmStandIn.Response(404, new JSONObject().put("error", "Not found.")) : new CrmStandIn.Response(200, lead);
        }
        if (p.length == 3 && path.startsWith("activity/call/")) {
            JSONObject call = crm.byId("call", p[2]);
            if (call == null)
                return new CrmStandIn.Response(404, new JSONObject().put("error", "Not found."));
            if ("PUT".equals(r.method)) {
                JSONObject in = r.json();
                CrmStandIn.merge(call, in);
            }
            return new CrmStandIn.Response(200, call);
        }
        return null;
    }
}
