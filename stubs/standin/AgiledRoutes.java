package standin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in routes of Agiled (my.agiled.app/api/v1): the api_token parameter checked on every request,
 * users, leads (created with one contact holding the mobile number, searched by "query"), call
 * activities (read and updated) and tasks, in the shapes CRMS/Agiled reads.
 */
class AgiledRoutes implements CrmStandIn.Routes {

    @Override
    public CrmStandIn.Response handle(CrmStandIn.Crm crm, CrmStandIn.Request r) throws Exception {
        if (!r.path.startsWith("/api/v1/"))
            return null;
        if (!crm.secret("api_token").equals(r.param("api_token")))
            return new CrmStandIn.Response(401, new JSONObject().put("error", "Unauthenticated."));
        String[] p = r.path.substring(8).split("/");
        String kind = p[0];
        boolean get = "GET".equals(r.method);
        // Always one fixed user here, where Agiled lists the account's own users.
        if (kind.equals("users") && get)
            return new CrmStandIn.Response(200, new JSONObject().put("data", new JSONArray()
                    .put(new JSONObject().put("id", 1).put("name", "Stand-in User"))));
        if (kind.equals("lead") && get && p.length == 1) {
            String q = r.param("query"), digits = CrmStandIn.digits(q);
            JSONArray found = new JSONArray();
            for (JSONObject lead : crm.table("leads"))
                if (!digits.isEmpty() && digits.equals(CrmStandIn.digits(lead.optString("mobile")))
                        || !q.isEmpty() && lead.optString("client_name").contains(q))
                    found.put(lead);
            return new CrmStandIn.Response(200, new JSONObject().put("data", found));
        }
        if (kind.equals("lead") && get)
            return found(crm.byId("leads", p[1]));
        if (kind.equals("leads") && "POST".equals(r.method)) {
            JSONObject in = r.json();
            if (in.optString("client_name").isEmpty())
                return new CrmStandIn.Response(422, new JSONObject().put("error", "The client name field is required."));
            in.put("name", in.getString("client_name")).put("contacts", new JSONArray().put(new JSONObject()
                    .put("name", in.getString("client_name")).put("phone", in.optString("mobile"))
                    .put("phones", new JSONArray().put(in.optString("mobile")))));
            return new CrmStandIn.Response(201, new JSONObject().put("data", crm.add("leads", in)));
        }
        if (kind.equals("activity") && p.length > 1 && p[1].equals("call")) {
            if (p.length == 2 && "POST".equals(r.method))
                return new CrmStandIn.Response(200, crm.add("calls", r.json()));
            JSONObject call = p.length > 2 ? crm.byId("calls", p[2]) : null;
            if (call != null && "PUT".equals(r.method))
                call.put("note", r.json().optString("note"));
            return found(call);
        }
        if (kind.equals("task") && "POST".equals(r.method))
            return new CrmStandIn.Response(200, crm.add("tasks", r.json()));
        return null;
    }

    private static CrmStandIn.Response found(JSONObject o) throws Exception {
        return o == null ? new CrmStandIn.Response(404, new JSONObject().put("error", "Not found")) : new CrmStandIn.Response(200, o);
    }
}
