package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the maker's licence server (https://crm-logging.example/corporate/ct/, asked by
 * tools/Utils.checkCorpKey and generateTrialKey). It records every key check and trial-key request with its form
 * fields and refuses each one, as a server that knows no key and grants no trial: {"success":false,"msg":...}.
 */
public class LicenceServer implements AutoCloseable {
    private static final String CHECK = "/corporate/ct/check_key.php";
    private static final String TRIAL = "/corporate/ct/trial_key.php";

    public final List<Map<String, String>> keyChecks = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> trialRequests = Collections.synchronizedList(new ArrayList<>());

    public LicenceServer start() throws IOException {
        HttpsStandIn.handle(CHECK, exchange -> {
            keyChecks.add(HttpsStandIn.form(exchange));
            HttpsStandIn.answer(exchange, 200, "application/json", "{\"success\":false,\"msg\":\"key_not_found\"}");
        });
        HttpsStandIn.handle(TRIAL, exchange -> {
            trialRequests.add(HttpsStandIn.form(exchange));
            HttpsStandIn.answer(exchange, 200, "application/json", "{\"success\":false,\"msg\":\"trial_not_available\"}");
        });
        return this;
    }

    @Override
    public void close() {
        HttpsStandIn.remove(CHECK);
        HttpsStandIn.remove(TRIAL);
    }
}
