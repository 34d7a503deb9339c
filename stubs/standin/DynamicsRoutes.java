package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in routes of MS Dynamics CRM (the 2011 OData organization data service at the address the user
 * types, http://127.0.0.1:PORT/dynamics) and of its sign-in server login.windows.net: the organization
 * page redirects to the tenant's authorize page (the tenant id in its path), the tenant's token endpoint
 * grants tokens for the user's password or a refresh token it issued, and ContactSet, LeadSet,
 * PhoneCallSet, TaskSet and AnnotationSet take and give records in the OData JSON shape (the $top=1 read
 * that lists an entity's fields answers in the Atom shape, with each property's m:type).
 */
class DynamicsRoutes implements CrmStandIn.Routes {
    static final String TENANT = "2f9c2a64-5d1e-4c3b-9a7e-0d0f1a2b3c4d";
    static final String USER = "admin@contoso.example";
    /** The app's client id as the code holds it. */
    static final String CLIENT = "YOUR_AZURE_AD_CLIENT_ID";
    private static final String SVC = "/xrmservices/2011/organizationdata.svc/";
    private static final Pattern SET = Pattern.compile("^(\\w+)Set(?:\\(guid'([^']+)'\\))?$");
    private static final Pattern FILTER = Pattern.compile("substringof\\('((?:[^']|'')*)',(\\w+)\\)");
    /** The fields of each entity, as the service types them (new_* are the organization's custom fields). */
    private static final String[][] CONTACT_FIELDS = {{"ContactId", "Edm.Guid"}, {"FirstName", "Edm.String"},
            {"LastName", "Edm.String"}, {"Telephone1", "Edm.String"}, {"MobilePhone", "Edm.String"},
            {"Description", "Edm.String"}, {"new_loyaltycard", "Edm.String"},
            {"new_segment", "Microsoft.Crm.Sdk.Data.Services.OptionSetValue"}};
    private static final String[][] LEAD_FIELDS = {{"LeadId", "Edm.Guid"}, {"FirstName", "Edm.String"},
            {"LastName", "Edm.String"}, {"Telephone1", "Edm.String"}, {"CompanyName", "Edm.String"},
            {"Subject", "Edm.String"}, {"new_source", "Edm.String"}};

    @Override
    public CrmStandIn.Response handle(CrmStandIn.Crm crm, CrmStandIn.Request r) throws Exception {
        if (r.host.equals("login.windows.net"))
            return token(crm, r);
        if (r.path.equals("/") && "GET".equals(r.method))
            return new CrmStandIn.Response(302, "").header("Location", "https://login.windows.net/" + TENANT
                    + "/oauth2/authorize?client_id=00000007-0000-0000-c000-000000000000&response_mode=form_post");
        if (!r.path.startsWith(SVC))
            return null;
        if (!r.header("authorization").equals("Bearer " + crm.secret("access")))
            return error(401, "The access token is invalid or has expired.");
        Matcher m = SET.matcher(r.path.substring(SVC.length()));
        if (!m.matches())
            return error(404, "Resource not found for the segment '" + r.path + "'.");
        String set = m.group(1), guid = m.group(2);
        List<JSONObject> table = crm.table(set);
        if (guid != null) {
            JSONObject o = byGuid(crm, set, guid);
            if (o == null)
                return error(404, set + " With Id = " + guid + " Does Not Exist");
            if ("GET".equals(r.method))
                return new CrmStandIn.Response(200, new JSONObject().put("d", o));
            if ("POST".equals(r.method) && r.header("x-http-method").equals("MERGE")) {
                JSONObject in = r.json();
                CrmStandIn.merge(o, in);
                return new CrmStandIn.Response(204, "");
            }
            return null;
        }
        if ("GET".equals(r.method) && !r.param("$top").isEmpty())
            return new CrmStandIn.Response(200, atom(set.equals("Lead") ? LEAD_FIELDS : CONTACT_FIELDS));
        if ("GET".equals(r.method)) {
            JSONArray results = CrmStandIn.anySubstringOf(FILTER.matcher(r.param("$filter")), table);
            return new CrmStandIn.Response(200, new JSONObject().put("d", new JSONObject().put("results", results)));
        }
        if ("POST".equals(r.method)) {
            JSONObject in = r.json();
            if (set.equals("Lead") || set.equals("Contact")) {
                if (in.optString("LastName").isEmpty())
                    return error(400, "A last name is required.");
            } else if (set.equals("PhoneCall") || set.equals("Task")) {
                JSONObject about = in.optJSONObject("RegardingObjectId");
                if (about == null || byGuid(crm, about.optString("LogicalName").equals("lead") ? "Lead" : "Contact",
                        about.optString("Id")) == null)
                    return error(400, "The regarding record does not exist.");
                // Every phone call and task gets owner guid(1) here whoever signed in, while the
                // service sets the owner to the calling user.
                in.put("OwnerId", new JSONObject().put("Id", guid(1)).put("LogicalName", "systemuser"));
            }
            JSONObject o = crm.add(set, in);
            // Guids here are the record number zero-padded in the last group, so record 7 gets
            // 00000000-0000-0000-0000-000000000007; the service assigns random guids.
            String id = guid(o.getInt("id"));
            o.put(set + "Id", id).put("__metadata", new JSONObject()
                    .put("uri", "http://" + r.header("host") + "/dynamics" + SVC + set + "Set(guid'" + id + "')")
                    .put("type", "Microsoft.Crm.Sdk.Data.Services." + set));
            return new CrmStandIn.Response(201, new JSONObject().put("d", o));
        }
        return null;
    }

    /** login.windows.net/&lt;tenant&gt;/oauth2/token: the password and refresh-token grants. */
    private CrmStandIn.Response token(CrmStandIn.Crm crm, CrmStandIn.Request r) throws Exception {
        if (!r.path.equals("/" + TENANT + "/oauth2/token") || !"POST".equals(r.method))
            return new CrmStandIn.Response(400, new JSONObject().put("error", "invalid_request")
                    .put("error_description", "AADSTS90002: No service namespace named '" + r.path + "' was found.\r\nTrace ID: 1"));
        boolean ok = CLIENT.equals(r.param("client_id")) && r.param("resource").endsWith("/dynamics");
        if (r.param("grant_type").equals("password"))
            ok &= USER.equals(r.param("username")) && crm.secret("password").equals(r.param("password"));
        else
            ok &= r.param("grant_type").equals("refresh_token") && crm.secret("refresh").equals(r.param("refresh_token"));
        if (!ok)
            return new CrmStandIn.Response(400, new JSONObject().put("error", "invalid_grant")
                    .put("error_description", "AADSTS50126: Invalid username or password.\r\nTrace ID: 2"));
        // Each grant replaces the single access and refresh token kept, so any token issued before
        // stops working at once; Azure AD's earlier access tokens stay valid until they expire.
        crm.secrets.put("access", crm.newSecret("at"));
        crm.secrets.put("refresh", crm.newSecret("rt"));
        return new CrmStandIn.Response(200, new JSONObject().put("token_type", "Bearer").put("expires_in", 3600)
                .put("access_token", crm.secret("access")).put("refresh_token", crm.secret("refresh")));
    }

    static String guid(int id) {
        return String.format("00000000-0000-0000-0000-%012d", id);
    }

    static JSONObject byGuid(CrmStandIn.Crm crm, String set, String guid) {
        try {
            return crm.byId(set, Integer.parseInt(guid.substring(guid.lastIndexOf('-') + 1)));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String atom(String[][] fields) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\""
                + " xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\""
                + " xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\"><entry><content"
                + " type=\"application/xml\"><m:properties>");
        for (String[] f : fields) {
            if (f[1].endsWith("OptionSetValue"))
                b.append("<d:").append(f[0]).append(" m:type=\"").append(f[1]).append("\"><d:Value m:type=\"Edm.Int32\">1</d:Value></d:")
                        .append(f[0]).append('>');
            else
                b.append("<d:").append(f[0]).append(" m:type=\"").append(f[1]).append("\" m:null=\"true\" />");
        }
        return b.append("</m:properties></content></entry></feed>").toString();
    }

    private static CrmStandIn.Response error(int code, String message) throws Exception {
        return new CrmStandIn.Response(code, new JSONObject().put("error", new JSONObject().put("code", "")
                .put("message", new JSONObject().put("lang", "en-US").put("value", message))));
    }
}
