/*
 * cellularphone is always empty here, whereas Solve360 returns the contact's stored mobile number.
 */
package standin;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in routes of Solve360 (secure.solve360.com): HTTP Basic with the user's e-mail and API token,
 * contacts (listed, searched by searchvalue, read, created with a related company), companies, and a
 * contact's calls, task lists and events, in the shapes CRMS/Solve reads.
 */
class SolveRoutes implements CrmStandIn.Routes {
    static final String USER = "ann@example.com";

    @Override
    public CrmStandIn.Response handle(CrmStandIn.Crm crm, CrmStandIn.Request r) throws Exception {
        String basic = "Basic " + Base64.getEncoder().encodeToString((USER + ":" + crm.secret("token")).getBytes(StandardCharsets.UTF_8));
        if (!basic.equals(r.header("authorization")))
            return new CrmStandIn.Response(401, new JSONObject().put("status", "failed")
                    .put("errors", new JSONObject().put("authentication", "Invalid user name or token")));
        String path = r.path.replaceAll("^/|/$", "");
        boolean get = "GET".equals(r.method), post = "POST".equals(r.method);
        if (path.equals("contacts") && get) {
            String digits = CrmStandIn.digits(r.param("searchvalue"));
            JSONObject found = new JSONObject().put("status", "success");
            int n = 0;
            for (JSONObject c : crm.table("contacts"))
                if (r.param("searchvalue").isEmpty() || !digits.isEmpty() && digits.equals(CrmStandIn.digits(c.optString("businessphonedirect")))) {
                    found.put(String.valueOf(c.get("id")), new JSONObject().put("id", c.get("id")).put("name", c.getString("name"))
                            .put("businessphonedirect", c.optString("businessphonedirect")).put("cellularphone", ""));
                    n++;
                }
            return new CrmStandIn.Response(200, found.put("count", n));
        }
        if ((path.equals("contacts") || path.equals("companies")) && post) {
            JSONObject in = r.json();
            if (path.equals("contacts"))
                in.put("name", (in.optString("firstname") + " " + in.optString("lastname")).trim());
            if (in.optString("name").isEmpty())
                return new CrmStandIn.Response(400, new JSONObject().put("status", "failed").put("errors", new JSONObject().put("name", "Name is required")));
            crm.add(path, in);
            return new CrmStandIn.Response(201, new JSONObject().put("status", "success").put("item", new JSONObject().put("id", in.get("id")).put("name", in.get("name"))));
        }
        if (path.startsWith("contacts/") && get) {
            JSONObject c = crm.byId("contacts", path.substring(9));
            if (c == null)
                return new CrmStandIn.Response(404, new JSONObject().put("status", "failed").put("error", "Not found"));
            return new CrmStandIn.Response(200, new JSONObject().put("status", "success").put("item", new JSONObject()
                    .put("id", c.get("id")).put("name", c.get("name")).put("fields", c)));
        }
        if (post && (path.equals("contacts/call") || path.equals("contacts/tasklist") || path.equals("contacts/event"))) {
            JSONObject in = r.json();
            if (crm.byId("contacts", in.optString("parent")) == null)
                return new CrmStandIn.Response(400, new JSONObject().put("status", "failed").put("error", "Parent record not found"));
            crm.add(path.substring(9), in);
            return new CrmStandIn.Response(201, new JSONObject().put("status", "success").put("id", in.get("id")));
        }
        return null;
    }
}
