package standin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in routes of Apptivo (api.apptivo.com/app/dao/v6/&lt;node&gt; and www.apptivo.com/app/dao/activities):
 * every request a GET whose "a" parameter names the action and whose records travel as JSON in query
 * parameters; apiKey and accessKey checked on each. Leads, contacts and customers (saved, searched by
 * text, read by id), the account's config data, call logs (created, read, updated) and tasks, in the
 * shapes CRMS/Apptivo reads.
 */
class ApptivoRoutes implements CrmStandIn.Routes {
    private static final String[][] NODES = {{"leads", "lead", "leadId", "leadData"},
            {"contacts", "contact", "contactId", "contactData"}, {"customers", "customer", "customerId", "customerData"}};

    @Override
    public CrmStandIn.Response handle(CrmStandIn.Crm crm, CrmStandIn.Request r) throws Exception {
        String node = r.path.startsWith("/app/dao/v6/") ? r.path.substring(12)
                : r.path.equals("/app/dao/activities") ? "activities" : null;
        if (node == null || !"GET".equals(r.method))
            return null;
        if (!crm.secret("apiKey").equals(r.param("apiKey")) || !crm.secret("accessKey").equals(r.param("accessKey")))
            return ok(new JSONObject().put("responseCode", "FAILURE").put("responseMessage", "Access Key Wrong"));
        String a = r.param("a");
        if (node.equals("activities"))
            return activities(crm, r, a);
        String[] n = null;
        for (String[] x : NODES)
            if (x[0].equals(node))
                n = x;
        if (n == null)
            return null;
        switch (a) {
            case "getConfigData":
                // A fixed date format and UTC time zone, where Apptivo answers with the account's
                // own settings.
                return ok(new JSONObject().put("dateFormat", "MM/dd/yyyy").put("timeZone", "UTC"));
            case "getAllByAdvancedSearch":
                // Returns every record and ignores the search criteria, which Apptivo applies.
                return list(crm.table(node));
            case "getAllBySearchText": {
                String q = r.param("searchText"), digits = CrmStandIn.digits(q);
                JSONArray found = new JSONArray();
                for (JSONObject o : crm.table(node))
                    if (o.toString().toLowerCase().contains(q.toLowerCase()) || !digits.isEmpty() && phones(o).contains(digits))
                        found.put(o);
                return list(found);
            }
            case "save": {
                JSONObject in = new JSONObject(r.param(n[3]));
                crm.add(node, in).put(n[2], in.get("id"));
                if (!n[1].equals("customer"))
                    in.put("fullName", (in.optString("firstName") + " " + in.optString("lastName")).trim());
                return ok(new JSONObject().put(n[1], in).put("responseStatus", "SUCCESS"));
            }
            case "getById": {
                JSONObject o = crm.byId(node, r.param(n[2]));
                if (o == null)
                    return ok(new JSONObject().put("responseCode", "FAILURE").put("responseMessage", "Record not found"));
                return ok(n[1].equals("lead") ? new JSONObject().put("lead", o) : o);
            }
        }
        return null;
    }

    private static CrmStandIn.Response activities(CrmStandIn.Crm crm, CrmStandIn.Request r, String a) throws Exception {
        switch (a) {
            case "createCallLog":
            case "createTask": {
                boolean call = a.equals("createCallLog");
                JSONObject in = new JSONObject(r.param(call ? "callLogData" : "taskData"));
                // The objectId and assignee are the same fixed values for every new call log or
                // task in this stub.
                crm.add(call ? "callLogs" : "tasks", in).put("activityId", in.get("id")).put("objectId", 6)
                        .put("assigneeDetails", new JSONArray().put(new JSONObject().put("objectRefId", 1).put("objectId", 8)));
                return ok(new JSONObject().put("activityId", in.get("id")).put("responseStatus", "SUCCESS"));
            }
            case "getCallLog": {
                JSONObject o = crm.byId("callLogs", r.param("activityId"));
                return ok(o == null ? new JSONObject().put("responseCode", "FAILURE") : o);
            }
            case "updateCallLog": {
                JSONObject o = crm.byId("callLogs", r.param("activityId"));
                if (o == null)
                    return ok(new JSONObject().put("responseCode", "FAILURE"));
                JSONObject in = new JSONObject(r.param("callLogData"));
                String[] names = r.param("attributeName").replaceAll("[\\[\\]\\s]", "").split(",");
                for (String k : names)
                    o.put(k, in.opt(k));
                return ok(new JSONObject().put("responseStatus", "SUCCESS").put("activityId", o.get("id")));
            }
        }
        return null;
    }

    /** The digits of each phone number of the record, joined by spaces. */
    private static String phones(JSONObject o) {
        StringBuilder sb = new StringBuilder();
        JSONArray p = o.optJSONArray("phoneNumbers");
        for (int i = 0; p != null && i < p.length(); i++)
            sb.append(' ').append(CrmStandIn.digits(p.optJSONObject(i).optString("phoneNumber")));
        return sb.toString();
    }

    private static CrmStandIn.Response list(Iterable<JSONObject> records) throws Exception {
        JSONArray data = new JSONArray();
        for (JSONObject o : records)
            data.put(o);
        return ok(new JSONObject().put("data", data).put("countOfRecords", data.length()).put("responseStatus", "SUCCESS"));
    }

    private static CrmStandIn.Response list(JSONArray data) throws Exception {
        return ok(new JSONObject().put("data", data).put("countOfRecords", data.length()).put("responseStatus", "SUCCESS"));
    }

    private static CrmStandIn.Response ok(JSONObject body) {
        return new CrmStandIn.Response(200, body);
    }
}
