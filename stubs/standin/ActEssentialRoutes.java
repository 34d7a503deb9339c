package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in routes of Act! Essentials (mycloud.act.com/act/api/): Basic auth with the user's API key and
 * the app's developer key as the code holds it, user infos, contacts (create, read, $filter contains),
 * interactions (create, read, replace) and interaction series, in the shapes CRMS/ACTEssential reads.
 * The user's API key is the secret "apikey".
 */
class ActEssentialRoutes implements CrmStandIn.Routes {
    static final String DEVELOPER_KEY = "YOUR_ACT_DEVELOPER_KEY";
    private static final Pattern CONTAINS = Pattern.compile("\\(contains\\((\\w+),'(.*)'\\)\\)");

    @Override
    public CrmStandIn.Response handle(CrmStandIn.Crm crm, CrmStandIn.Request r) throws Exception {
        if (!r.path.startsWith("/act/api/"))
            return null;
        String auth = new String(Base64.getDecoder().decode(r.header("authorization").replaceFirst("^Basic ", "")),
                StandardCharsets.UTF_8);
        if (!auth.equals(crm.secret("apikey") + ":" + DEVELOPER_KEY))
            return new CrmStandIn.Response(401, new JSONObject().put("message", "Authorization has been denied for this request."));
        String[] p = r.path.substring("/act/api/".length()).replaceAll("/+$", "").split("/");
        String kind = p[0];
        boolean get = "GET".equals(r.method);
        if (kind.equals("userinfos") && get)
            return new CrmStandIn.Response(200, new JSONArray().put(new JSONObject().put("userName", "Owner")));
        if (kind.equals("contacts") && p.length == 1 && get) {
            // Only a single contains(field,'text') filter is read, and any other OData filter the
            // service accepts gets 400 here.
            Matcher m = CONTAINS.matcher(r.param("$filter"));
            if (!m.matches())
                return new CrmStandIn.Response(400, new JSONObject().put("message", "The query specified in the URI is not valid."));
            return new CrmStandIn.Response(200, CrmStandIn.containing(m, crm.table("contacts")));
        }
        if (p.length == 2 && (kind.equals("contacts") || kind.equals("interactions"))) {
            JSONObject o = crm.byId(kind, p[1]);
            if (o == null)
                return new CrmStandIn.Response(404, new JSONObject().put("message", "Not found"));
            if (get)
                return new CrmStandIn.Response(200, o);
            if ("PUT".equals(r.method) && kind.equals("interactions")) {
                JSONObject in = r.json();
                CrmStandIn.merge(o, in, "id");
                return new CrmStandIn.Response(200, o);
            }
        }
        if (p.length == 1 && "POST".equals(r.method)
                && (kind.equals("contacts") || kind.equals("interactions") || kind.equals("interactionSeries"))) {
            JSONObject in = r.json();
            if (!kind.equals("contacts") && (in.optString("subject").isEmpty() || in.optJSONArray("contacts") == null))
                return new CrmStandIn.Response(400, new JSONObject().put("message", "subject and contacts are required"));
            return new CrmStandIn.Response(201, crm.add(kind, in));
        }
        return null;
    }
}
