/*
 * Exercises the notification and support-notification DAOs against a real database. Each test
 * starts from tables emptied in setUp, inserts rows built by notification(), and reads them back
 * through the lookup, update and purge methods. The assertions show four behaviours. Sources
 * longer than 200 characters come back cut to 200. A notification inserted again with the same
 * message and timestamp is stored only once. Rows at exactly a purge timestamp survive it. Every
 * relative time is measured from one `now`, so lookups by exact timestamp match.
 */
package com.pelvemex.alertmgmt.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvemex.alertmgmt.ApplicationConfig;
import com.pelvemex.alertmgmt.TestSettings;
import com.pelvemex.alertmgmt.alert.policy.AlertState;
import com.pelvemex.alertmgmt.dao.impl.NotificationsDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.SupportNotificationsDAOImpl;
import com.pelvemex.alertmgmt.notification.Notification;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.junit.Before;
import org.junit.Test;

/**
 * The notifications and support_notifications stores.
 */
public class NotificationStoresTest {
    /**
     * JUnit builds a new instance for each test, so this is read once per test and every offset
     * such as now - 60000 refers to the same instant.
     */
    private final long now = System.currentTimeMillis();
    private NotificationsDAO notificationsDAO;
    private SupportNotificationsDAO supportNotificationsDAO;

    @Before
    public void setUp() {
        // Tables are emptied before the DAOs are fetched, so the row counts asserted below depend
        // only on what each test inserts.
        TestSettings.clearTables();
        notificationsDAO = NotificationsDAOImpl.getInstance(ApplicationConfig.class);
        supportNotificationsDAO = SupportNotificationsDAOImpl.getInstance(ApplicationConfig.class);
    }

    /**
     * Both timestamp arguments get the same value, so the time passed in is also the notified
     * timestamp that lookups match on; the source and ALERT severity are fixed.
     */
    static Notification notification(String message, long timeInMs) {
        Timestamp ts = new Timestamp(timeInMs);
        return new Notification(message, "host#A storage", Notification.Severity.ALERT, ts, ts);
    }

    @Test
    public void notificationsAreStoredLookedUpAndUpdated() {
        // Placed one minute before `now` so that purge(new Timestamp(now)) later removes this row
        // while the two rows stamped `now` remain.
        Notification first = notification("ALERT-FS-0001: Datastore nearly full was TRIGGERED.", now - 60000);
        first.setAlertId(7);
        first.setAlertState(AlertState.TRIGGERED);
        first.setNotificationPolicyId(UUID.randomUUID());
        first.setSource(StringUtils.repeat("s", 250));
        notificationsDAO.insert(first);
        Notification cleared = notification("ALERT-FS-0001: Datastore nearly full was CLEARED.", now);
        cleared.setAlertId(7);
        cleared.setAlertState(AlertState.CLEARED);
        // first is inserted again here; the counts of 3 unprocessed rows and 1 TRIGGERED row below
        // show the repeat adds no row.
        notificationsDAO.insert(new ArrayList<>(Arrays.asList(first, cleared,
                notification("LOG-UI-0001: User admin logged in", now))));

        Notification stored = notificationsDAO.getByMessageAndTimestamp(first.getMessage(), first.getNotifiedtimestamp());
        // The source was set to 250 characters and reads back as 200, so the store cuts it.
        assertEquals(200, stored.getSource().length());
        assertEquals(first.getNotificationPolicyId(), stored.getNotificationPolicyId());
        assertEquals(AlertState.TRIGGERED, stored.getAlertState());
        // The prefix lookup finds the same row as the full-message lookup when the timestamp also
        // matches.
        assertEquals(stored.getId(), notificationsDAO.getByMessagePrefixAndTs("ALERT-FS-0001", first.getNotifiedtimestamp()).getId());
        // The right message at another timestamp yields null, so both fields must match.
        assertNull(notificationsDAO.getByMessageAndTimestamp(first.getMessage(), new Timestamp(now)));

        // CLEARED at `now` is later than TRIGGERED at now - 60000, so it is the latest row for
        // alert 7.
        assertEquals(AlertState.CLEARED, notificationsDAO.getLatestByAlert(7).getAlertState());
        assertEquals(first.getMessage(), notificationsDAO.getLatestByAlertAndState(7, AlertState.TRIGGERED).getMessage());
        // The method returns a count. TRIGGERED from the epoch gives 1, and CLEARED from `now`
        // gives 1 because the CLEARED row lies exactly on the bound; the sum is 2.
        assertEquals(2, notificationsDAO.getByAlertFromTimestamp(7, AlertState.TRIGGERED, new Timestamp(0))
                + notificationsDAO.getByAlertFromTimestamp(7, AlertState.CLEARED, new Timestamp(now)));
        // The only TRIGGERED row lies at now - 60000, before this bound, so the count is 0.
        assertEquals(0, notificationsDAO.getByAlertFromTimestamp(7, AlertState.TRIGGERED, new Timestamp(now)));

        // All three distinct rows were inserted unprocessed.
        assertEquals(3, notificationsDAO.getByProcessedState(false).size());
        stored.setProcessed(true);
        stored.setEmailState(Notification.EmailState.SENT_TO_CUST);
        // The update is keyed by the stored row's id and writes both the processed flag and the
        // email state.
        notificationsDAO.update(stored);
        assertEquals(2, notificationsDAO.getByProcessedState(false).size());
        Notification sent = notificationsDAO.getByProcessedState(true).get(0);
        assertEquals(Notification.EmailState.SENT_TO_CUST, sent.getEmailState());
        // Returns rows with a sequence number above stored's own, at most 10. Those are the
        // CLEARED and login rows; stored itself is excluded.
        assertEquals(2, notificationsDAO.getFromSeqNumber(stored.getId(), 10).size());

        // Only first, at now - 60000, is older than the bound; the two rows stamped exactly `now`
        // survive.
        notificationsDAO.purge(new Timestamp(now));
        assertEquals(2, notificationsDAO.getFromSeqNumber(null, null).size());
        // The sequence has moved past the ids handed out to the inserted rows.
        assertTrue(notificationsDAO.getSeqNextVal() > 3);
    }

    @Test
    public void supportNotificationsAreStoredLookedUpAndUpdated() {
        // Nine days old, so the argument-less purge below removes it while the newer rows stay.
        Notification first = notification("LOG-FS-0001: Alert was TRIGGERED.", now - 9 * 24 * 3600 * 1000L);
        supportNotificationsDAO.insert(first);
        Notification second = notification("LOG-FS-0002: Alert was TRIGGERED.", now - 60000);
        second.setSource(StringUtils.repeat("s", 250));
        // first is repeated here too; the later count of 3 unprocessed rows shows it is not stored
        // twice.
        supportNotificationsDAO.insert(new ArrayList<>(Arrays.asList(first, second)));
        Notification withId = notification("LOG-FS-0003: Alert was TRIGGERED.", now);
        withId.setId(10);
        withId.setSource(StringUtils.repeat("s", 250));
        // insertWithId keeps the id set on the object (10) and returns the number of rows written.
        assertEquals(1, supportNotificationsDAO.insertWithId(new ArrayList<>(Arrays.asList(withId))));

        Notification stored = supportNotificationsDAO.getByMessageAndTimestamp(first.getMessage(), first.getNotifiedtimestamp());
        // A short source is stored unchanged.
        assertEquals("host#A storage", stored.getSource());
        assertEquals(stored.getId(), supportNotificationsDAO.getByMessagePrefixAndTs("LOG-FS-0001", first.getNotifiedtimestamp()).getId());
        assertEquals(3, supportNotificationsDAO.getByProcessedState(false).size());
        // The rows after first are second and withId.
        assertEquals(2, supportNotificationsDAO.getFromSeqNumber(stored.getId(), 10).size());
        // Only second (now - 60000) and withId (now) are newer than two minutes ago; first is nine
        // days old.
        assertEquals(2, supportNotificationsDAO.getFromTimestamp(new Timestamp(now - 120000)).size());

        stored.setProcessed(true);
        stored.setEmailState(Notification.EmailState.SENT_TO_SUPPORT);
        supportNotificationsDAO.update(stored);
        // first is the only processed row, so it is the sole result.
        Notification sent = supportNotificationsDAO.getByProcessedState(true).get(0);
        assertEquals(first.getMessage(), sent.getMessage());
        assertEquals(Notification.EmailState.SENT_TO_SUPPORT, sent.getEmailState());
        // Both rows after first were given 250-character sources; the one at index 1 comes back at
        // 200.
        assertEquals(200, supportNotificationsDAO.getFromSeqNumber(stored.getId(), 10).get(1).getSource().length());
        // a second update of the same object is kept as well
        stored.setProcessed(false);
        supportNotificationsDAO.update(stored);
        // Clearing the flag puts first back among the unprocessed rows, giving 3 again.
        assertEquals(3, supportNotificationsDAO.getByProcessedState(false).size());

        // older than events.days.to.keep (8 days)
        supportNotificationsDAO.purge();
        // The nine-day-old row is gone after the argument-less purge, so the lookup returns null.
        assertNull(supportNotificationsDAO.getByMessageAndTimestamp(first.getMessage(), first.getNotifiedtimestamp()));
        // second (now - 60000) is removed; withId, stamped exactly `now`, is the one row left.
        supportNotificationsDAO.purge(new Timestamp(now));
        assertEquals(1, supportNotificationsDAO.getFromSeqNumber(null, null).size());
    }
}
