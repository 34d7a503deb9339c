/*
 * Checks how ServerConfiguration downloads the remote settings file. The first test starts the app
 * against a local config server that serves the file, waits for the service to store the refresh
 * time, then checks the stored flag and the LineService launch interval bounds. The second test
 * points the download at a server without that file and then at no server at all, and expects
 * nothing to change. LineService keeps the bounds in static fields, so the @After method puts back
 * the values captured when the test object was built.
 */
package com.fenvidex.phone2crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.fenvidex.phone2crm.services.LineService;
import com.fenvidex.phone2crm.services.Phone2CrmService;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.ServerConfiguration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.ConfigServer;

/** The settings the maker's config server serves. */
@RunWith(RobolectricTestRunner.class)
public class ServerConfigurationTest {
    /**
     * Read when the test instance is constructed, before any test body runs; JUnit builds a new
     * instance for each test method, so each test restores the values it started with.
     */
    private final long min = LineService.MIN_SEC_BETWEEN_LAUNCH, max = LineService.MAX_SEC_BETWEEN_LAUNCH;

    @After
    public void restoreLineService() {
        LineService.MIN_SEC_BETWEEN_LAUNCH = min;
        LineService.MAX_SEC_BETWEEN_LAUNCH = max;
    }

    @Test
    public void serviceStartSavesTheServedSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (ConfigServer config = new ConfigServer().put(app.getString(R.string.setFileName),
                "{\"active_subscription\":true,\"live_service_btw_sec_min\":30,\"live_service_btw_sec_max\":900}").start()) {
            StartTest.startApp();
            Intent service = shadowOf(app).getNextStartedService();
            assertEquals(Phone2CrmService.class.getName(), service.getComponent().getClassName());
            Robolectric.buildService(Phone2CrmService.class, service).create();
            // A positive lastRefreshSets marks that the served file was applied; the assertions
            // after the try block rely on that refresh having finished.
            BillingTest.waitFor(() -> Prefs.getPrefsPtr().getLongPrefsByKey("lastRefreshSets", 0) > 0);
        }
        assertTrue(Prefs.getPrefsPtr().getPrefsBoolByKey("allowUnexpectedUse", false));
        assertEquals(30, LineService.MIN_SEC_BETWEEN_LAUNCH);
        assertEquals(900, LineService.MAX_SEC_BETWEEN_LAUNCH);
    }

    @Test
    public void serverDownOrFileMissingChangesNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (ConfigServer config = new ConfigServer().put("other.json", "{\"live_service_btw_sec_max\":900}").start()) {
            new ServerConfiguration(app).refreshSet(false);
            // Each failed download logs one io-error line, so the count reaches 1 after the
            // missing file and 2 after the server has been closed; waiting on the count keeps the
            // two refreshes in order.
            BillingTest.waitFor(() -> errors() == 1);
        }
        new ServerConfiguration(app).refreshSet(false);
        BillingTest.waitFor(() -> errors() == 2);
        // Neither failed refresh stored a refresh time or the flag, and the launch bounds still
        // equal the values read at construction.
        assertEquals(0, Prefs.getPrefsPtr().getLongPrefsByKey("lastRefreshSets", 0));
        assertFalse(Prefs.getPrefsPtr().getPrefsBoolByKey("allowUnexpectedUse", false));
        assertEquals(max, LineService.MAX_SEC_BETWEEN_LAUNCH);
        assertEquals(min, LineService.MIN_SEC_BETWEEN_LAUNCH);
    }

    /**
     * Counts the io-error lines logged under the ServerConfiguration tag; ShadowLog keeps every
     * log line of the running test, so within a test the count only grows.
     */
    private static long errors() {
        return ShadowLog.getLogsForTag("Phone2CRM->ServerConfiguration").stream()
                .filter(l -> l.msg.startsWith("downloadFile; io error")).count();
    }
}
