package standin;

import org.json.JSONArray;
import org.json.JSONObject;


/**
 * Stand-in routes of Freshsales (&lt;domain&gt;.freshsales.io/api/, signed in by email and password for a
 * Token auth_token) and of its API-key form (&lt;domain&gt;.myfreshworks.com/crm/sales/api/, the key the user
 * copies): search, contacts with sales accounts, leads, phone calls with their notes, notes, tasks,
 * appointments and the activity selectors, in the shapes CRMS/Freshsales and CRMS/FreshsalesApi read.
 * The account's user is OWNER; its password and API key are the secrets "password" and "apikey".
 */
class FreshsalesRoutes implements CrmStandIn.Routes {
    static final String OWNER = "owner@standin.example";
    private final String prefix;
    private final boolean apiKey;

    FreshsalesRoutes(String prefix, boolean apiKey) {
        this.prefix = prefix;
        this.apiKey = apiKey;
    }

    @Override
    public CrmStandIn.Response handle(CrmStandIn.Crm crm, CrmStandIn.Request r) throws Exception {
        if (!r.path.startsWith(prefix))
            return null;
        seed(crm);
        String path = r.path.substring(prefix.length());
        if (path.equals("sign_in") && !apiKey && "POST".equals(r.method)) {
            JSONObject user = r.json().optJSONObject("user");
            if (user == null || !OWNER.equals(user.optString("email")) || !crm.secret("password").equals(user.optString("password")))
                return new CrmStandIn.Response(401, new JSONObject().put("login", "failure").put("message", "Invalid email or password"));
            crm.secrets.put("token", crm.newSecret("tk"));
            return new CrmStandIn.Response(200, new JSONObject().put("login", "success").put("auth_token", crm.secrets.get("token")));
        }
        String token = r.header("authorization").replaceFirst("^Token token=", "");
        if (token.isEmpty() || !token.equals(apiKey ? crm.secret("apikey") : crm.secrets.get("token")))
            return error(401, "You are not authorized to perform this action");
        String[] p = path.replaceAll("/+$", "").split("/");
        String kind = p[0];
        boolean get = "GET".equals(r.method);
        if (kind.equals("search") && get)
            return new CrmStandIn.Response(200, search(crm, r.param("q"), r.param("include")));
        if (kind.equals("selector") && get)
            return selector(crm, p);
        if (kind.equals("contacts") && p.length == 2 && p[1].equals("filters") && get)
            return new CrmStandIn.Response(200, new JSONObject().put("filters", new JSONArray()));
        String one = kind.replaceAll("s$", "");
        if ((kind.equals("contacts") || kind.equals("leads")) && p.length == 2 && get) {
            JSONObject o = crm.byId(kind, p[1]);
            if (o == null)
                return error(404, "Record not found");
            JSONObject res = new JSONObject().put(one, o);
            if (r.param("include").equals("notes"))
                res.put("notes", CrmStandIn.array(crm.table("notes").stream()
                        .filter(n -> n.optString("targetable_id").equals(p[1])).collect(java.util.stream.Collectors.toList())));
            return new CrmStandIn.Response(200, res);
        }
        if (kind.equals("notes") && p.length == 2 && "PUT".equals(r.method)) {
            JSONObject note = crm.byId("notes", p[1]), in = r.json().optJSONObject("note");
            if (note == null || in == null)
                return error(404, "Record not found");
            // Fields left out of the request are set to empty strings, since optString gives ""
            // for them, whereas Freshsales leaves fields it is not sent unchanged.
            note.put("description", in.optString("description")).put("targetable_type", in.optString("targetable_type"))
                    .put("targetable_id", in.optString("targetable_id"));
            return new CrmStandIn.Response(200, new JSONObject().put("note", note));
        }
        if (p.length != 1 || !"POST".equals(r.method))
            return null;
        if (kind.equals("appointments"))
            one = "appointment";
        JSONObject in = r.json().optJSONObject(one);
        if (in == null)
            return error(400, one + " is missing");
        switch (kind) {
            case "contacts": {
                JSONObject account = in.optJSONObject("sales_account");
                if (account != null)
                    in.put("sales_account_id", crm.add("sales_accounts", account).get("id")).remove("sales_account");
            }
            // fall through
            case "leads":
                in.put("display_name", (in.optString("first_name") + " " + in.optString("last_name")).trim());
                // Any work_number sent is replaced by null, whereas Freshsales keeps the number
                // given.
                in.put("work_number", JSONObject.NULL);
                return new CrmStandIn.Response(201, new JSONObject().put(one, crm.add(kind, in)));
            case "phone_calls": {
                String type = in.optString("targetable_type");
                String target = in.getJSONObject("targetable").optString("id");
                if (crm.byId(type + "s", target) == null)
                    return error(400, "Targetable not found");
                JSONObject note = crm.add("notes", new JSONObject().put("description",
                        in.getJSONObject("note").optString("description")).put("targetable_type", type).put("targetable_id", target));
                in.put("note_id", note.get("id"));
                JSONObject call = crm.add(kind, in);
                return new CrmStandIn.Response(201, new JSONObject().put("phone_calls", new JSONArray().put(new JSONObject()
                        .put("id", call.get("id")).put("note_id", note.get("id"))
                        .put("targetable", new JSONObject().put("type", type).put("id", target)))));
            }
            case "tasks":
            case "appointments":
                if (in.optString("title").isEmpty())
                    return error(400, "Title can't be blank");
                return new CrmStandIn.Response(201, new JSONObject().put(one, crm.add(kind, in)));
            default:
                return null;
        }
    }

    /** The account's user, its activity types, their outcomes and the task types. */
    private static void seed(CrmStandIn.Crm crm) throws Exception {
        if (!crm.table("users").isEmpty())
            return;
        crm.add("users", new JSONObject().put("email", OWNER).put("name", "Owner"));
        for (String t : new String[]{"task", "appointment"}) {
            JSONObject type = crm.add("sales_activity_types", new JSONObject().put("internal_name", t));
            for (String o : new String[]{"Interested", "Left voicemail", "No response"})
                crm.add("outcomes", new JSONObject().put("name", o).put("type_id", type.get("id")));
        }
        for (String t : new String[]{"Call", "Email", "Meeting"})
            crm.add("sales_activity_entity_types", new JSONObject().put("name", t));
    }

    private static CrmStandIn.Response selector(CrmStandIn.Crm crm, String[] p) throws Exception {
        if (p.length == 2 && (p[1].equals("sales_activity_types") || p[1].equals("sales_activity_entity_types")))
            return new CrmStandIn.Response(200, new JSONObject().put(p[1], CrmStandIn.array(crm.table(p[1]))));
        if (p.length == 4 && p[1].equals("sales_activity_types") && p[3].equals("sales_activity_outcomes")) {
            JSONArray res = new JSONArray();
            for (JSONObject o : crm.table("outcomes"))
                if (o.optString("type_id").equals(p[2]))
                    res.put(new JSONObject().put("id", o.get("id")).put("name", o.get("name")));
            return new CrmStandIn.Response(200, new JSONObject().put("sales_activity_outcomes", res));
        }
        return null;
    }

    /** Records of the included kinds whose name holds q, or whose mobile number holds q's digits. */
    private static JSONArray search(CrmStandIn.Crm crm, String q, String include) throws Exception {
        JSONArray res = new JSONArray();
        // Only names and mobile numbers are searched here; Freshsales search also matches emails
        // and other phone fields.
        String digits = CrmStandIn.digits(q), text = q.toLowerCase();
        for (String type : include.split(",")) {
            for (JSONObject o : crm.table(type + "s")) {
                String name = type.equals("user") ? o.optString("email") : type.equals("sales_account") ? o.optString("name")
                        : o.optString("display_name");
                boolean byPhone = digits.length() > 3 && CrmStandIn.digits(o.optString("mobile_number")).contains(digits);
                if (!byPhone && (text.isEmpty() || !name.toLowerCase().contains(text)))
                    continue;
                res.put(new JSONObject().put("id", o.get("id")).put("name", name).put("type", type)
                        .put("more_match", new JSONObject().put("field_name", byPhone ? "Mobile" : "Name")
                                .put("field_value", byPhone ? o.optString("mobile_number") : name)));
            }
        }
        return res;
    }

    private static CrmStandIn.Response error(int code, String message) throws Exception {
        return new CrmStandIn.Response(code, new JSONObject().put("errors", new JSONObject().put("code", code)
                .put("message", new JSONArray().put(message))));
    }
}
