/*
 * Checks CorporateSets.isAllowChange against a corporate JSON configuration kept in static state.
 * With none loaded, every change passes. Once setAllSetting loads one, only the settings it names
 * are held to their fixed values. clearSetting lifts them again.
 */
package com.fenvidex.phone2crm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvidex.phone2crm.tools.CorporateSets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The corporate configuration's refusals, which the settings page rests on. */
@RunWith(RobolectricTestRunner.class)
public class CorporateSetsTest {

    @Test
    public void corporateRulesBindOnlyWhatTheyName() throws Exception {
        assertTrue("no configuration: all allowed", CorporateSets.isAllowChange("rule", "2"));
        // The configuration pins rule to 3 and save_to to choice 1, so any other key, such as
        // ignore_personal, stays free.
        CorporateSets.setAllSetting(new JSONObject("{\"rule\":\"3\",\"save_to\":\"1\"}"));
        assertTrue(CorporateSets.isAllowChange("rule", "3"));
        assertFalse(CorporateSets.isAllowChange("rule", "0"));
        assertTrue("a setting it doesn't name", CorporateSets.isAllowChange("ignore_personal", "true"));
        // save_to: "<entities this CRM shows> <choice>"; the fixed entity binds only where it is shown
        assertTrue(CorporateSets.isAllowChange("save_to", "01 1"));
        assertFalse(CorporateSets.isAllowChange("save_to", "01 0"));
        assertTrue(CorporateSets.isAllowChange("save_to", "02 0"));
        // clearSetting drops the loaded configuration, so the rule value refused above passes
        // again.
        CorporateSets.clearSetting();
        assertTrue(CorporateSets.isAllowChange("rule", "0"));
    }
}
