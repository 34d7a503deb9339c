package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in routes of an Act! Premium server (https://&lt;host&gt;/&lt;database&gt;-api/act.web.api/, the host
 * the user types): authorize (Basic user and password with the Act-Database-Name header, answering a
 * bearer token as the whole body), then contacts (create, read, $filter contains), notes, activities
 * (create, read, replace) and activity series, in the shapes CRMS/ACTPremium reads. The database is
 * DATABASE, its user USER with the secret "password".
 */
class ActPremiumRoutes implements CrmStandIn.Routes {
    /**
     * One fixed database and user, where an Act! Premium server accepts whichever databases and
     * users are set up on it.
     */
    static final String DATABASE = "crm", USER = "ann";
    private static final String BASE = "/" + DATABASE + "-api/act.web.api/";
    private static final Pattern CONTAINS = Pattern.compile("\\(contains\\((\\w+),'(.*)'\\)\\)");

    @Override
    public CrmStandIn.Response handle(CrmStandIn.Crm crm, CrmStandIn.Request r) throws Exception {
        if (!r.path.startsWith(BASE))
            return new CrmStandIn.Response(404, "");
        String path = r.path.substring(BASE.length()).replaceAll("/+$", "");
        if (path.equals("authorize")) {
            if (!r.header("act-database-name").equals(DATABASE))
                return new CrmStandIn.Response(401, new JSONObject().put("exceptionMessage",
                        "Could not find any database named '" + r.header("act-database-name") + "'"));
            String basic = new String(Base64.getDecoder().decode(r.header("authorization").replaceFirst("^Basic ", "")),
                    StandardCharsets.UTF_8);
            if (!basic.equals(USER + ":" + crm.secret("password")))
                return new CrmStandIn.Response(401, new JSONObject().put("exceptionMessage", "Invalid user name or password"));
            crm.secrets.put("token", crm.newSecret("jwt"));
            return new CrmStandIn.Response(200, crm.secrets.get("token")).header("Content-Type", "text/plain");
        }
        if (!r.header("authorization").equals("Bearer " + crm.secrets.get("token")))
            return new CrmStandIn.Response(401, new JSONObject().put("exceptionMessage", "Authorization has been denied"));
        String[] p = path.split("/");
        if (p.length < 2 || !p[0].equals("api"))
            return null;
        String kind = p[1];
        boolean get = "GET".equals(r.method);
        if (kind.equals("contacts") && p.length == 2 && get) {
            // Only contains(field,'text') is read here, and other OData filters get 400.
            Matcher m = CONTAINS.matcher(r.param("$filter"));
            if (!m.matches())
                return new CrmStandIn.Response(400, new JSONObject().put("exceptionMessage", "The query is not valid"));
            return new CrmStandIn.Response(200, CrmStandIn.containing(m, crm.table("contacts")));
        }
        if (p.length == 3 && (kind.equals("contacts") || kind.equals("activities"))) {
            JSONObject o = crm.byId(kind, p[2]);
            if (o == null)
                return new CrmStandIn.Response(404, new JSONObject().put("exceptionMessage", "Not found"));
            if (get)
                return new CrmStandIn.Response(200, o);
            if ("PUT".equals(r.method) && kind.equals("activities")) {
                JSONObject in = r.json();
                CrmStandIn.merge(o, in, "id");
                return new CrmStandIn.Response(200, o);
            }
        }
        if (p.length != 2 || !"POST".equals(r.method))
            return null;
        JSONObject in = r.json();
        switch (kind) {
            case "contacts":
                return new CrmStandIn.Response(201, crm.add(kind, in));
            case "Notes": {
                JSONArray linked = in.optJSONArray("contacts");
                if (in.optString("noteText").isEmpty() || linked == null || crm.byId("contacts", linked.getJSONObject(0).opt("id")) == null)
                    return new CrmStandIn.Response(400, new JSONObject().put("exceptionMessage", "A note needs text and a contact"));
                return new CrmStandIn.Response(201, crm.add("notes", in));
            }
            case "activities":
            case "activitySeries": {
                JSONObject recur = in.optJSONObject("recurSpec");
                if (in.optString("subject").isEmpty() || in.optJSONArray("contacts") == null)
                    return new CrmStandIn.Response(400, new JSONObject().put("exceptionMessage", "subject and contacts are required"));
                if (recur != null && !Arrays.asList("Once", "Daily", "Weekly", "Monthly", "Yearly").contains(recur.optString("recurType")))
                    return new CrmStandIn.Response(400, new JSONObject().put("exceptionMessage", "recurType is not valid"));
                return new CrmStandIn.Response(201, crm.add(kind, in));
            }
            default:
                return null;
        }
    }
}
