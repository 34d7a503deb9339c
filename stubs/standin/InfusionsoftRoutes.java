package standin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in routes of Infusionsoft (accounts.infusionsoft.com's authorize page; api.infusionsoft.com: the
 * token endpoint and the XML-RPC API): code and refresh grants for the registered client, access tokens
 * it issued, the "app" cookie, and DataService add, update, load, query and getAppSetting over the
 * tables the connector uses, in the XML-RPC shapes CRMS/Infusionsoft reads.
 */
class InfusionsoftRoutes implements CrmStandIn.Routes {
    static final String CLIENT = "YOUR_CLIENT_ID:YOUR_CLIENT_SECRET";

    @Override
    public CrmStandIn.Response handle(CrmStandIn.Crm crm, CrmStandIn.Request r) throws Exception {
        if (r.path.equals("/app/oauth/authorize")) {
            // The code is granted at once, with no Infusionsoft sign-in or consent page. The
            // redirect carries only code and drops any state parameter, which OAuth 2.0 requires
            // the server to send back.
            if (!CLIENT.startsWith(r.param("client_id") + ":"))
                return new CrmStandIn.Response(400, "{\"error\":\"invalid_client\"}");
            crm.secrets.put("code", crm.newSecret("code"));
            return new CrmStandIn.Response(302, "").header("Location", r.param("redirect_uri") + "?code=" + crm.secrets.get("code"));
        }
        if (r.path.equals("/token") && "POST".equals(r.method))
            return token(crm, r);
        if (!r.path.equals("/crm/xmlrpc/v1") || !"POST".equals(r.method))
            return null;
        String token = r.param("access_token");
        if (token.isEmpty() || !token.equals(crm.secrets.get("access")))
            return new CrmStandIn.Response(401, "<h1>Unauthorized</h1>").header("Content-Type", "text/html");
        Element call = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(r.body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        String method = text(child(call, "methodName"));
        List<Object> params = new ArrayList<>();
        for (Element p : children(child(call, "params"), "param"))
            params.add(value(child(p, "value")));
        CrmStandIn.Response resp;
        try {
            resp = new CrmStandIn.Response(200, "<?xml version=\"1.0\"?><methodResponse><params><param>"
                    + xml(dispatch(crm, method, params)) + "</param></params></methodResponse>");
        } catch (IllegalArgumentException e) {
            resp = new CrmStandIn.Response(200, "<?xml version=\"1.0\"?><methodResponse><fault><value><struct><member>"
                    + "<name>faultCode</name><value><i4>-1</i4></value></member><member><name>faultString</name><value>"
                    + esc(e.getMessage()) + "</value></member></struct></value></fault></methodResponse>");
        }
        resp.header("Content-Type", "text/xml");
        if (!r.header("cookie").contains("app="))
            resp.header("Set-Cookie", "app=" + crm.newSecret("lb") + "; Path=/; Secure");
        return resp;
    }

    private static Object dispatch(CrmStandIn.Crm crm, String method, List<Object> p) throws Exception {
        String table = p.size() > 1 ? String.valueOf(p.get(1)) : "";
        // Only these four tables (or none) are accepted. Any other Infusionsoft table faults here
        // even though the real API serves it.
        if (!table.matches("Contact|ContactAction|Company|User|"))
            throw new IllegalArgumentException("[InvalidParameter]Unknown table " + table);
        switch (method) {
            case "DataService.getAppSetting":
                // Whatever module and setting are asked for, the same fixed list comes back.
                return "Work,Home,Mobile,Other";
            case "DataService.add": {
                JSONObject rec = (JSONObject) p.get(2);
                if (table.equals("Contact") && rec.optString("LastName").isEmpty() && rec.optString("FirstName").isEmpty())
                    throw new IllegalArgumentException("[InvalidParameter]A contact needs a name");
                crm.add(table, rec);
                rec.put("Id", rec.getInt("id"));
                return rec.getInt("id");
            }
            case "DataService.update": {
                JSONObject rec = crm.byId(table, p.get(2)), in = (JSONObject) p.get(3);
                if (rec == null)
                    throw new IllegalArgumentException("[RecordNotFound]Record was not found");
                for (String k : names(in))
                    rec.put(k, in.get(k));
                return rec.getInt("id");
            }
            case "DataService.load": {
                JSONObject rec = crm.byId(table, p.get(2));
                if (rec == null)
                    throw new IllegalArgumentException("[RecordNotFound]Record was not found");
                return pick(rec, (JSONArray) p.get(3));
            }
            case "DataService.query": {
                JSONObject filter = (JSONObject) p.get(4);
                JSONArray found = new JSONArray();
                // The page argument p.get(3) is never read, so every page returns the same first
                // limit matches. Infusionsoft instead pages through results by that number.
                int limit = Integer.parseInt(String.valueOf(p.get(2)));
                for (JSONObject rec : crm.table(table)) {
                    boolean hit = true;
                    for (String k : names(filter))
                        hit &= like(rec.opt(k) == null ? "" : String.valueOf(rec.get(k)), filter.getString(k));
                    if (hit && found.length() < limit)
                        found.put(pick(rec, (JSONArray) p.get(5)));
                }
                return found;
            }
            default:
                throw new IllegalArgumentException("[NoSuchMethod]No method matching " + method);
        }
    }

    /** Infusionsoft's query match: case-insensitive, "%" standing for any text. */
    private static boolean like(String have, String pattern) {
        String regex = ("\\Q" + pattern.toLowerCase(Locale.ROOT) + "\\E").replace("%", "\\E.*\\Q");
        return have.toLowerCase(Locale.ROOT).matches(regex);
    }

    private static JSONObject pick(JSONObject rec, JSONArray fields) throws Exception {
        JSONObject out = new JSONObject();
        for (int i = 0; i < fields.length(); i++)
            if (rec.has(fields.getString(i)))
                out.put(fields.getString(i), rec.get(fields.getString(i)));
        return out;
    }

    private CrmStandIn.Response token(CrmStandIn.Crm crm, CrmStandIn.Request r) throws Exception {
        String basic = r.header("authorization").replaceFirst("^Basic ", "");
        if (basic.isEmpty() || !CLIENT.equals(new String(Base64.getDecoder().decode(basic))))
            return new CrmStandIn.Response(401, "{\"error\":\"invalid_client\"}");
        String grant = r.param("grant_type");
        if (grant.equals("authorization_code") && !r.param("code").equals(crm.secrets.remove("code"))
                || grant.equals("refresh_token") && !r.param("refresh_token").equals(crm.secrets.get("refresh")))
            return new CrmStandIn.Response(400, "{\"error\":\"invalid_grant\",\"error_description\":\"Invalid refresh token\"}");
        if (!grant.equals("authorization_code") && !grant.equals("refresh_token"))
            return new CrmStandIn.Response(400, "{\"error\":\"unsupported_grant_type\"}");
        if (crm.table("User").isEmpty())
            crm.add("User", new JSONObject().put("FirstName", "Stand-in").put("Id", 100));
        crm.secrets.put("access", crm.newSecret("at"));
        crm.secrets.put("refresh", crm.newSecret("rt"));
        return new CrmStandIn.Response(200, new JSONObject().put("access_token", crm.secrets.get("access"))
                .put("refresh_token", crm.secrets.get("refresh")).put("token_type", "bearer").put("expires_in", 86400));
    }

    // ---- XML-RPC values ----

    private static Object value(Element v) throws Exception {
        Element typed = first(v);
        if (typed == null)
            return text(v);
        switch (typed.getTagName()) {
            case "struct": {
                JSONObject o = new JSONObject();
                for (Element m : children(typed, "member"))
                    o.put(text(child(m, "name")), value(child(m, "value")));
                return o;
            }
            case "array": {
                JSONArray a = new JSONArray();
                for (Element e : children(child(typed, "data"), "value"))
                    a.put(value(e));
                return a;
            }
            case "int":
            case "i4":
                return Integer.parseInt(text(typed).trim());
            default: // string, dateTime.iso8601
                return text(typed);
        }
    }

    private static String xml(Object o) throws Exception {
        if (o instanceof Integer)
            return "<value><i4>" + o + "</i4></value>";
        if (o instanceof JSONArray) {
            StringBuilder b = new StringBuilder("<value><array><data>");
            for (int i = 0; i < ((JSONArray) o).length(); i++)
                b.append(xml(((JSONArray) o).get(i)));
            return b.append("</data></array></value>").toString();
        }
        if (o instanceof JSONObject) {
            StringBuilder b = new StringBuilder("<value><struct>");
            for (String k : names((JSONObject) o))
                b.append("<member><name>").append(esc(k)).append("</name>").append(xml(((JSONObject) o).get(k))).append("</member>");
            return b.append("</struct></value>").toString();
        }
        return "<value>" + esc(String.valueOf(o)) + "</value>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Element child(Element e, String name) {
        for (Element c : children(e, name))
            return c;
        throw new IllegalArgumentException("[InvalidXml]Missing " + name);
    }

    private static Element first(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                return (Element) n;
        return null;
    }

    private static List<Element> children(Element e, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && ((Element) n).getTagName().equals(name))
                list.add((Element) n);
        return list;
    }

    private static String text(Element e) {
        return e.getTextContent();
    }

    private static List<String> names(JSONObject o) {
        List<String> n = new ArrayList<>();
        o.keys().forEachRemaining(n::add);
        return n;
    }
}
