package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in of Google Drive's REST server (https://www.googleapis.com/, v3) for the Drive client the app uses
 * (activity/ConnectionActivity's check, services/LineService's recording uploads): files.list (GET drive/v3/files)
 * and files.create with its content in one multipart/related request (POST upload/drive/v3/files?uploadType=multipart).
 * Only a request bearing a token granted here (grant) is served; any other gets Drive's 401. Reached by settings alone
 * on CrmStandIn's HTTPS side (www.googleapis.com in src/test/resources/hosts).
 */
public class DriveServer implements AutoCloseable {
    private static final String FILES = "/drive/v3/files";
    private static final String UPLOAD = "/upload/drive/v3/files";

    /** A stored file: its metadata as created (with id and webViewLink) and its content. */
    public static final class StoredFile {
        public final JSONObject meta;
        public final byte[] content;
        public final String token;

        StoredFile(JSONObject meta, byte[] content, String token) {
            this.meta = meta;
            this.content = content;
            this.token = token;
        }
    }

    public final List<StoredFile> files = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<>());

    /** The access token Google's sign-in gave the account: requests bearing it are served. */
    public DriveServer grant(String token) {
        tokens.add(token);
        return this;
    }

    public DriveServer start() throws IOException {
        HttpsStandIn.handle(FILES, exchange -> {
            if (!authorised(exchange.getRequestHeaders().getFirst("Authorization"))) {
                unauthorised(exchange);
                return;
            }
            // Every stored file is listed whatever token uploaded it, and q, fields, pageSize and
            // pageToken are ignored; Drive filters by the query and by what the caller's account
            // can see, and pages its results.
            JSONArray list = new JSONArray();
            synchronized (files) {
                for (StoredFile f : files)
                    list.put(f.meta);
            }
            HttpsStandIn.answer(exchange, 200, "application/json", "{\"files\":" + list + "}");
        });
        HttpsStandIn.handle(UPLOAD, exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (!authorised(auth)) {
                unauthorised(exchange);
                return;
            }
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            int b = type.indexOf("boundary=");
            if (!"POST".equals(exchange.getRequestMethod()) || b < 0) {
                HttpsStandIn.answer(exchange, 400, "application/json", "{\"error\":{\"code\":400,\"message\":\"multipart upload only\"}}");
                return;
            }
            String boundary = "--" + type.substring(b + 9).replace("\"", "").trim();
            // parts: headers, a blank line, then the body up to the next boundary (bytes kept as ISO-8859-1)
            InputStream in = exchange.getRequestBody();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")))
                in = new java.util.zip.GZIPInputStream(in);
            String body = new String(read(in), StandardCharsets.ISO_8859_1);
            List<String> parts = new ArrayList<>();
            for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
                int start = part.indexOf("\r\n\r\n");
                if (start >= 0)
                    parts.add(part.substring(start + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0)));
            }
            try {
                JSONObject meta = new JSONObject(parts.get(0));
                byte[] content = parts.size() > 1 ? parts.get(1).getBytes(StandardCharsets.ISO_8859_1) : new byte[0];
                // Ids here count up as drv1, drv2 and so on, while Drive gives opaque ids.
                String id = "drv" + (files.size() + 1);
                meta.put("id", id).put("webViewLink", "https://drive.google.com/file/d/" + id + "/view");
                files.add(new StoredFile(meta, content, auth.substring(7)));
                // All the metadata sent comes back, plus id and webViewLink, whatever fields asks
                // for; Drive returns only kind, id, name and mimeType unless fields names more.
                HttpsStandIn.answer(exchange, 200, "application/json", meta.toString());
            } catch (Exception e) {
                HttpsStandIn.answer(exchange, 400, "application/json", "{\"error\":{\"code\":400,\"message\":\"bad metadata\"}}");
            }
        });
        return this;
    }

    private boolean authorised(String header) {
        return header != null && header.startsWith("Bearer ") && tokens.contains(header.substring(7));
    }

    private static void unauthorised(com.sun.net.httpserver.HttpExchange exchange) throws IOException {
        read(exchange.getRequestBody());
        HttpsStandIn.answer(exchange, 401, "application/json",
                "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\",\"errors\":[{\"reason\":\"authError\"}]}}");
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    @Override
    public void close() {
        HttpsStandIn.remove(FILES);
        HttpsStandIn.remove(UPLOAD);
    }
}
