package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in routes of OnePage CRM (app.onepagecrm.com/api/v3): login.json for the one user it knows
 * (answering the user id and a Base64 auth key), requests signed with that key (X-OnePageCRM-UID, -TS,
 * -Auth: HMAC-SHA256 of uid.ts.METHOD.sha1(url)[.sha1(body)]), statuses, contacts (searched by
 * number, read, created) and calls (created, read, updated), in the shapes CRMS/Onepage reads.
 */
class OnepageRoutes implements CrmStandIn.Routes {
    static final String USER = "ann@example.com", UID = "5a1b";

    @Override
    public CrmStandIn.Response handle(CrmStandIn.Crm crm, CrmStandIn.Request r) throws Exception {
        if (!r.path.startsWith("/api/v3/"))
            return null;
        String path = r.path.substring(8);
        if (path.equals("login.json") && "POST".equals(r.method)) {
            JSONObject in = r.json();
            if (!USER.equals(in.optString("login")) || !crm.secret("password").equals(in.optString("password")))
                return new CrmStandIn.Response(400, new JSONObject().put("status", 400).put("error_name", "invalid_request_data")
                        .put("error_message", "Invalid login or password"));
            return new CrmStandIn.Response(201, new JSONObject().put("status", 0).put("data", new JSONObject()
                    .put("user_id", UID).put("auth_key", authKey(crm))));
        }
        if (!signed(crm, r))
            return new CrmStandIn.Response(401, new JSONObject().put("status", 401).put("error_name", "authorization_data_invalid")
                    .put("error_message", "Authorization data is invalid"));
        boolean get = "GET".equals(r.method);
        if (path.equals("statuses.json") && get) {
            JSONArray list = new JSONArray();
            // The statuses are always these three fixed ones with IDs st0 to st2, rather than the
            // account's own.
            String[] names = {"lead", "general", "customer"};
            for (int i = 0; i < names.length; i++)
                list.put(new JSONObject().put("status", new JSONObject().put("id", "st" + i).put("status", names[i])));
            return ok(200, new JSONObject().put("data", list));
        }
        if (path.equals("contacts.json") && get) {
            String digits = CrmStandIn.digits(r.param("search"));
            JSONArray found = new JSONArray();
            // A contact is found only when the search digits equal its first phone's digits
            // exactly. OnePage's search also matches names, emails and parts of numbers.
            for (JSONObject c : crm.table("contacts"))
                if (!digits.isEmpty() && digits.equals(CrmStandIn.digits(c.getJSONArray("phones").getJSONObject(0).optString("value"))))
                    found.put(new JSONObject().put("contact", c));
            return ok(200, new JSONObject().put("data", new JSONObject().put("contacts", found)));
        }
        if (path.equals("contacts.json") && "POST".equals(r.method)) {
            JSONObject in = r.json();
            if (in.optString("last_name").isEmpty() && in.optString("company_name").isEmpty())
                return ok(400, new JSONObject().put("status", 400).put("error_message", "Last name or company name is required"));
            // The status name comes from status_id alone: st1 gives general, and any other value,
            // st2 included, gives lead.
            in.put("status", "st1".equals(in.optString("status_id")) ? "general" : "lead");
            crm.add("contacts", in);
            return ok(201, new JSONObject().put("data", new JSONObject().put("contact", in)));
        }
        if (path.equals("calls.json") && "POST".equals(r.method)) {
            JSONObject in = r.json().put("contact_id", r.param("contact_id"));
            if (!in.has("recording_link"))
                in.put("recording_link", "");
            return ok(201, new JSONObject().put("data", new JSONObject().put("call", crm.add("calls", in))));
        }
        String[] p = path.replace(".json", "").split("/");
        JSONObject o = p.length == 2 ? crm.byId(p[0], p[1]) : null;
        if (o == null)
            return ok(404, new JSONObject().put("status", 404).put("error_message", "Not found"));
        if ("PUT".equals(r.method)) {
            JSONObject in = r.json();
            CrmStandIn.merge(o, in);
        }
        return ok(200, new JSONObject().put("data", new JSONObject().put(p[0].equals("calls") ? "call" : "contact", o)));
    }

    private static String authKey(CrmStandIn.Crm crm) {
        return Base64.getEncoder().encodeToString(crm.secret("auth_key").getBytes(StandardCharsets.UTF_8));
    }

    /** The request's X-OnePageCRM-Auth is the HMAC the user's key gives for it. */
    private static boolean signed(CrmStandIn.Crm crm, CrmStandIn.Request r) throws Exception {
        String url = "https://" + r.host + r.path + (r.rawQuery == null ? "" : "?" + r.rawQuery);
        String data = r.header("x-onepagecrm-uid") + "." + r.header("x-onepagecrm-ts") + "." + r.method + "." + sha1(url);
        if ("POST".equals(r.method) || "PUT".equals(r.method))
            data += "." + sha1(r.body);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(crm.secret("auth_key").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return UID.equals(r.header("x-onepagecrm-uid")) && hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)))
                .equals(r.header("x-onepagecrm-auth"));
    }

    private static String sha1(String s) throws Exception {
        return hex(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static CrmStandIn.Response ok(int code, JSONObject body) {
        return new CrmStandIn.Response(code, body);
    }
}
