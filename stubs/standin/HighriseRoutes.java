package standin;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * Stand-in routes of Highrise's XML API (at the account address the user types): me (Basic user and
 * password, answering the API token), then Basic token:password for task categories, tasks (create,
 * read, replace), people (create, read, search by term) and parties (search by phone), in the XML
 * CRMS/Highrise reads. The account's user is USER; its password is the secret "password".
 */
class HighriseRoutes implements CrmStandIn.Routes {
    static final String USER = "ann";

    @Override
    public CrmStandIn.Response handle(CrmStandIn.Crm crm, CrmStandIn.Request r) throws Exception {
        String[] basic = new String(Base64.getDecoder().decode(r.header("authorization").replaceFirst("^Basic ", "")),
                StandardCharsets.UTF_8).split(":", 2);
        String path = r.path.replaceFirst("\\.xml$", "");
        if (path.equals("/me")) {
            if (basic.length < 2 || !USER.equals(basic[0]) || !basic[1].equals(crm.secret("password")))
                return xml(401, "<errors><error>Access denied</error></errors>");
            return xml(200, "<user><id>1</id><name>" + USER + "</name><token>" + crm.secret("token") + "</token></user>");
        }
        if (basic.length < 2 || !basic[0].equals(crm.secret("token")))
            return xml(401, "<errors><error>Access denied</error></errors>");
        if (crm.table("task-categories").isEmpty())
            for (String c : new String[]{"Email", "Call", "Meeting"})
                crm.add("task-categories", new JSONObject().put("name", c));
        String[] p = path.substring(1).split("/");
        boolean get = "GET".equals(r.method);
        if (path.equals("/task_categories") && get)
            return xml(200, list("task-categories", "task-category", crm, null));
        if (path.equals("/tasks") && "POST".equals(r.method)) {
            JSONObject task = fields(r.body);
            if (task.optString("body").isEmpty())
                return xml(422, "<errors><error>Body can't be blank</error></errors>");
            return xml(201, render("task", crm.add("tasks", task)));
        }
        if (path.equals("/people") && "POST".equals(r.method)) {
            JSONObject person = fields(r.body);
            if (person.optString("first-name").isEmpty() && person.optString("last-name").isEmpty())
                return xml(422, "<errors><error>Name can't be blank</error></errors>");
            return xml(201, render("person", crm.add("people", person)));
        }
        // Only tasks take PUT here, and neither kind takes DELETE. A PUT on a person or a DELETE
        // on either kind, both of which Highrise accepts, falls through to the null result.
        if (p.length == 2 && (p[0].equals("tasks") || p[0].equals("people")) && !p[1].equals("search")) {
            JSONObject o = crm.byId(p[0], p[1]);
            if (o == null)
                return xml(404, "<errors><error>Not found</error></errors>");
            String tag = p[0].equals("tasks") ? "task" : "person";
            if (get)
                return xml(200, render(tag, o));
            if ("PUT".equals(r.method) && tag.equals("task")) {
                JSONObject in = fields(r.body);
                for (String k : names(in))
                    if (!k.equals("id"))
                        o.put(k, in.get(k));
                return xml(200, "");
            }
        }
        if (path.equals("/people/search") && get)
            return xml(200, list("people", "person", crm, r.param("term")));
        if (path.equals("/parties/search") && get)
            return xml(200, list("people", "party", crm, r.param("phone")));
        return null;
    }

    /** The people whose name holds the term or whose number holds its digits (all records when term is null). */
    private static String list(String kind, String tag, CrmStandIn.Crm crm, String term) throws Exception {
        StringBuilder sb = new StringBuilder("<" + kind + " type=\"array\">");
        String digits = term == null ? "" : CrmStandIn.digits(term), text = term == null ? "" : term.trim().toLowerCase();
        for (JSONObject o : crm.table(kind)) {
            String name = (o.optString("first-name") + " " + o.optString("last-name")).toLowerCase();
            boolean hit = term == null || !text.isEmpty() && name.contains(text)
                    || digits.length() > 3 && CrmStandIn.digits(o.optString("number")).contains(digits);
            if (hit)
                sb.append(render(tag, o));
        }
        return sb.append("</").append(kind).append(">").toString();
    }

    /** A record as Highrise writes it; a person's number sits in contact-data/phone-numbers. */
    private static String render(String tag, JSONObject o) {
        StringBuilder sb = new StringBuilder("<" + tag + ">");
        for (String k : names(o))
            if (!k.equals("number") && !k.equals("location"))
                sb.append(leaf(k, o.optString(k)));
        if (o.has("number"))
            sb.append("<contact-data><phone-numbers><phone-number>").append(leaf("number", o.optString("number")))
                    .append(leaf("location", o.optString("location"))).append("</phone-number></phone-numbers></contact-data>");
        return sb.append("</").append(tag).append(">").toString();
    }

    private static String leaf(String tag, String text) {
        return "<" + tag + ">" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + tag + ">";
    }

    /** The text elements of a posted record, by name (nested ones too, the innermost name winning). */
    private static JSONObject fields(String body) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(body))).getDocumentElement();
        JSONObject o = new JSONObject();
        NodeList all = root.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Node n = all.item(i);
            if (n.getChildNodes().getLength() <= 1 && (n.getFirstChild() == null || n.getFirstChild().getNodeType() == Node.TEXT_NODE))
                o.put(n.getNodeName(), n.getTextContent());
        }
        return o;
    }

    private static java.util.List<String> names(JSONObject o) {
        java.util.List<String> k = new java.util.ArrayList<>();
        o.keys().forEachRemaining(k::add);
        return k;
    }

    private static CrmStandIn.Response xml(int code, String body) {
        return new CrmStandIn.Response(code, body).header("Content-Type", "application/xml");
    }
}
