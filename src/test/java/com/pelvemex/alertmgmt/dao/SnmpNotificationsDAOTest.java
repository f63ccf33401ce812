/*
 * Checks the SNMP trap queue DAO. Traps built by trap() start QUEUED and are inserted singly and
 * in batches. They are looked up by message id, alert and state, then moved on one at a time with
 * update or together with updateState. Finally they are purged by timestamp and by age. Tables are
 * emptied in setUp so the asserted counts depend only on this test.
 */
package com.pelvemex.alertmgmt.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelvemex.alertmgmt.ApplicationConfig;
import com.pelvemex.alertmgmt.TestSettings;
import com.pelvemex.alertmgmt.alert.policy.AlertState;
import com.pelvemex.alertmgmt.dao.impl.SnmpNotificationsDAOImpl;
import com.pelvemex.alertmgmt.notification.SnmpNotification;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The snmp_notifications queue.
 */
public class SnmpNotificationsDAOTest {
    private final long now = System.currentTimeMillis();
    private SnmpNotificationsDAO dao;

    @Before
    public void setUp() {
        TestSettings.clearTables();
        dao = SnmpNotificationsDAOImpl.getInstance(ApplicationConfig.class);
    }

    /**
     * The text is the message id plus ": text"; callers pass alert id 0 and a null state for traps
     * not tied to an alert.
     */
    static SnmpNotification trap(String messageId, long timeInMs, int alertId, AlertState alertState) {
        SnmpNotification trap = new SnmpNotification(messageId, messageId + ": text", new Timestamp(timeInMs),
                SnmpNotification.State.QUEUED);
        trap.setAlertId(alertId);
        trap.setAlertState(alertState);
        return trap;
    }

    @Test
    public void trapsAreQueuedAndTheirStateUpdated() {
        SnmpNotification first = trap("ALERT-HW-0001", now - 60000, 3, AlertState.TRIGGERED);
        dao.insert(first);
        // first is inserted again, yet only three QUEUED traps exist afterwards, so the repeat is
        // not stored twice.
        dao.insert(new ArrayList<>(Arrays.asList(first, trap("ALERT-HW-0001", now, 3, AlertState.CLEARED),
                trap("LOG-HW-0009", now, 0, null))));

        SnmpNotification stored = dao.getByMessageIdAndTimestamp("ALERT-HW-0001", first.getTimestamp());
        assertEquals(AlertState.TRIGGERED, stored.getAlertState());
        assertEquals(3, dao.getByState(SnmpNotification.State.QUEUED).size());
        // The latest CLEARED trap is looked up per alert; alert 4 has none, so null is returned.
        assertEquals(AlertState.CLEARED, dao.getLatestByAlert(3, AlertState.CLEARED).getAlertState());
        assertNull(dao.getLatestByAlert(4, AlertState.CLEARED));
        // This returns a count, and it is 1 despite the repeated insert.
        assertEquals(1, dao.getByAlertFromTimestamp(3, AlertState.TRIGGERED, new Timestamp(0)));
        // The traps with a sequence number above stored's are the CLEARED and LOG traps.
        assertEquals(2, dao.getFromSeqNumber(stored.getId(), 10).size());

        stored.setState(SnmpNotification.State.TRAP_SENT);
        dao.update(stored);
        List<SnmpNotification> queued = dao.getByState(SnmpNotification.State.QUEUED);
        assertEquals(2, queued.size());
        for (SnmpNotification trap : queued) {
            trap.setState(SnmpNotification.State.TRAP_DROPPED_NO_TARGET);
        }
        // One call writes the state of every trap in the list.
        dao.updateState(queued);
        assertEquals(1, dao.getByState(SnmpNotification.State.TRAP_SENT).size());
        assertEquals(2, dao.getByState(SnmpNotification.State.TRAP_DROPPED_NO_TARGET).size());

        // Only first, at now - 60000, is older than the bound; the two traps stamped `now` remain.
        dao.purge(new Timestamp(now));
        assertEquals(2, dao.getFromSeqNumber(null, null).size());
        // This trap is nine days old, so the argument-less purge removes it and leaves the count
        // at 2 again.
        dao.insert(trap("ALERT-HW-0002", now - 9 * 24 * 3600 * 1000L, 0, null));
        dao.purge();
        assertEquals(2, dao.getFromSeqNumber(null, null).size());
    }
}
