package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in routes of a SugarCRM/SuiteCRM REST v4_1 service (http://127.0.0.1:PORT/sugar/service/v4_1/rest.php):
 * method + rest_data (its values taken in order, as the service does), login of user "admin" with its password
 * ({@code secret("password")}, plain or MD5), sessions, set_entry, get_entry, set_relationship, search_by_module
 * and set_note_attachment over the modules' records, in the shapes CRMS/Sugar reads.
 */
class SugarRoutes implements CrmStandIn.Routes {
    static final String USER = "admin";
    private static final List<String> MODULES = Arrays.asList("Leads", "Contacts", "Accounts", "Calls", "Tasks", "Notes", "Meetings");

    @Override
    public CrmStandIn.Response handle(CrmStandIn.Crm crm, CrmStandIn.Request r) throws Exception {
        if (!r.path.equals("/service/v4_1/rest.php"))
            return null;
        JSONObject data = new JSONObject(r.param("rest_data"));
        List<Object> args = new ArrayList<>();
        for (Iterator<String> it = data.keys(); it.hasNext(); )
            args.add(data.get(it.next()));
        String method = r.param("method");
        if (method.equals("login")) {
            JSONObject auth = (JSONObject) args.get(0);
            String pass = crm.secret("password");
            String given = auth.optString("password");
            if (!USER.equals(auth.optString("user_name")) || !(given.equals(pass) || given.equals(VtigerRoutes.md5(pass))))
                return error("Invalid Login", 10, "Login attempt failed please check the username and password");
            // Only the latest session is kept, so a new login ends the previous one; SugarCRM
            // keeps each login's session valid on its own.
            crm.secrets.put("session", crm.newSecret("s"));
            return ok(new JSONObject().put("id", crm.secrets.get("session")).put("module_name", "Users")
                    .put("name_value_list", new JSONObject().put("user_id", nv("user_id", "1"))));
        }
        if (!String.valueOf(args.get(0)).equals(crm.secrets.get("session")))
            return error("Invalid Session ID", 11, "The session ID is invalid");
        switch (method) {
            case "set_entry": {
                String module = String.valueOf(args.get(1));
                if (!MODULES.contains(module))
                    return error("Module Does Not Exist", 20, "This module is not available on this server");
                JSONObject values = plain(args.get(2));
                JSONObject rec = values.has("id") ? crm.byId(module, values.get("id")) : null;
                if (rec == null) {
                    rec = crm.add(module, values);
                    rec.put("id", "sg-" + rec.get("id"));
                    if (!r.param("reminders_data").isEmpty())
                        rec.put("reminders_data", new JSONArray(r.param("reminders_data")));
                } else
                    CrmStandIn.merge(rec, values);
                return ok(new JSONObject().put("id", rec.get("id")).put("entry_list", nvl(rec)));
            }
            case "get_entry": {
                String module = String.valueOf(args.get(1));
                if (!MODULES.contains(module))
                    return error("Module Does Not Exist", 20, "This module is not available on this server");
                JSONObject rec = crm.byId(module, args.get(2));
                if (rec == null)
                    return error("Access Denied", 40, "You do not have access");
                return ok(new JSONObject().put("entry_list", new JSONArray().put(new JSONObject().put("id", rec.get("id"))
                        .put("module_name", module).put("name_value_list", nvl(rec)))).put("relationship_list", new JSONArray()));
            }
            case "set_relationship": {
                JSONArray ids = (JSONArray) args.get(4);
                for (int i = 0; i < ids.length(); i++)
                    crm.add("relationships", new JSONObject().put("module", args.get(1)).put("module_id", args.get(2))
                            .put("link_field_name", args.get(3)).put("related_id", ids.get(i)));
                return ok(new JSONObject().put("created", ids.length()).put("failed", 0).put("deleted", 0));
            }
            case "search_by_module": {
                String q = String.valueOf(args.get(1)).toLowerCase(), digits = CrmStandIn.digits(q);
                JSONArray modules = (JSONArray) args.get(2), list = new JSONArray();
                for (int m = 0; m < modules.length(); m++) {
                    JSONArray records = new JSONArray();
                    for (JSONObject rec : crm.table(modules.getString(m))) {
                        String phones = CrmStandIn.digits(rec.optString("phone_work") + "|" + rec.optString("phone_mobile")
                                + "|" + rec.optString("phone_office"));
                        if (name(rec).toLowerCase().contains(q) || digits.length() > 2 && phones.contains(digits))
                            records.put(nvl(rec));
                    }
                    list.put(new JSONObject().put("name", modules.getString(m)).put("records", records));
                }
                return ok(new JSONObject().put("entry_list", list));
            }
            case "set_note_attachment": {
                JSONObject note = (JSONObject) args.get(1);
                JSONObject rec = crm.byId("Notes", note.optString("id"));
                if (rec == null)
                    return error("Access Denied", 40, "You do not have access");
                // Only the file name and decoded size are kept and the content is dropped, whereas
                // SugarCRM stores the uploaded file.
                rec.put("filename", note.getString("filename"))
                        .put("file_size", java.util.Base64.getDecoder().decode(note.getString("file")).length);
                return ok(new JSONObject().put("id", rec.get("id")));
            }
        }
        return error("Invalid Method", 1, method);
    }

    /** name_value_list in either form ({f: v}, {f: {name, value}} or [{name, value}]) as {f: v}. */
    private static JSONObject plain(Object nvl) throws Exception {
        JSONObject out = new JSONObject();
        if (nvl instanceof JSONArray) {
            JSONArray a = (JSONArray) nvl;
            for (int i = 0; i < a.length(); i++)
                out.put(a.getJSONObject(i).getString("name"), a.getJSONObject(i).get("value"));
            return out;
        }
        JSONObject o = (JSONObject) nvl;
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = o.get(k);
            out.put(k, v instanceof JSONObject && ((JSONObject) v).has("value") ? ((JSONObject) v).get("value") : v);
        }
        return out;
    }

    /** A record as the service answers it: {field: {name, value}}, with its display name. */
    private static JSONObject nvl(JSONObject rec) throws Exception {
        JSONObject out = new JSONObject();
        for (Iterator<String> it = rec.keys(); it.hasNext(); ) {
            String k = it.next();
            out.put(k, nv(k, String.valueOf(rec.get(k))));
        }
        out.put("name", nv("name", name(rec)));
        if (!rec.has("description"))
            out.put("description", nv("description", ""));
        return out;
    }

    private static String name(JSONObject rec) {
        String n = rec.optString("name");
        return n.isEmpty() ? (rec.optString("first_name") + " " + rec.optString("last_name")).trim() : n;
    }

    private static JSONObject nv(String name, String value) throws Exception {
        return new JSONObject().put("name", name).put("value", value);
    }

    private static CrmStandIn.Response ok(JSONObject body) {
        return new CrmStandIn.Response(200, body);
    }

    private static CrmStandIn.Response error(String name, int number, String description) throws Exception {
        return new CrmStandIn.Response(200, new JSONObject().put("name", name).put("number", number).put("description", description));
    }
}
