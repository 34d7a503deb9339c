package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in routes of a vtiger CRM's web service (http://127.0.0.1:PORT/vtiger/webservice.php): the challenge
 * and login of user "admin" with its access key ({@code crm("vtiger").secret("accesskey")}), sessions, and
 * create, retrieve, update and query (select ... from Module where field LIKE '%x%' OR field='y') over the
 * modules' records, in the shapes CRMS/Vtiger reads.
 */
class VtigerRoutes implements CrmStandIn.Routes {
    static final String USER = "admin";
    private static final String[] MODULES = {"Leads", "Contacts", "Accounts", "Events", "Calendar"};

    @Override
    public CrmStandIn.Response handle(CrmStandIn.Crm crm, CrmStandIn.Request r) throws Exception {
        if (!r.path.equals("/webservice.php"))
            return null;
        String op = r.param("operation");
        if (op.equals("getchallenge")) {
            if (!USER.equals(r.param("username")))
                return error("ACCESS_DENIED", "username does not exists");
            crm.secrets.put("token", crm.newSecret("tk"));
            return ok(new JSONObject().put("token", crm.secrets.get("token")).put("serverTime", System.currentTimeMillis() / 1000));
        }
        if (op.equals("login")) {
            String token = crm.secrets.remove("token");
            if (!USER.equals(r.param("username")) || token == null || !r.param("accessKey").equals(md5(token + crm.secret("accesskey"))))
                return error("INVALID_USER_CREDENTIALS", "Invalid username or password");
            crm.secrets.put("session", crm.newSecret("ss"));
            return ok(new JSONObject().put("sessionName", crm.secrets.get("session")).put("userId", "19x1"));
        }
        if (!r.param("sessionName").equals(crm.secrets.get("session")))
            return error("INVALID_SESSIONID", "Session Identifier provided is Invalid");
        switch (op) {
            case "create": {
                String module = r.param("elementType");
                JSONObject element = new JSONObject(r.param("element"));
                JSONObject rec = crm.add(module, element);
                rec.put("id", (indexOf(module) + 10) + "x" + rec.get("id"));
                return ok(rec);
            }
            case "retrieve": {
                JSONObject rec = find(crm, r.param("id"));
                return rec == null ? error("RECORD_NOT_FOUND", "Record you are trying to access is not found") : ok(withDefaults(rec));
            }
            case "update": {
                JSONObject element = new JSONObject(r.param("element"));
                JSONObject rec = find(crm, element.optString("id"));
                if (rec == null)
                    return error("RECORD_NOT_FOUND", "Record you are trying to access is not found");
                // Fields are merged into the stored record, as vtiger's revise does, whereas
                // vtiger's update replaces the whole record and needs every mandatory field.
                CrmStandIn.merge(rec, element);
                return ok(rec);
            }
            case "query":
                return query(crm, r.param("query"));
        }
        return error("UNKNOWN_OPERATION", "Unknown operation " + op);
    }

    private static final Pattern SELECT = Pattern.compile("(?is)select\\s+(.+?)\\s+from\\s+(\\w+)\\s+where\\s+(.+?)\\s*;\\s*");
    private static final Pattern COND = Pattern.compile("(?is)\\s*(\\w+)\\s*(LIKE|=)\\s*'((?:[^'\\\\]|\\\\.)*)'\\s*");

    private static CrmStandIn.Response query(CrmStandIn.Crm crm, String q) throws Exception {
        // Only a select of named columns with a WHERE of LIKE or = conditions joined by OR is
        // accepted here; vtiger also takes select *, queries without WHERE, AND, ORDER BY and
        // LIMIT, which here give a syntax error or, for *, a column named * with an empty value.
        Matcher m = SELECT.matcher(q);
        if (!m.matches())
            return error("QUERY_SYNTAX_ERROR", "Syntax Error on line 1");
        JSONArray res = new JSONArray();
        for (JSONObject rec : crm.table(m.group(2))) {
            boolean hit = false;
            for (String cond : m.group(3).split("(?i)\\s+OR\\s+")) {
                Matcher c = COND.matcher(cond);
                if (!c.matches())
                    return error("QUERY_SYNTAX_ERROR", "Syntax Error near " + cond);
                String v = c.group(3).replace("\\'", "'").replace("\\\\", "\\"), have = rec.optString(c.group(1));
                hit |= c.group(2).equals("=") ? have.equals(v)
                        : have.matches("(?s)" + Pattern.quote(v).replace("%", "\\E.*\\Q"));
            }
            if (hit) {
                JSONObject row = new JSONObject();
                for (String f : m.group(1).split(","))
                    row.put(f.trim(), rec.optString(f.trim()));
                res.put(row);
            }
        }
        return ok(res);
    }

    private static JSONObject find(CrmStandIn.Crm crm, String id) {
        for (String module : MODULES)
            for (JSONObject rec : crm.table(module))
                if (rec.optString("id").equals(id))
                    return rec;
        return null;
    }

    /** A record as the service returns it: every field, an empty one as "". */
    private static JSONObject withDefaults(JSONObject rec) throws Exception {
        // Only these five absent fields are filled with ""; vtiger's retrieve returns every field
        // of the module.
        for (String f : new String[]{"description", "phone", "mobile", "firstname", "lastname"})
            if (!rec.has(f))
                rec.put(f, "");
        return rec;
    }

    private static int indexOf(String module) {
        return java.util.Arrays.asList(MODULES).indexOf(module);
    }

    static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static CrmStandIn.Response ok(Object result) throws Exception {
        return new CrmStandIn.Response(200, new JSONObject().put("success", true).put("result", result));
    }

    private static CrmStandIn.Response error(String code, String message) throws Exception {
        return new CrmStandIn.Response(200, new JSONObject().put("success", false)
                .put("error", new JSONObject().put("code", code).put("message", message)));
    }
}
