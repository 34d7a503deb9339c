package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in routes of Workbooks (secure.workbooks.com): login.api for the one user it knows (a session
 * cookie, an authenticity token and the user's queues), then *.api endpoints that check the
 * Workbooks-Session cookie and _authenticity_token: GET lists filtered by _ff[]/_ft[]/_fc[] (eq, ct;
 * _fm=or) answering the _select_columns[], creates (POST, or PUT with __method=POST) and updates
 * (PUT with __method[]=PUT), for people, sales leads, organisations, notes and activity tasks, in the
 * shapes CRMS/Workbooks reads. Field names are matched whether written a[b][c] or a[b[c]].
 */
class WorkbooksRoutes implements CrmStandIn.Routes {
    static final String USER = "ann@example.com";
    private static final List<String> NOT_FIELDS = List.of("client", "api_version", "lock_version", "id", "__method",
            "_authenticity_token");

    @Override
    public CrmStandIn.Response handle(CrmStandIn.Crm crm, CrmStandIn.Request r) throws Exception {
        String path = r.path.substring(1);
        if (path.equals("login.api")) {
            if (!USER.equals(r.param("username")) || !crm.secret("password").equals(r.param("password")))
                return new CrmStandIn.Response(403, new JSONObject().put("success", false).put("failure_reason", "failed_login")
                        .put("failure_message", "Invalid username or password"));
            return new CrmStandIn.Response(200, new JSONObject().put("success", true).put("session_id", crm.secret("session"))
                    .put("logical_database_id", 3).put("authenticity_token", crm.secret("token"))
                    .put("my_queues", new JSONObject().put("Private::Crm::PersonQueue", 11)
                            .put("Private::Crm::SalesLeadQueue", 12).put("Private::Activity::ActivityQueue", 13)));
        }
        if (!path.endsWith(".api"))
            return null;
        if (!r.header("cookie").contains("Workbooks-Session=" + crm.secret("session"))
                || !crm.secret("token").equals(r.param("_authenticity_token")))
            return new CrmStandIn.Response(401, new JSONObject().put("success", false).put("failure_message", "Not logged in"));
        String table = path.replace(".api", "");
        if ("GET".equals(r.method))
            return list(crm, table, r);
        if ("PUT".equals(r.method) && "PUT".equals(r.param("__method[]"))) {
            JSONObject o = crm.byId(table, r.param("id[]"));
            if (o == null)
                return new CrmStandIn.Response(404, new JSONObject().put("success", false).put("failure_message", "Not found"));
            for (Map.Entry<String, List<String>> e : r.form.entrySet())
                if (!e.getKey().startsWith("__method") && !e.getKey().startsWith("id[") && !e.getKey().startsWith("lock_version"))
                    o.put(key(e.getKey().replace("[]", "")), e.getValue().get(0));
            return ok(new JSONObject().put("flash", "Saved successfully").put("affected_objects", new JSONArray().put(o)));
        }
        JSONObject o = new JSONObject();
        for (Map.Entry<String, List<String>> e : r.form.entrySet())
            if (!NOT_FIELDS.contains(e.getKey()))
                o.put(key(e.getKey()), e.getValue().get(0));
        crm.add(table, o);
        return ok(new JSONObject().put("affected_objects", new JSONArray().put(o)).put("data", o));
    }

    /** The rows matching the filters, each with the selected columns under the names asked for. */
    private static CrmStandIn.Response list(CrmStandIn.Crm crm, String table, CrmStandIn.Request r) throws Exception {
        // _start, _limit and _sort are ignored and every match is returned, unlike Workbooks,
        // which pages and sorts lists.
        List<String> ff = values(r, "_ff[]"), ft = values(r, "_ft[]"), fc = values(r, "_fc[]"), cols = values(r, "_select_columns[]");
        boolean or = "or".equals(r.param("_fm"));
        JSONArray data = new JSONArray();
        for (JSONObject o : crm.table(table)) {
            boolean match = !or;
            for (int i = 0; i < ff.size(); i++) {
                String have = o.optString(key(ff.get(i))), want = fc.get(i);
                // Only ct and equality are told apart, so any other _ft[] operator acts as
                // equality; Workbooks supports further filter operators.
                boolean m = "ct".equals(ft.get(i)) ? !want.isEmpty() && have.toLowerCase().contains(want.toLowerCase()) : have.equals(want);
                match = or ? match || m : match && m;
            }
            if (!match)
                continue;
            JSONObject row = new JSONObject().put("id", o.get("id"));
            for (String c : cols)
                row.put(c, o.opt(key(c)));
            data.put(row);
        }
        return ok(new JSONObject().put("total", data.length()).put("data", data));
    }

    private static List<String> values(CrmStandIn.Request r, String name) {
        List<String> v = r.query.containsKey(name) ? r.query.get(name) : r.form.get(name);
        return v == null ? new ArrayList<>() : v;
    }

    /** A field name in one form: "a[b][c]" and "a[b[c]]" both give "a.b.c". */
    static String key(String name) {
        return String.join(".", name.replace("]", "").split("\\["));
    }

    private static CrmStandIn.Response ok(JSONObject body) throws Exception {
        return new CrmStandIn.Response(200, body.put("success", true));
    }
}
