/*
 * Before the app's own start-up, resets three static singleton fields to null by reflection, so
 * the parent's onCreate and later accessors build new instances.
 */
package com.fenvidex.phone2crm;

import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.tools.Prefs;
import com.fenvidex.phone2crm.tools.ServerConfiguration;

/**
 * Robolectric makes a new application for each test in one JVM, where Android has one a process:
 * the process-wide singletons are cleared first, so each test starts as a fresh install.
 */
public class TestApplication extends Phone2CrmApplication {
    @Override
    public void onCreate() {
        try {
            for (java.lang.reflect.Field f : new java.lang.reflect.Field[]{
                    Prefs.class.getDeclaredField("prefsPtr"), DBManager.class.getDeclaredField("instance"),
                    ServerConfiguration.class.getDeclaredField("workHelperPtr")}) {
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            // A renamed or removed field fails every test at start instead of letting state leak
            // between tests.
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
