package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in routes of bpm'online (at the address the user types, http://127.0.0.1:PORT/bpm): the
 * AuthService login that sets the .ASPXAUTH and BPMCSRF cookies for the right user name and password, and
 * the OData EntityDataService collections (Contact, Lead, Activity, Call, CallFile, ActivityFile) that
 * take the session cookie and the BPMCSRF header, in the "d" shapes CRMS/Bpm reads; a file's Data is
 * taken by a multipart PUT.
 */
class BpmRoutes implements CrmStandIn.Routes {
    static final String USER = "Supervisor";
    private static final String SVC = "/0/ServiceModel/EntityDataService.svc/";
    private static final Pattern ENTITY = Pattern.compile("^(\\w+)Collection(?:\\(guid'([^']+)'\\)(/Data)?)?$");
    private static final Pattern FILTER = Pattern.compile("substringof\\('((?:[^']|'')*)', (\\w+)\\)");

    @Override
    public CrmStandIn.Response handle(CrmStandIn.Crm crm, CrmStandIn.Request r) throws Exception {
        if (r.path.equals("/ServiceModel/AuthService.svc/Login") && "POST".equals(r.method)) {
            JSONObject in = r.json();
            if (!USER.equals(in.optString("UserName")) || !crm.secret("password").equals(in.optString("UserPassword")))
                return new CrmStandIn.Response(200, new JSONObject().put("Code", 1)
                        .put("Message", "Invalid user name or password.").put("Exception", JSONObject.NULL));
            // Only .ASPXAUTH and BPMCSRF are set; bpm'online's login also sets further cookies,
            // such as BPMLOADER and UserName.
            crm.secrets.put("session", crm.newSecret("auth"));
            crm.secrets.put("csrf", crm.newSecret("csrf"));
            return new CrmStandIn.Response(200, new JSONObject().put("Code", 0).put("Message", "").put("Exception", JSONObject.NULL))
                    .header("Set-Cookie", ".ASPXAUTH=" + crm.secret("session") + "; path=/; HttpOnly\nBPMCSRF="
                            + crm.secret("csrf") + "; path=/");
        }
        if (!r.path.startsWith(SVC))
            return null;
        String cookie = ";" + r.header("cookie").replace(" ", "") + ";";
        if (!cookie.contains(";.ASPXAUTH=" + crm.secrets.get("session") + ";") || !r.header("bpmcsrf").equals(crm.secrets.get("csrf")))
            return new CrmStandIn.Response(401, new JSONObject().put("error", new JSONObject().put("code", "401")));
        Matcher m = ENTITY.matcher(r.path.substring(SVC.length()));
        if (!m.matches())
            return null;
        String kind = m.group(1), id = m.group(2);
        if (id != null) {
            JSONObject o = DynamicsRoutes.byGuid(crm, kind, id);
            if (o == null)
                return new CrmStandIn.Response(404, new JSONObject().put("error", new JSONObject().put("code", "NotFound")));
            if (m.group(3) != null && "PUT".equals(r.method)) {
                o.put("Data", r.body.length()).put("DataText", r.body);
                return new CrmStandIn.Response(204, "");
            }
            if ("GET".equals(r.method))
                return new CrmStandIn.Response(200, new JSONObject().put("d", o));
            if ("PATCH".equals(r.method) || "MERGE".equals(r.method)) {
                JSONObject in = r.json();
                CrmStandIn.merge(o, in);
                return new CrmStandIn.Response(204, "");
            }
            return null;
        }
        if ("GET".equals(r.method)) {
            // Only the substringof terms of $filter are read, and a record matching any one of
            // them is kept, so terms joined by "and" act as "or". A GET with no such term returns
            // no records, where OData returns the whole collection.
            JSONArray results = CrmStandIn.anySubstringOf(FILTER.matcher(r.param("$filter")), crm.table(kind));
            return new CrmStandIn.Response(200, new JSONObject().put("d", new JSONObject().put("results", results)));
        }
        if ("POST".equals(r.method)) {
            JSONObject in = r.json();
            String owner = in.has("ContactId") ? "Contact" : in.has("LeadId") ? "Lead" : null;
            if (owner != null && DynamicsRoutes.byGuid(crm, owner, in.getString(owner + "Id")) == null)
                return new CrmStandIn.Response(400, new JSONObject().put("error", new JSONObject().put("code", "400")
                        .put("innererror", new JSONObject().put("internalexception", new JSONObject()
                                .put("message", owner + " " + in.getString(owner + "Id") + " not found")))));
            JSONObject o = crm.add(kind, in);
            o.put("Id", DynamicsRoutes.guid(o.getInt("id")));
            return new CrmStandIn.Response(201, new JSONObject().put("d", o));
        }
        return null;
    }
}
