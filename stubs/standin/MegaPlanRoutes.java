package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in routes of Megaplan's API v3 (at the account address the user types, https): the password
 * grant (multipart username, password, grant_type) for a Bearer token, contractors (search by a
 * JSON filter in the query, read, create as ContractorHuman or ContractorCompany), todos, tasks and
 * file uploads (/api/file), in the shapes CRMS/MegaPlan reads. The account's user is USER with the
 * secret "password".
 */
class MegaPlanRoutes implements CrmStandIn.Routes {
    static final String USER = "ann";
    private static final Pattern PART = Pattern.compile("Content-Disposition: form-data; name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?\\r\\n"
            + "(?:[^\\r\\n]+\\r\\n)*\\r\\n(.*?)\\r\\n--", Pattern.DOTALL);

    @Override
    public CrmStandIn.Response handle(CrmStandIn.Crm crm, CrmStandIn.Request r) throws Exception {
        if (r.path.equals("/api/v3/auth/access_token") && "POST".equals(r.method)) {
            Map<String, String[]> form = multipart(r);
            if (!"password".equals(value(form, "grant_type")) || !USER.equals(value(form, "username"))
                    || !crm.secret("password").equals(value(form, "password")))
                return new CrmStandIn.Response(400, new JSONObject().put("error", "invalid_grant"));
            // Each login replaces the one stored token, so a token from an earlier login gets 401
            // afterwards. The refresh token is handed out, but this stub has no refresh grant, so
            // unlike Megaplan's token endpoint it cannot renew access.
            crm.secrets.put("token", crm.newSecret("at"));
            return new CrmStandIn.Response(200, new JSONObject().put("access_token", crm.secrets.get("token"))
                    .put("refresh_token", crm.newSecret("rt")).put("token_type", "bearer").put("expires_in", 3600));
        }
        if (!r.header("authorization").equals("Bearer " + crm.secrets.get("token")))
            return new CrmStandIn.Response(401, new JSONObject().put("meta", new JSONObject().put("status", 401)));
        if (r.path.equals("/api/file") && "POST".equals(r.method)) {
            JSONArray data = new JSONArray();
            for (Map.Entry<String, String[]> part : multipart(r).entrySet())
                if (part.getValue()[0] != null)
                    data.put(crm.add("files", new JSONObject().put("name", part.getValue()[0]).put("size", part.getValue()[1].length())));
            return ok(data);
        }
        if (!r.path.startsWith("/api/v3/"))
            return null;
        String[] p = r.path.substring("/api/v3/".length()).split("/");
        String kind = p[0];
        if (kind.equals("contractor") && "GET".equals(r.method)) {
            if (p.length == 2) {
                JSONObject o = crm.byId("contractors", p[1]);
                return o == null ? new CrmStandIn.Response(404, new JSONObject().put("meta", new JSONObject().put("status", 404))) : ok(o);
            }
            return ok(search(crm, new JSONObject(r.query.keySet().iterator().next())));
        }
        if (p.length != 1 || !"POST".equals(r.method))
            return null;
        JSONObject in = r.json();
        switch (kind) {
            case "contractorHuman":
            case "contractorCompany":
                in.put("contentType", kind.equals("contractorHuman") ? "ContractorHuman" : "ContractorCompany");
                return ok(crm.add("contractors", in));
            case "todo":
            case "task":
                if (in.optString("name").isEmpty())
                    return new CrmStandIn.Response(400, new JSONObject().put("meta", new JSONObject().put("status", 400)
                            .put("errors", new JSONArray().put(new JSONObject().put("field", "name").put("message", "required")))));
                return ok(crm.add(kind, in));
            default:
                return null;
        }
    }

    /** The contractors whose field (name, or a phone's digits) contains the filter's value. */
    private static JSONArray search(CrmStandIn.Crm crm, JSONObject query) throws Exception {
        // Only the first term is read, and only along the fixed path filter.config.termGroup.
        // Other terms are ignored and any other filter shape throws, whereas Megaplan applies the
        // whole filter.
        JSONObject term = query.getJSONObject("filter").getJSONObject("config").getJSONObject("termGroup")
                .getJSONArray("terms").getJSONObject(0);
        String field = term.getString("field"), value = term.getString("value").toLowerCase();
        JSONArray res = new JSONArray();
        for (JSONObject o : crm.table("contractors")) {
            String text;
            if (field.equals("phone")) {
                text = CrmStandIn.digits(String.valueOf(o.optJSONArray("contactInfo")));
                value = CrmStandIn.digits(value);
            } else
                text = (o.optString("name") + " " + o.optString("firstName") + " " + o.optString("lastName")).toLowerCase();
            if (!value.isEmpty() && text.contains(value))
                res.put(o);
        }
        return res;
    }

    /** The parts of a multipart body: name to {filename or null, content}. */
    private static Map<String, String[]> multipart(CrmStandIn.Request r) {
        Map<String, String[]> parts = new LinkedHashMap<>();
        Matcher m = PART.matcher(r.body);
        while (m.find())
            parts.put(m.group(1), new String[]{m.group(2), m.group(3)});
        return parts;
    }

    private static String value(Map<String, String[]> form, String name) {
        String[] v = form.get(name);
        return v == null ? "" : v[1];
    }

    private static CrmStandIn.Response ok(Object data) throws Exception {
        return new CrmStandIn.Response(200, new JSONObject().put("meta", new JSONObject().put("status", 200)).put("data", data));
    }
}
