package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in routes of a Dynamics GP web client (https://contoso.dynamics.gp, the domain the user types):
 * its sign-in page (POST /adfs/ls with the user's name and password) sets the session cookies
 * ReqClientId, MSISAuth and MSISAuth1; the Web API (api/data/v8.0) takes the MSISAuth cookie and keeps
 * contacts, leads, phonecalls and tasks in the shapes CRMS/DynamicsGP reads (a new record's address in
 * the OData-EntityId header, 204 No Content).
 */
class DynamicsGPRoutes implements CrmStandIn.Routes {
    static final String USER = "gpuser";
    private static final String API = "/api/data/v8.0/";
    private static final Pattern ENTITY = Pattern.compile("^(contacts|leads|phonecalls|tasks)(?:\\(([^)]+)\\))?$");
    private static final Pattern CONTAINS = Pattern.compile("contains\\((\\w+), '([^']*)'\\)");
    private static final Pattern BIND = Pattern.compile("^/(contacts|leads)\\(([^)]+)\\)$");

    @Override
    public CrmStandIn.Response handle(CrmStandIn.Crm crm, CrmStandIn.Request r) throws Exception {
        if (r.path.equals("/adfs/ls") && "POST".equals(r.method)) {
            if (!USER.equals(r.param("UserName")) || !crm.secret("password").equals(r.param("Password")))
                return new CrmStandIn.Response(200, "<html><body>Incorrect user ID or password.</body></html>");
            crm.secrets.put("session", crm.newSecret("s"));
            return new CrmStandIn.Response(302, "").header("Location", "https://" + r.host + "/")
                    .header("Set-Cookie", "ReqClientId=" + crm.newSecret("c") + "; path=/\nMSISAuth="
                            + crm.secret("session") + "; path=/\nMSISAuth1=" + crm.newSecret("a") + "; path=/");
        }
        if (!r.path.startsWith(API))
            return null;
        if (!(";" + r.header("cookie").replace(" ", "") + ";").contains(";MSISAuth=" + crm.secrets.get("session") + ";"))
            return error(401, "0x80040220", "The session has ended: sign in again.");
        Matcher m = ENTITY.matcher(r.path.substring(API.length()));
        if (!m.matches())
            return null;
        String set = m.group(1), id = m.group(2);
        if (id != null) {
            JSONObject o = byId(crm, set, id);
            // A missing id gives 404 for PATCH too, while the Web API's PATCH without If-Match
            // creates the record instead.
            if (o == null)
                return error(404, "0x80040217", set + " With Id = " + id + " Does Not Exist");
            if ("GET".equals(r.method))
                return new CrmStandIn.Response(200, o);
            if ("PATCH".equals(r.method)) {
                JSONObject in = r.json();
                CrmStandIn.merge(o, in);
                return new CrmStandIn.Response(204, "");
            }
            return null;
        }
        if ("GET".equals(r.method)) {
            JSONArray value = new JSONArray();
            // Only contains() terms are read, and one match is enough, so and, eq and other
            // operators are ignored and a filter with no contains() term matches nothing; the Web
            // API evaluates the whole expression.
            Matcher f = CONTAINS.matcher(r.param("$filter"));
            java.util.List<String[]> terms = new java.util.ArrayList<>();
            while (f.find())
                terms.add(new String[]{f.group(1), f.group(2)});
            for (JSONObject o : crm.table(set))
                for (String[] t : terms)
                    if (o.optString(t[0]).contains(t[1])) {
                        value.put(o);
                        break;
                    }
            return new CrmStandIn.Response(200, new JSONObject().put("value", value));
        }
        if ("POST".equals(r.method)) {
            JSONObject in = r.json();
            if (set.equals("contacts") || set.equals("leads")) {
                if (in.optString("lastname").isEmpty())
                    return error(400, "0x80040203", "lastname is required");
                in.put("fullname", (in.optString("firstname") + " " + in.optString("lastname")).trim());
            }
            for (Iterator<String> it = in.keys(); it.hasNext(); ) {
                String k = it.next();
                Matcher b = BIND.matcher(k.endsWith("@odata.bind") ? in.optString(k) : "");
                if (b.matches() && byId(crm, b.group(1), b.group(2)) == null)
                    return error(400, "0x80040217", b.group(1) + " With Id = " + b.group(2) + " Does Not Exist");
            }
            // Keys ending in @odata.bind are stored as sent, not turned into the _..._value lookup
            // fields the Web API returns.
            JSONObject o = crm.add(set, in);
            String guid = DynamicsRoutes.guid(o.getInt("id"));
            o.put(set.substring(0, set.length() - 1) + "id", guid);
            return new CrmStandIn.Response(204, "").header("OData-EntityId", "https://" + r.host + API + set + "(" + guid + ")");
        }
        return null;
    }

    private static JSONObject byId(CrmStandIn.Crm crm, String set, String guid) {
        return DynamicsRoutes.byGuid(crm, set, guid);
    }

    private static CrmStandIn.Response error(int code, String errorCode, String message) throws Exception {
        return new CrmStandIn.Response(code, new JSONObject().put("error", new JSONObject().put("code", errorCode)
                .put("message", message)));
    }
}
