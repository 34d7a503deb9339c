package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Base64;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in routes of Salesforce (login.salesforce.com's OAuth endpoints, the instance na1.salesforce.com):
 * code and refresh grants for the registered client, Bearer sessions it issued, sObjects (create, read,
 * update through _HttpMethod=PATCH) and SOSL search, in the shapes CRMS/SalesForce reads.
 */
class SalesforceRoutes implements CrmStandIn.Routes {
    static final String CLIENT_ID = "YOUR_SALESFORCE_CLIENT_ID", CLIENT_SECRET = "YOUR_SALESFORCE_CLIENT_SECRET";
    static final String INSTANCE = "https://na1.salesforce.com";
    /** Id prefixes of the sObject types, as Salesforce's ids begin. */
    private static final String[][] PREFIX = {{"lead", "00Q"}, {"contact", "003"}, {"account", "001"}, {"task", "00T"},
            {"event", "00U"}, {"opportunity", "006"}, {"attachment", "00P"}};

    @Override
    public CrmStandIn.Response handle(CrmStandIn.Crm crm, CrmStandIn.Request r) throws Exception {
        if (r.path.equals("/services/oauth2/authorize")) {
            if (!CLIENT_ID.equals(r.param("client_id")))
                return new CrmStandIn.Response(400, "{\"error\":\"invalid_client_id\"}");
            crm.secrets.put("code", crm.newSecret("code"));
            // The code comes back at once with no sign-in, and any state parameter is dropped,
            // whereas Salesforce first has the user log in and approve the app and echoes state in
            // the redirect.
            return new CrmStandIn.Response(302, "").header("Location", r.param("redirect_uri") + "?code=" + crm.secrets.get("code"));
        }
        if (r.path.equals("/services/oauth2/token") && "POST".equals(r.method))
            return token(crm, r);
        Matcher m = Pattern.compile("^/services/data/v[0-9.]+/(.*)$").matcher(r.path);
        if (!m.matches())
            return null;
        String token = r.header("authorization").replaceFirst("^Bearer ", "");
        if (token.isEmpty() || !token.equals(crm.secrets.get("access")))
            return new CrmStandIn.Response(401, new JSONArray().put(new JSONObject()
                    .put("message", "Session expired or invalid").put("errorCode", "INVALID_SESSION_ID")));
        String[] p = m.group(1).replaceAll("/$", "").split("/");
        if (p[0].equals("search") && "GET".equals(r.method))
            return new CrmStandIn.Response(200, search(crm, r.param("q")));
        if (!p[0].equals("sobjects") || p.length < 2)
            return null;
        String type = p[1].toLowerCase(Locale.ROOT);
        if (prefix(type) == null)
            return new CrmStandIn.Response(404, new JSONArray().put(new JSONObject()
                    .put("message", "The requested resource does not exist").put("errorCode", "NOT_FOUND")));
        if (p.length == 2 && "POST".equals(r.method))
            return create(crm, type, r.json());
        JSONObject rec = p.length == 3 ? find(crm, type, p[2]) : null;
        if (rec == null)
            return new CrmStandIn.Response(404, new JSONArray().put(new JSONObject()
                    .put("message", "The requested resource does not exist").put("errorCode", "NOT_FOUND")));
        if ("POST".equals(r.method) && "PATCH".equals(r.param("_HttpMethod")) || "PATCH".equals(r.method)) {
            JSONObject in = r.json();
            CrmStandIn.merge(rec, in);
            return new CrmStandIn.Response(204, "");
        }
        if ("GET".equals(r.method)) {
            JSONObject out = new JSONObject().put("attributes", rec.get("attributes")).put("Id", rec.get("Id"));
            String fields = r.param("fields");
            for (String f : fields.isEmpty() ? names(rec) : fields.split(","))
                out.put(f, rec.opt(f) == null ? JSONObject.NULL : rec.get(f));
            return new CrmStandIn.Response(200, out);
        }
        // DELETE gets null here, while Salesforce's sObject endpoint deletes the record by id.
        return null;
    }

    private CrmStandIn.Response create(CrmStandIn.Crm crm, String type, JSONObject in) throws Exception {
        JSONObject rec = new JSONObject();
        for (String k : names(in)) // field names are not case-sensitive
            rec.put(canonical(k), in.get(k));
        String[] required = type.equals("lead") ? new String[]{"LastName", "Company"} : type.equals("contact")
                ? new String[]{"LastName"} : type.equals("account") ? new String[]{"Name"} : type.equals("opportunity")
                ? new String[]{"Name", "StageName", "CloseDate"} : type.equals("event") ? new String[]{"StartDateTime", "EndDateTime"}
                : type.equals("attachment") ? new String[]{"ParentId", "Name", "Body"} : new String[0];
        for (String f : required)
            if (rec.optString(f).isEmpty())
                return new CrmStandIn.Response(400, new JSONArray().put(new JSONObject()
                        .put("message", "Required fields are missing: [" + f + "]").put("errorCode", "REQUIRED_FIELD_MISSING")));
        if (rec.has("WhoId") && find(crm, "contact", rec.getString("WhoId")) == null && find(crm, "lead", rec.getString("WhoId")) == null)
            return new CrmStandIn.Response(400, new JSONArray().put(new JSONObject()
                    .put("message", "Who ID: id value of incorrect type").put("errorCode", "FIELD_INTEGRITY_EXCEPTION")));
        if (type.equals("contact") || type.equals("lead"))
            rec.put("Name", (rec.optString("FirstName") + " " + rec.optString("LastName")).trim());
        crm.add(type, rec);
        // Ids here are the type prefix plus the record number padded to 15 digits, for example
        // 003000000000000002 for contact 2, with no case-check suffix such as real 18-character
        // Salesforce ids carry.
        String id = prefix(type) + String.format("%015d", rec.getInt("id"));
        String sType = type.equals("opportunity") ? "Opportunity" : Character.toUpperCase(type.charAt(0)) + type.substring(1);
        rec.put("Id", id).put("attributes", new JSONObject().put("type", sType)
                .put("url", "/services/data/v20.0/sobjects/" + sType + "/" + id));
        return new CrmStandIn.Response(201, new JSONObject().put("id", id).put("success", true).put("errors", new JSONArray()));
    }

    /** SOSL as the connector writes it: FIND {term} [IN Phone|Name Fields] RETURNING type(fields), ... */
    private static JSONArray search(CrmStandIn.Crm crm, String q) throws Exception {
        JSONArray found = new JSONArray();
        Matcher m = Pattern.compile("FIND \\{(.*)\\}(?: IN (\\w+) Fields)? RETURNING (.*)", Pattern.CASE_INSENSITIVE).matcher(q);
        if (!m.matches())
            return found;
        String term = m.group(1).replace("\\", "").toLowerCase(Locale.ROOT), in = m.group(2) == null ? "all" : m.group(2).toLowerCase();
        Matcher t = Pattern.compile("(\\w+)\\(([^)]*)\\)").matcher(m.group(3));
        while (t.find()) {
            String type = t.group(1).toLowerCase(Locale.ROOT);
            for (JSONObject rec : crm.table(type)) {
                String phones = rec.optString("Phone") + " " + rec.optString("MobilePhone");
                boolean byPhone = !CrmStandIn.digits(term).isEmpty() && CrmStandIn.digits(phones).contains(CrmStandIn.digits(term));
                boolean byName = rec.optString("Name").toLowerCase(Locale.ROOT).contains(term);
                if (in.equals("phone") ? byPhone : in.equals("name") ? byName : byPhone || byName) {
                    JSONObject out = new JSONObject().put("attributes", rec.get("attributes"));
                    for (String f : t.group(2).split(","))
                        out.put(canonical(f.trim()), rec.opt(canonical(f.trim())) == null ? JSONObject.NULL : rec.get(canonical(f.trim())));
                    found.put(out);
                }
            }
        }
        return found;
    }

    private CrmStandIn.Response token(CrmStandIn.Crm crm, CrmStandIn.Request r) throws Exception {
        String basic = r.header("authorization").replaceFirst("^Basic ", "");
        String client = basic.isEmpty() ? r.param("client_id") + ":" + r.param("client_secret")
                : new String(Base64.getDecoder().decode(basic));
        if (!client.equals(CLIENT_ID + ":" + CLIENT_SECRET))
            return new CrmStandIn.Response(400, "{\"error\":\"invalid_client\",\"error_description\":\"invalid client credentials\"}");
        String grant = r.param("grant_type");
        JSONObject out = new JSONObject();
        if (grant.equals("authorization_code")) {
            if (!r.param("code").equals(crm.secrets.remove("code")))
                return new CrmStandIn.Response(400, "{\"error\":\"invalid_grant\",\"error_description\":\"invalid authorization code\"}");
            crm.secrets.put("refresh", crm.newSecret("rt"));
            out.put("refresh_token", crm.secrets.get("refresh"));
        } else if (!grant.equals("refresh_token") || !r.param("refresh_token").equals(crm.secrets.get("refresh")))
            return new CrmStandIn.Response(400, "{\"error\":\"invalid_grant\",\"error_description\":\"expired access/refresh token\"}");
        crm.secrets.put("access", crm.newSecret("00D!"));
        // The answer lacks the id and signature fields that Salesforce's token response carries,
        // and the access token never expires here, while Salesforce sessions time out.
        return new CrmStandIn.Response(200, out.put("access_token", crm.secrets.get("access")).put("instance_url", INSTANCE)
                .put("issued_at", String.valueOf(System.currentTimeMillis())).put("token_type", "Bearer"));
    }

    private static JSONObject find(CrmStandIn.Crm crm, String type, String id) {
        for (JSONObject o : crm.table(type))
            if (id.equals(o.optString("Id")))
                return o;
        return null;
    }

    private static String prefix(String type) {
        for (String[] p : PREFIX)
            if (p[0].equals(type))
                return p[1];
        return null;
    }

    /** The field's usual spelling (Salesforce matches field names without regard to case). */
    private static String canonical(String f) {
        String[] known = {"Id", "Name", "Phone", "MobilePhone", "FirstName", "LastName", "AccountId", "Company", "Body"};
        for (String k : known)
            if (k.equalsIgnoreCase(f))
                return k;
        // Names outside the known list keep their case, so differently cased spellings of such a
        // field are stored as separate fields here, though Salesforce treats them as one.
        return f;
    }

    private static String[] names(JSONObject o) {
        java.util.List<String> n = new java.util.ArrayList<>();
        o.keys().forEachRemaining(n::add);
        return n.toArray(new String[0]);
    }
}
