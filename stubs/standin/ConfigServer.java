package standin;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in of the maker's config server (https://config.example/files/ct/sets/, read by
 * tools/ServerConfiguration): it serves the settings files put into it by name, 404 for any other name.
 */
public class ConfigServer implements AutoCloseable {
    private static final String PATH = "/files/ct/sets/";

    private final Map<String, String> files = new ConcurrentHashMap<>();

    public ConfigServer put(String name, String content) {
        files.put(name, content);
        return this;
    }

    public ConfigServer start() throws IOException {
        HttpsStandIn.handle(PATH, exchange -> {
            String content = files.get(exchange.getRequestURI().getPath().substring(PATH.length()));
            if (content == null || !"GET".equals(exchange.getRequestMethod()))
                HttpsStandIn.answer(exchange, 404, "text/plain", "not found");
            else
                HttpsStandIn.answer(exchange, 200, "application/json", content);
        });
        return this;
    }

    @Override
    public void close() {
        HttpsStandIn.remove(PATH);
    }
}
