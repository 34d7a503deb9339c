package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in routes of HubSpot (app.hubspot.com's authorize page, api.hubapi.com): OAuth code and refresh
 * grants for the registered client, Bearer tokens it issued, owners, contacts (search, profile, create),
 * companies, engagements (create, read, update), deals and the file manager's upload, in the shapes
 * CRMS/Hubspot reads.
 */
class HubspotRoutes implements CrmStandIn.Routes {
    static final String CLIENT_ID = "YOUR_HUBSPOT_CLIENT_ID", CLIENT_SECRET = "YOUR_HUBSPOT_CLIENT_SECRET";

    @Override
    public CrmStandIn.Response handle(CrmStandIn.Crm crm, CrmStandIn.Request r) throws Exception {
        if (r.path.equals("/oauth/authorize")) {
            if (!CLIENT_ID.equals(r.param("client_id")))
                return new CrmStandIn.Response(400, "{\"status\":\"BAD_CLIENT_ID\"}");
            // The code is granted at once, with no HubSpot sign-in or consent page. The redirect
            // carries only code and drops any state parameter, which OAuth 2.0 requires the server
            // to send back.
            crm.secrets.put("code", crm.newSecret("code"));
            return new CrmStandIn.Response(302, "").header("Location", r.param("redirect_uri") + "?code=" + crm.secrets.get("code"));
        }
        if (r.path.equals("/oauth/v1/token") && "POST".equals(r.method))
            return token(crm, r);
        String token = r.header("authorization").replaceFirst("^Bearer ", "");
        if (token.isEmpty() || !token.equals(crm.secrets.get("access")))
            return new CrmStandIn.Response(401, new JSONObject().put("status", "error")
                    .put("message", "Authentication credentials not found.").put("category", "INVALID_AUTHENTICATION"));
        String[] p = r.path.substring(1).split("/");
        boolean get = "GET".equals(r.method), post = "POST".equals(r.method);
        if (r.path.equals("/owners/v2/owners") && get) {
            JSONArray owners = new JSONArray();
            for (JSONObject o : crm.table("owners"))
                if (r.param("email").isEmpty() || r.param("email").equals(o.optString("email")))
                    owners.put(o);
            return new CrmStandIn.Response(200, owners);
        }
        // The search ignores HubSpot's count and offset paging. Every match comes back in one
        // answer, with has-more always false.
        if (r.path.equals("/contacts/v1/search/query") && get) {
            JSONArray found = new JSONArray();
            String q = r.param("q").toLowerCase(), digits = CrmStandIn.digits(q);
            for (JSONObject c : crm.table("contacts")) {
                JSONObject props = c.getJSONObject("properties");
                if (props.toString().toLowerCase().contains(q) || digits.length() > 0
                        && CrmStandIn.digits(props.optJSONObject("phone") == null ? "" : props.getJSONObject("phone").optString("value")).contains(digits))
                    found.put(c);
            }
            return new CrmStandIn.Response(200, new JSONObject().put("contacts", found).put("offset", found.length())
                    .put("has-more", false).put("total", found.length()));
        }
        if (p.length == 6 && r.path.startsWith("/contacts/v1/contact/vid/") && p[5].equals("profile") && get)
            return found(crm.byId("contacts", p[4]));
        if (p.length == 4 && r.path.startsWith("/companies/v2/companies/") && get)
            return found(crm.byId("companies", p[3]));
        if (r.path.equals("/contacts/v1/contact") && post)
            return record(crm, "contacts", "vid", r.json(), "property");
        if (r.path.equals("/companies/v2/companies") && post)
            return record(crm, "companies", "companyId", r.json(), "name");
        if (r.path.equals("/deals/v1/deal") && post) {
            JSONObject deal = crm.add("deals", r.json());
            return new CrmStandIn.Response(200, new JSONObject(deal.toString()).put("dealId", deal.get("id")));
        }
        if (r.path.equals("/engagements/v1/engagements") && post) {
            JSONObject e = r.json();
            if (e.optJSONObject("engagement") == null)
                return new CrmStandIn.Response(400, new JSONObject().put("status", "error").put("message", "engagement is required"));
            crm.add("engagements", e);
            e.getJSONObject("engagement").put("id", e.get("id"));
            return new CrmStandIn.Response(200, e);
        }
        if (p.length == 4 && r.path.startsWith("/engagements/v1/engagements/")) {
            JSONObject e = crm.byId("engagements", p[3]);
            if (e == null)
                return new CrmStandIn.Response(404, new JSONObject().put("status", "error").put("message", "not found"));
            // PUT and PATCH both merge the sent fields into the stored engagement, one nested
            // object deep. HubSpot's PUT instead replaces the whole engagement, and only its PATCH
            // keeps fields that are not sent.
            if ("PUT".equals(r.method) || "PATCH".equals(r.method)) {
                JSONObject in = r.json();
                for (Iterator<String> k = in.keys(); k.hasNext(); ) {
                    String key = k.next();
                    if (in.get(key) instanceof JSONObject && e.optJSONObject(key) != null)
                        for (Iterator<String> f = in.getJSONObject(key).keys(); f.hasNext(); ) {
                            String field = f.next();
                            e.getJSONObject(key).put(field, in.getJSONObject(key).get(field));
                        }
                    else
                        e.put(key, in.get(key));
                }
            }
            return new CrmStandIn.Response(200, e);
        }
        if (r.path.equals("/filemanager/api/v3/files/upload") && post) {
            Map<String, String> parts = multipart(r);
            if (!parts.containsKey("file"))
                return new CrmStandIn.Response(400, new JSONObject().put("status", "error").put("message", "file is required"));
            JSONObject file = crm.add("files", new JSONObject().put("name", parts.get("file.filename"))
                    .put("content", parts.get("file")).put("folderPath", parts.get("folderPath")).put("options", parts.get("options")));
            file.put("friendly_url", "https://files.hubspot.example/" + parts.get("folderPath") + "/" + file.get("name"));
            return new CrmStandIn.Response(200, new JSONObject().put("objects", new JSONArray().put(file)));
        }
        return null;
    }

    private CrmStandIn.Response token(CrmStandIn.Crm crm, CrmStandIn.Request r) throws Exception {
        String basic = r.header("authorization").replaceFirst("^Basic ", "");
        String client = basic.isEmpty() ? r.param("client_id") + ":" + r.param("client_secret")
                : new String(Base64.getDecoder().decode(basic));
        if (!client.equals(CLIENT_ID + ":" + CLIENT_SECRET))
            return new CrmStandIn.Response(400, "{\"status\":\"BAD_CLIENT_ID\",\"message\":\"unknown client\"}");
        String grant = r.param("grant_type");
        if (grant.equals("authorization_code") && !r.param("code").equals(crm.secrets.remove("code")))
            return new CrmStandIn.Response(400, "{\"status\":\"BAD_AUTH_CODE\",\"error\":\"invalid_grant\",\"message\":\"missing or unknown auth code\"}");
        if (grant.equals("refresh_token") && !r.param("refresh_token").equals(crm.secrets.get("refresh")))
            return new CrmStandIn.Response(400, "{\"status\":\"BAD_REFRESH_TOKEN\",\"message\":\"missing or unknown refresh token\"}");
        if (!grant.equals("authorization_code") && !grant.equals("refresh_token"))
            return new CrmStandIn.Response(400, "{\"status\":\"BAD_GRANT_TYPE\"}");
        crm.secrets.put("access", crm.newSecret("at"));
        crm.secrets.put("refresh", crm.newSecret("rt"));
        return new CrmStandIn.Response(200, new JSONObject().put("access_token", crm.secrets.get("access"))
                .put("refresh_token", crm.secrets.get("refresh")).put("expires_in", 21600));
    }

    /** A created contact or company: its [{property|name, value}] kept as properties{name:{value}}. */
    private static CrmStandIn.Response record(CrmStandIn.Crm crm, String kind, String idName, JSONObject in, String nameKey)
            throws Exception {
        JSONObject props = new JSONObject();
        JSONArray list = in.optJSONArray("properties");
        for (int i = 0; list != null && i < list.length(); i++)
            props.put(list.getJSONObject(i).getString(nameKey), new JSONObject().put("value", list.getJSONObject(i).opt("value")));
        JSONObject rec = crm.add(kind, new JSONObject().put("properties", props));
        rec.put(idName, rec.get("id"));
        return new CrmStandIn.Response(200, rec);
    }

    private static CrmStandIn.Response found(JSONObject o) throws Exception {
        return o == null ? new CrmStandIn.Response(404, new JSONObject().put("status", "error").put("message", "resource not found"))
                : new CrmStandIn.Response(200, o);
    }

    /** The fields of a multipart/form-data body (a file part also gives "&lt;name&gt;.filename"). */
    static Map<String, String> multipart(CrmStandIn.Request r) {
        Map<String, String> parts = new LinkedHashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(r.header("content-type"));
        if (!b.find())
            return parts;
        for (String part : r.body.split("--" + Pattern.quote(b.group(1)))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0)
                continue;
            String head = part.substring(0, end), value = part.substring(end + 4).replaceFirst("\r\n$", "");
            Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(head), f = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (!n.find())
                continue;
            parts.put(n.group(1), value);
            if (f.find())
                parts.put(n.group(1) + ".filename", f.group(1));
        }
        return parts;
    }
}
