package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Base64;
import java.util.Map;

/**
 * Stand-in routes of Insightly (api.insight.ly/v2.2): the API key as Basic credentials, the user,
 * task categories, leads and contacts (search by field, read, create), organisations, tasks (create,
 * read, replace), task comments with file attachments and events, in the shapes CRMS/Insightly reads.
 */
class InsightlyRoutes implements CrmStandIn.Routes {
    static final String KEY = "insightly-key-1";

    @Override
    public CrmStandIn.Response handle(CrmStandIn.Crm crm, CrmStandIn.Request r) throws Exception {
        if (!r.path.startsWith("/v2.2/"))
            return null;
        String basic = r.header("authorization").replaceFirst("^Basic ", "");
        if (basic.isEmpty() || !new String(Base64.getDecoder().decode(basic)).equals(crm.secrets.getOrDefault("key", KEY)))
            return new CrmStandIn.Response(401, new JSONObject().put("Message", "Authorization has been denied for this request."));
        seed(crm);
        String path = r.path.substring(6).replaceAll("/$", "").toLowerCase();
        String[] p = path.split("/");
        boolean get = "GET".equals(r.method), post = "POST".equals(r.method);
        // The user is always the same, ID 1 with one fixed address, whatever key is used.
        if (path.equals("users/me") && get)
            return new CrmStandIn.Response(200, new JSONObject().put("USER_ID", 1).put("EMAIL_ADDRESS", "owner@insightly.example"));
        // The list is always the three categories that seed adds on the first authorised call: IDs
        // 11 to 13, with the last one inactive. Insightly instead lists the account's own
        // categories.
        if (path.equals("taskcategories") && get)
            return new CrmStandIn.Response(200, CrmStandIn.array(crm.table("taskcategories")));
        if (p.length == 2 && p[1].equals("search") && get)
            return new CrmStandIn.Response(200, search(crm, p[0], r));
        if ((path.equals("contacts") || path.equals("leads")) && post) {
            JSONObject in = r.json();
            if (in.optString("LAST_NAME").isEmpty())
                return new CrmStandIn.Response(400, new JSONArray().put(new JSONObject().put("Message", "LAST_NAME is required")));
            return created(crm, path, path.equals("contacts") ? "CONTACT_ID" : "LEAD_ID", in);
        }
        if (path.equals("organisations") && post) {
            if (r.json().optString("ORGANISATION_NAME").isEmpty())
                return new CrmStandIn.Response(400, new JSONObject().put("Message", "ORGANISATION_NAME is required"));
            return created(crm, "organisations", "ORGANISATION_ID", r.json());
        }
        if (path.equals("tasks") && post) {
            JSONObject in = r.json();
            if (in.optString("TITLE", in.optString("Title")).isEmpty() || in.optJSONArray("TASKLINKS") == null)
                return new CrmStandIn.Response(400, new JSONObject().put("Message", "Title and TASKLINKS are required"));
            return created(crm, "tasks", "TASK_ID", in);
        }
        if (path.equals("tasks") && "PUT".equals(r.method)) {
            JSONObject in = r.json(), task = crm.byId("tasks", in.opt("TASK_ID"));
            if (task == null)
                return new CrmStandIn.Response(404, new JSONObject().put("Message", "Task not found"));
            crm.table("tasks").set(crm.table("tasks").indexOf(task), in.put("id", task.get("id")));
            return new CrmStandIn.Response(200, in);
        }
        if (p.length == 2 && p[0].matches("tasks|contacts|leads") && get) {
            JSONObject o = crm.byId(p[0], p[1]);
            return o == null ? new CrmStandIn.Response(404, new JSONObject().put("Message", "Not found")) : new CrmStandIn.Response(200, o);
        }
        if (p.length == 3 && p[0].equals("tasks") && p[2].equals("comments") && post) {
            if (crm.byId("tasks", p[1]) == null)
                return new CrmStandIn.Response(404, new JSONObject().put("Message", "Task not found"));
            return created(crm, "comments", "COMMENT_ID", new JSONObject().put("BODY", r.json().optString("body")).put("TASK_ID", p[1]));
        }
        if (p.length == 3 && p[0].equals("comments") && p[2].equals("fileattachments") && post) {
            Map<String, String> parts = HubspotRoutes.multipart(r);
            if (crm.byId("comments", p[1]) == null || !parts.containsKey("file"))
                return new CrmStandIn.Response(400, new JSONObject().put("Message", "A comment and a file are required"));
            JSONObject file = crm.add("files", new JSONObject().put("FILE_NAME", parts.get("file.filename"))
                    .put("CONTENT", parts.get("file")).put("COMMENT_ID", p[1]));
            // The URL points at a fixed placeholder host that nothing here serves.
            file.put("FILE_ID", file.get("id")).put("URL", "https://files.insightly.example/" + file.get("id") + "/" + file.get("FILE_NAME"));
            return new CrmStandIn.Response(201, file);
        }
        if (path.equals("events") && post) {
            JSONObject in = r.json();
            if (in.optString("START_DATE_UTC").isEmpty() || in.optJSONArray("EVENTLINKS") == null)
                return new CrmStandIn.Response(400, new JSONObject().put("Message", "START_DATE_UTC and EVENTLINKS are required"));
            return created(crm, "events", "EVENT_ID", in);
        }
        return null;
    }

    private static void seed(CrmStandIn.Crm crm) throws Exception {
        if (!crm.table("taskcategories").isEmpty())
            return;
        String[] names = {"Phone Call", "Follow up", "Retired"};
        for (int i = 0; i < names.length; i++)
            crm.table("taskcategories").add(new JSONObject().put("CATEGORY_ID", 11 + i).put("CATEGORY_NAME", names[i]).put("ACTIVE", i < 2));
    }

    private static CrmStandIn.Response created(CrmStandIn.Crm crm, String kind, String idName, JSONObject in) throws Exception {
        JSONObject o = crm.add(kind, in);
        o.put(idName, o.get("id"));
        return new CrmStandIn.Response(201, o);
    }

    /** Records of the kind whose field (the one query parameter) holds the value; contacts keep phones in CONTACTINFOS. */
    private static JSONArray search(CrmStandIn.Crm crm, String kind, CrmStandIn.Request r) throws Exception {
        JSONArray found = new JSONArray();
        if (r.query.isEmpty())
            return found;
        String field = r.query.keySet().iterator().next(), value = r.param(field).toLowerCase();
        for (JSONObject o : crm.table(kind)) {
            String have = o.optString(field);
            if (kind.equals("contacts") && field.contains("PHONE")) {
                JSONArray infos = o.optJSONArray("CONTACTINFOS");
                have = infos == null ? "" : infos.toString();
            }
            if (!value.isEmpty() && have.toLowerCase().contains(value))
                found.put(o);
        }
        return found;
    }
}
