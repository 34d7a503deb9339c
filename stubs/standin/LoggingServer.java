package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the maker's user-logging server (https://crm-logging.example/corporate/ct/log_users.php, posted to
 * by tools/LogUsers): it stores each post's form fields and its Authorization header and answers 200; any other
 * method gets 405.
 */
public class LoggingServer implements AutoCloseable {
    private static final String PATH = "/corporate/ct/log_users.php";

    /** The stored posts; the Authorization header is kept under "Authorization". */
    public final List<Map<String, String>> posts = Collections.synchronizedList(new ArrayList<>());

    public LoggingServer start() throws IOException {
        HttpsStandIn.handle(PATH, exchange -> {
            Map<String, String> post = HttpsStandIn.form(exchange);
            if (!"POST".equals(exchange.getRequestMethod())) {
                HttpsStandIn.answer(exchange, 405, "text/plain", "POST only");
                return;
            }
            post.put("Authorization", exchange.getRequestHeaders().getFirst("Authorization"));
            posts.add(post);
            HttpsStandIn.answer(exchange, 200, "text/plain", "saved " + posts.size());
        });
        return this;
    }

    @Override
    public void close() {
        HttpsStandIn.remove(PATH);
    }
}
