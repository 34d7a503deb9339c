/*
 * Checks how ExAdapter.getSaveState turns a history entry into a save state. It reads the entry's
 * row in table calls, the results of the events recorded for it and any recording still waiting.
 * queued builds each case by inserting a calls row and recording events through CallDetails.event.
 * One entry gets no row at all, and one gets a records row.
 */
package com.fenvidex.phone2crm;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import com.fenvidex.phone2crm.database.DBManager;
import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.CallDetails;
import com.fenvidex.phone2crm.tools.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The CRM save state each history row shows: from table calls, once the page has settled the finished calls. */
@RunWith(RobolectricTestRunner.class)
public class HistoryRulesTest {

    /**
     * Each event string is a sign and a name: "+cr_call" records cr_call with result 1 and
     * "-cr_call" with -1. The ContactInfo returned carries the same id and the message flag that
     * the row was stored with.
     */
    private static ContactInfo queued(long id, boolean message, String... events) {
        SQLiteDatabase db = DBManager.getInstance().openDatabase();
        db.execSQL("insert into calls (phone_id, number, storageType, status) values (?, '15555550100', ?, ?)",
                new Object[]{id, message ? "message" : "call", DBManager.CALL_STATUS_BEGIN});
        DBManager.getInstance().closeDatabase();
        for (String event : events)
            CallDetails.event(id, event.substring(1), event.startsWith("+") ? 1 : -1, "", "");
        ContactInfo ci = new ContactInfo();
        ci.Set(id, -1, "15555550100", "", "", 0, 0, 1, "", message);
        return ci;
    }

    @Test
    public void saveStateFollowsTheResultsOfTheCallsEvents() {
        ContactInfo notQueued = new ContactInfo();
        notQueued.Set(1, -1, "15555550100", "", "", 0, 0, 1);
        ContactInfo allDone = queued(2, false, "+cr_contact", "+cr_call");
        ContactInfo partly = queued(3, false, "+cr_contact", "-cr_call");
        ContactInfo failed = queued(4, false, "-cr_call");
        ContactInfo message = queued(5, true);
        ContactInfo recording = queued(6, false, "+cr_call");
        // A records row for history 6 keeps that call in processing even though its one event
        // succeeded.
        DBManager.getInstance().openDatabase().execSQL("insert into records (history_id, path) values (6, '/r.mp4')");
        DBManager.getInstance().closeDatabase();

        // Before Utils.saveStatusCall settles the finished calls, a row still at CALL_STATUS_BEGIN
        // reads as in processing, even with all its events successful.
        assertEquals(ExAdapter.STATE_IN_PROCESSING, ExAdapter.getSaveState(allDone));
        Utils.saveStatusCall();
        assertEquals(ExAdapter.STATE_NOT_SAVED, ExAdapter.getSaveState(notQueued));
        assertEquals(ExAdapter.STATE_SAVED, ExAdapter.getSaveState(allDone));
        assertEquals(ExAdapter.STATE_SAVED_WITH_ERRORS, ExAdapter.getSaveState(partly));
        assertEquals(ExAdapter.STATE_FAILED, ExAdapter.getSaveState(failed));
        assertEquals(ExAdapter.STATE_SAVED, ExAdapter.getSaveState(message));
        assertEquals("a recording still to send", ExAdapter.STATE_IN_PROCESSING, ExAdapter.getSaveState(recording));
    }
}
