package standin;

import org.json.JSONArray;
import org.json.JSONObject;


/**
 * Stand-in routes of Copper, formerly ProsperWorks (api.prosperworks.com/developer_api/v1): the
 * X-PW-AccessToken and X-PW-UserEmail headers checked on every request, users, leads and people
 * (searched by phone number or name, read, created), companies (searched, created), activity types,
 * activities (created, read, updated) and tasks, in the shapes CRMS/ProsperWorks reads.
 */
class ProsperWorksRoutes implements CrmStandIn.Routes {
    static final String USER = "ann@example.com";
    static final int USER_ID = 7, PHONE_CALL_TYPE = 3;

    @Override
    public CrmStandIn.Response handle(CrmStandIn.Crm crm, CrmStandIn.Request r) throws Exception {
        if (!r.path.startsWith("/developer_api/v1/"))
            return null;
        if (!crm.secret("api_key").equals(r.header("x-pw-accesstoken")) || !USER.equalsIgnoreCase(r.header("x-pw-useremail")))
            return new CrmStandIn.Response(401, new JSONObject().put("success", false).put("status", 401).put("message", "Invalid credentials"));
        String[] p = r.path.substring(18).split("/");
        String kind = p[0];
        boolean get = "GET".equals(r.method), post = "POST".equals(r.method);
        // Users and activity types are fixed lists here, not read from the account as Copper does.
        if (kind.equals("users") && get)
            return new CrmStandIn.Response(200, new JSONArray().put(new JSONObject().put("id", USER_ID).put("name", "Ann").put("email", USER)));
        if (kind.equals("activity_types") && get)
            return new CrmStandIn.Response(200, new JSONObject().put("user", new JSONArray()
                    .put(new JSONObject().put("id", 1).put("category", "user").put("name", "Note"))
                    .put(new JSONObject().put("id", PHONE_CALL_TYPE).put("category", "user").put("name", "Phone Call")))
                    .put("system", new JSONArray()));
        if (p.length == 2 && p[1].equals("search") && post) {
            JSONObject q = r.json();
            JSONArray found = new JSONArray();
            for (JSONObject o : crm.table(kind))
                if (q.has("phone_number") ? hasPhone(o, q.getString("phone_number")) : o.optString("name").equalsIgnoreCase(q.optString("name")))
                    found.put(o);
            return new CrmStandIn.Response(200, found);
        }
        if (p.length == 1 && post && !kind.isEmpty()) {
            JSONObject in = r.json();
            if (!kind.equals("activities") && in.optString("name").isEmpty() && !kind.equals("tasks"))
                return new CrmStandIn.Response(422, new JSONObject().put("success", false).put("message", "Name is required"));
            return new CrmStandIn.Response(200, crm.add(kind, in));
        }
        JSONObject o = p.length == 2 ? crm.byId(kind, p[1]) : null;
        if (o == null)
            return new CrmStandIn.Response(404, new JSONObject().put("success", false).put("message", "Resource not found"));
        if ("PUT".equals(r.method)) {
            JSONObject in = r.json();
            CrmStandIn.merge(o, in);
        }
        return new CrmStandIn.Response(200, o);
    }

    private static boolean hasPhone(JSONObject o, String number) {
        JSONArray phones = o.optJSONArray("phone_numbers");
        for (int i = 0; phones != null && i < phones.length(); i++)
            if (!CrmStandIn.digits(number).isEmpty()
                    && CrmStandIn.digits(number).equals(CrmStandIn.digits(phones.optJSONObject(i).optString("number"))))
                return true;
        return false;
    }
}
