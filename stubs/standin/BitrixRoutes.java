package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * Stand-in routes of a Bitrix24 portal's REST webhook (http://127.0.0.1:PORT/bitrix/rest/&lt;user&gt;/&lt;token&gt;/&lt;method&gt;):
 * the token must be the user's webhook secret ({@code crm("bitrix").secret("webhook")}); crm.* records (add,
 * list with filters, get, update), tasks, deal stages and the disk (storage, folder, upload), in the shapes
 * CRMS/Bitrix reads. Records keep the fields[...] parameters as nested JSON.
 */
class BitrixRoutes implements CrmStandIn.Routes {
    static final String USER = "1";

    @Override
    public CrmStandIn.Response handle(CrmStandIn.Crm crm, CrmStandIn.Request r) throws Exception {
        String[] p = r.path.split("/");
        if (p.length < 5 || !p[1].equals("rest"))
            return null;
        if (!p[2].equals(USER) || !p[3].equals(crm.secret("webhook")))
            return new CrmStandIn.Response(401, new JSONObject().put("error", "INVALID_CREDENTIALS")
                    .put("error_description", "Invalid request credentials"));
        String method = p[4];
        JSONObject fields = nested(r, "fields");
        if (method.equals("profile"))
            return result(new JSONObject().put("ID", USER).put("NAME", "Stand-in").put("LAST_NAME", "User"));
        // The category id this method takes is ignored: every call gets the same two stages.
        if (method.equals("crm.dealcategory.stage.list"))
            return result(new JSONArray().put(new JSONObject().put("NAME", "New").put("STATUS_ID", "NEW"))
                    .put(new JSONObject().put("NAME", "Preparation").put("STATUS_ID", "PREPARATION")));
        String[] m = method.split("\\.");
        if (m[0].equals("crm") && m.length == 3) {
            String kind = m[1];
            switch (m[2]) {
                case "add": {
                    JSONObject o = crm.add(kind, fields);
                    return result(o.put("ID", String.valueOf(o.get("id"))).getInt("id"));
                }
                case "get": {
                    JSONObject o = crm.byId(kind, r.param("id"));
                    return o == null ? error(400, "Not found") : result(o);
                }
                case "update": {
                    JSONObject o = crm.byId(kind, r.param("id"));
                    if (o == null)
                        return error(400, "Not found");
                    CrmStandIn.merge(o, fields);
                    return result(true);
                }
                case "list":
                    return list(crm, kind, r);
            }
        }
        if (method.equals("tasks.task.add"))
            return result(new JSONObject().put("task", new JSONObject().put("id", crm.add("tasks", fields).get("id"))));
        if (method.equals("tasks.task.update")) {
            JSONObject o = crm.byId("tasks", r.param("id"));
            if (o == null)
                return error(404, "Task not found");
            CrmStandIn.merge(o, fields);
            return result(new JSONObject().put("task", o));
        }
        if (method.equals("disk.storage.getlist"))
            return list(1, new JSONArray().put(new JSONObject().put("ENTITY_TYPE", "user").put("NAME", "Stand-in User")
                    .put("ENTITY_ID", USER).put("ROOT_OBJECT_ID", 7)));
        if (method.equals("disk.folder.getchildren")) {
            JSONArray res = new JSONArray();
            for (JSONObject f : crm.table("folders"))
                if (f.getString("NAME").equals(r.param("filter[NAME]")))
                    res.put(new JSONObject().put("ID", f.get("id")));
            return list(res.length(), res);
        }
        if (method.equals("disk.folder.addsubfolder"))
            return result(new JSONObject().put("ID", crm.add("folders", nested(r, "data").put("PARENT", r.param("id"))).get("id")));
        if (method.equals("disk.folder.uploadfile")) {
            if (crm.byId("folders", r.param("id")) == null)
                return error(400, "Folder not found");
            JSONObject file = crm.add("files", new JSONObject().put("NAME", r.param("fileContent[0]"))
                    .put("FOLDER", r.param("id")).put("SIZE", Base64.getDecoder().decode(r.param("fileContent[1]")).length));
            file.put("DETAIL_URL", "https://portal.example/disk/file/" + file.get("id"));
            return result(file);
        }
        return null;
    }

    /** crm.*.list: filter[PHONE] (same digits), filter[TITLE] (equal), filter[%NAME] and the like (contains). */
    private static CrmStandIn.Response list(CrmStandIn.Crm crm, String kind, CrmStandIn.Request r) throws Exception {
        JSONArray res = new JSONArray();
        for (JSONObject o : crm.table(kind)) {
            boolean hit = true;
            for (Map.Entry<String, List<String>> f : r.query.entrySet()) {
                if (!f.getKey().startsWith("filter["))
                    continue;
                String field = f.getKey().replaceAll("^filter\\[%?|\\].*$", ""), v = f.getValue().get(0);
                if (field.equals("PHONE"))
                    hit &= !CrmStandIn.digits(v).isEmpty()
                            && CrmStandIn.digits(String.valueOf(o.opt("PHONE"))).equals(CrmStandIn.digits(v));
                else if (f.getKey().startsWith("filter[%"))
                    hit &= o.optString(field).toLowerCase().contains(v.toLowerCase());
                else
                    hit &= o.optString(field).equals(v);
            }
            if (hit)
                res.put(o);
        }
        return list(res.length(), res);
    }

    /** The request's name[...] parameters as a JSON object (name[A][0][B]=v gives {A:[{B:v}]}). */
    static JSONObject nested(CrmStandIn.Request r, String name) throws Exception {
        JSONObject root = new JSONObject();
        Map<String, List<String>> all = new java.util.LinkedHashMap<>(r.query);
        all.putAll(r.form);
        for (Map.Entry<String, List<String>> e : all.entrySet()) {
            if (!e.getKey().startsWith(name + "["))
                continue;
            String[] parts = e.getKey().substring(name.length() + 1, e.getKey().length() - 1).split("\\]\\[", -1);
            Object node = root;
            for (int i = 0; i < parts.length; i++) {
                boolean last = i == parts.length - 1;
                boolean nextIsIndex = !last && parts[i + 1].matches("\\d*");
                Object child = last ? e.getValue().get(0) : nextIsIndex ? new JSONArray() : new JSONObject();
                if (node instanceof JSONObject) {
                    JSONObject o = (JSONObject) node;
                    if (!last && o.has(parts[i]))
                        child = o.get(parts[i]);
                    o.put(parts[i], child);
                } else {
                    JSONArray a = (JSONArray) node;
                    int idx = parts[i].isEmpty() ? a.length() : Integer.parseInt(parts[i]);
                    if (!last && idx < a.length())
                        child = a.get(idx);
                    a.put(idx, child);
                }
                node = child;
            }
        }
        return root;
    }

    private static CrmStandIn.Response result(Object result) throws Exception {
        return new CrmStandIn.Response(200, new JSONObject().put("result", result));
    }

    private static CrmStandIn.Response list(int total, JSONArray result) throws Exception {
        return new CrmStandIn.Response(200, new JSONObject().put("result", result).put("total", total));
    }

    private static CrmStandIn.Response error(int code, String description) throws Exception {
        return new CrmStandIn.Response(code, new JSONObject().put("error", "ERROR").put("error_description", description));
    }
}
