package standin;

import org.json.JSONObject;

import java.util.Base64;

/**
 * Stand-in routes of a YetiForce web service (http://127.0.0.1:PORT/yetiforce/webservice/...): the service
 * user "api" with its password and API key ({@code secret("password")}, {@code secret("apikey")}), Users/Login
 * issuing the x-token, and Record (add, get, edit) and RecordsList (x-condition "contains") per module, in the
 * shapes CRMS/YetiForce reads.
 */
class YetiForceRoutes implements CrmStandIn.Routes {
    static final String USER = "api";

    @Override
    public CrmStandIn.Response handle(CrmStandIn.Crm crm, CrmStandIn.Request r) throws Exception {
        String[] p = r.path.split("/");
        if (p.length < 4 || !p[1].equals("webservice"))
            return null;
        if (!r.header("x-api-key").equals(crm.secret("apikey")))
            return error(401, "Invalid api key");
        String basic = new String(Base64.getDecoder().decode(r.header("authorization").replaceFirst("^Basic ", "")));
        if (!basic.equals(USER + ":" + crm.secret("password")))
            return error(401, "Wrong Credentials");
        if (p[2].equals("Users") && p[3].equals("Login") && "POST".equals(r.method)) {
            crm.secrets.put("token", crm.newSecret("tk"));
            // The name is fixed here; YetiForce returns the logged-in user's own details.
            return ok(new JSONObject().put("token", crm.secrets.get("token")).put("name", "Stand-in User"));
        }
        if (!r.header("x-token").equals(crm.secrets.get("token")))
            return error(401, "Invalid token");
        String module = p[2];
        if (p[3].equals("RecordsList") && "GET".equals(r.method)) {
            JSONObject cond = new JSONObject(r.header("x-condition"));
            JSONObject records = new JSONObject();
            for (JSONObject rec : crm.table(module))
                if (rec.optString(cond.getString("fieldName")).toLowerCase().contains(cond.getString("value").toLowerCase()))
                    records.put(rec.getString("id"), withDefaults(rec));
            return ok(new JSONObject().put("records", records).put("numberOfRecords", records.length()));
        }
        if (!p[3].equals("Record"))
            return null;
        if (p.length == 4 && "POST".equals(r.method)) {
            JSONObject rec = crm.add(module, r.json());
            rec.put("id", String.valueOf(rec.get("id")));
            return ok(new JSONObject().put("id", rec.get("id")));
        }
        JSONObject rec = p.length == 5 ? crm.byId(module, p[4]) : null;
        if (rec == null)
            return error(404, "Record doesn't exist");
        if ("GET".equals(r.method)) {
            String name = (rec.optString("firstname") + " " + rec.optString("lastname")).trim();
            return ok(new JSONObject().put("name", name.isEmpty() ? rec.optString("subject") : name)
                    .put("id", rec.get("id")).put("data", withDefaults(rec)));
        }
        if ("PUT".equals(r.method)) {
            JSONObject in = r.json();
            CrmStandIn.merge(rec, in);
            return ok(new JSONObject().put("id", rec.get("id")));
        }
        return null;
    }

    /** A record as the service gives it: every field, an empty one as "". */
    private static JSONObject withDefaults(JSONObject rec) throws Exception {
        // Only these five absent fields are filled with ""; YetiForce returns every field of the
        // module.
        for (String f : new String[]{"description", "phone", "firstname", "lastname", "company"})
            if (!rec.has(f))
                rec.put(f, "");
        return rec;
    }

    private static CrmStandIn.Response ok(Object result) throws Exception {
        return new CrmStandIn.Response(200, new JSONObject().put("status", 1).put("result", result));
    }

    private static CrmStandIn.Response error(int code, String message) throws Exception {
        return new CrmStandIn.Response(code, new JSONObject().put("status", 0)
                .put("error", new JSONObject().put("code", code).put("message", message)));
    }
}
