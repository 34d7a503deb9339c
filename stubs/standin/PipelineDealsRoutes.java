package standin;

import org.json.JSONArray;
import org.json.JSONObject;


/**
 * Stand-in routes of PipelineDeals (api.pipelinedeals.com/api/v3): the api_key parameter checked on every
 * request, users, people (searched by conditions[person_&lt;field&gt;], read, created) and calendar entries
 * (created, read, updated), in the shapes CRMS/PipelineDeals reads.
 */
class PipelineDealsRoutes implements CrmStandIn.Routes {
    private static final String[] FIELDS = {"first_name", "last_name", "phone", "home_phone", "mobile", "type"};

    @Override
    public CrmStandIn.Response handle(CrmStandIn.Crm crm, CrmStandIn.Request r) throws Exception {
        if (!r.path.startsWith("/api/v3/"))
            return null;
        if (!crm.secret("api_key").equals(r.param("api_key")))
            return new CrmStandIn.Response(401, new JSONObject().put("error", "Unauthorized: invalid api_key"));
        String[] p = r.path.substring(8).replace(".json", "").split("/");
        String kind = p[0];
        boolean get = "GET".equals(r.method);
        if (kind.equals("users") && get)
            return entries(new JSONArray().put(new JSONObject().put("id", 1).put("email", "ann@example.com")));
        if (kind.equals("people") && p.length == 1 && get) {
            JSONArray found = new JSONArray();
            for (JSONObject person : crm.table("people"))
                if (matches(person, r))
                    found.put(person);
            return entries(found);
        }
        if (p.length == 1 && "POST".equals(r.method)) {
            JSONObject in = r.json().optJSONObject(kind.equals("people") ? "person" : "calendar_entry");
            if (in == null)
                return new CrmStandIn.Response(422, new JSONObject().put("errors", "missing body"));
            if (kind.equals("people")) {
                for (String f : FIELDS)
                    if (!in.has(f))
                        in.put(f, "");
                in.put("full_name", (in.getString("first_name") + " " + in.getString("last_name")).trim());
            }
            return new CrmStandIn.Response(200, crm.add(kind, in));
        }
        JSONObject o = p.length == 2 ? crm.byId(kind, p[1]) : null;
        if (o == null)
            return new CrmStandIn.Response(404, new JSONObject().put("error", "Not found"));
        if ("PUT".equals(r.method)) {
            JSONObject in = r.json().getJSONObject("calendar_entry");
            CrmStandIn.merge(o, in);
        }
        return new CrmStandIn.Response(200, o);
    }

    /** Each condition: a phone field by its digits, the name within the full name. */
    private static boolean matches(JSONObject person, CrmStandIn.Request r) {
        for (String k : r.query.keySet()) {
            if (!k.startsWith("conditions[person_"))
                continue;
            String field = k.substring(18, k.length() - 1), want = r.param(k);
            boolean ok = field.equals("name")
                    ? person.optString("full_name").toLowerCase().contains(want.toLowerCase())
                    : !CrmStandIn.digits(want).isEmpty() && CrmStandIn.digits(want).equals(CrmStandIn.digits(person.optString(field)));
            if (!ok)
                return false;
        }
        return true;
    }

    /**
     * The answer is always one page holding every match, with page and per_page ignored, unlike
     * PipelineDeals, which pages its results.
     */
    private static CrmStandIn.Response entries(JSONArray list) throws Exception {
        return new CrmStandIn.Response(200, new JSONObject().put("entries", list)
                .put("pagination", new JSONObject().put("page", 1).put("pages", 1).put("total", list.length())));
    }
}
