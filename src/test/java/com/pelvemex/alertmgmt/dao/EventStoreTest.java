/*
 * Exercises the user_messages and support_messages event stores, which offer the same calls:
 * single and list inserts that skip repeats, lookups by id, id with type, and message id with
 * timestamp, paging after a sequence number or timestamp, insertWithId with the sequence value
 * after it, and purging by timestamp or by the configured record and day limits. The event helper
 * builds events with fixed text fields and is also used by AlertsDAOTest; messageIds turns results
 * into ordered message id lists for comparison. One test builds the stores through a Spring
 * context with the max-records system property cleared.
 */
package com.pelvemex.alertmgmt.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelvemex.alertmgmt.ApplicationConfig;
import com.pelvemex.alertmgmt.TestSettings;
import com.pelvemex.alertmgmt.dao.impl.SupportMessagesDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.UserMessagesDAOImpl;
import com.pelvemex.alertmgmt.event.Event;
import com.pelvemex.alertmgmt.event.EventType;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The user_messages and support_messages event stores.
 */
public class EventStoreTest {
    private static final long MINUTE = 60 * 1000L;
    /**
     * JUnit makes a new instance for each test method, so each test gets its own now.
     */
    private final long now = System.currentTimeMillis();
    private UserMessagesDAO userMessagesDAO;
    private SupportMessagesDAO supportMessagesDAO;

    @Before
    public void setUp() {
        TestSettings.clearTables();
        userMessagesDAO = UserMessagesDAOImpl.getInstance(ApplicationConfig.class);
        supportMessagesDAO = SupportMessagesDAOImpl.getInstance(ApplicationConfig.class);
    }

    /**
     * Id 0 is passed where the store numbers the row; only insertWithId is given a real id.
     */
    static Event event(long id, String messageId, EventType type, long timeInMs) {
        return new Event(id, messageId, type, new Timestamp(timeInMs), "failed", "pool1", "Disk failed", "disk 3",
                "Replace disk 3", "storage", "A");
    }

    @Test
    public void userMessagesAreStoredOnceAndRead() {
        Event first = event(0, "LOG-FS-0001", EventType.USER_ALERT, now - 3 * MINUTE);
        userMessagesDAO.insert(first);
        // Inserting the same event again, here and in the list below, leaves one LOG-FS-0001 row,
        // so the count is 3: 0001, 0002 and 0003.
        userMessagesDAO.insert(first);
        userMessagesDAO.insert(new ArrayList<>(Arrays.asList(first,
                event(0, "LOG-FS-0002", EventType.USER_NOTICE, now - 2 * MINUTE),
                event(0, "LOG-FS-0003", EventType.USER_AUDIT, now - MINUTE))));
        assertEquals(Long.valueOf(3), userMessagesDAO.getCount());

        // Message id plus timestamp is the same pair that marks an insert as a repeat.
        Event stored = userMessagesDAO.getByMessageIdAndTimestamp("LOG-FS-0001", first.getTimestamp());
        assertEquals("Disk failed", stored.getDesc());
        assertEquals("pool1", stored.getObjId());
        assertEquals(first.getTimestamp(), stored.getTimestamp());
        assertEquals("LOG-FS-0001", userMessagesDAO.getById(stored.getId()).getMessageId());
        assertEquals("LOG-FS-0001", userMessagesDAO.getByIdAndType(stored.getId(), EventType.USER_ALERT).getMessageId());
        // The type must match too: the USER_ALERT row asked for as USER_NOTICE gives null.
        assertNull(userMessagesDAO.getByIdAndType(stored.getId(), EventType.USER_NOTICE));

        // Rows after the given id, not including it, at most one: 0003 also follows but is cut by
        // the limit.
        List<Event> page = userMessagesDAO.getFromSeqNumber(stored.getId(), 1);
        assertEquals(Arrays.asList("LOG-FS-0002"), messageIds(page));
        // The given timestamp itself is excluded, so 0001 is left out; 10 is above the row count.
        assertEquals(Arrays.asList("LOG-FS-0002", "LOG-FS-0003"),
                messageIds(userMessagesDAO.getFromTimestamp(first.getTimestamp(), 10)));

        // insertWithId returns the number of rows stored and keeps id 100, so the sequence then
        // yields 101.
        assertEquals(1, userMessagesDAO.insertWithId(new ArrayList<>(Arrays.asList(
                event(100, "LOG-FS-0004", EventType.USER_ALERT, now)))));
        assertEquals(101, userMessagesDAO.getSeqNextVal());

        // Cut at now - 1 minute: 0001 (3 minutes old) and 0002 (2 minutes) go; 0003 sits exactly
        // on the cut and stays, so only strictly older rows are dropped.
        userMessagesDAO.purge(new Timestamp(now - MINUTE));
        assertEquals(Arrays.asList("LOG-FS-0003", "LOG-FS-0004"), messageIds(userMessagesDAO.getFromSeqNumber(null, null)));
    }

    @Test
    public void purgeDropsTheOldestPastMaxRecordsElseThoseOlderThanDaysToKeep() {
        // events.max.records is 5 in the tests, events.days.to.keep 8 by default
        List<Event> events = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            // i = 0 gives an event 10 days old, i = 6 one 4 days old.
            events.add(event(0, "LOG-FS-000" + i, EventType.USER_NOTICE, now - (10 - i) * 24 * 60 * MINUTE));
        }
        userMessagesDAO.insert(events);
        // Seven rows exceed the five allowed, so only the two oldest (10 and 9 days) go, although
        // 0002 at 8 days is also at the age limit.
        userMessagesDAO.purge();
        assertEquals(Arrays.asList("LOG-FS-0002", "LOG-FS-0003", "LOG-FS-0004", "LOG-FS-0005", "LOG-FS-0006"),
                messageIds(userMessagesDAO.getFromSeqNumber(null, null)));
        // Now five rows, within the limit, so the age rule applies and drops 0002, which is older
        // than 8 days by the time purge runs.
        userMessagesDAO.purge();
        assertEquals(Arrays.asList("LOG-FS-0003", "LOG-FS-0004", "LOG-FS-0005", "LOG-FS-0006"),
                messageIds(userMessagesDAO.getFromSeqNumber(null, null)));

        // The support store keeps the same two rules: 7 rows drop to 5, then to 4.
        supportMessagesDAO.insert(new ArrayList<>(events));
        supportMessagesDAO.purge();
        assertEquals(Long.valueOf(5), supportMessagesDAO.getCount());
        supportMessagesDAO.purge();
        assertEquals(Long.valueOf(4), supportMessagesDAO.getCount());
    }

    @Test
    public void storesThatSpringBuildsWithoutMaxRecordsKeep50000() {
        // clearProperty returns the earlier value, which finally puts back so the other tests keep
        // their limit of 5.
        String maxRecords = System.clearProperty("events.max.records");
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
                ApplicationConfig.class, UserMessagesDAOImpl.class, SupportMessagesDAOImpl.class)) {
            SupportMessagesDAO dao = context.getBean(SupportMessagesDAO.class);
            for (int i = 0; i < 7; i++) {
                dao.insert(event(0, "LOG-SUP-000" + i, EventType.SUPPORT_NOTICE, now - i * MINUTE));
            }
            // Seven events only minutes old are under the record limit and the days to keep, so
            // none are dropped.
            dao.purge();
            assertEquals(Long.valueOf(7), dao.getCount());
        } finally {
            System.setProperty("events.max.records", maxRecords);
        }
    }

    @Test
    public void supportMessagesAreStoredOnceAndRead() {
        Event first = event(0, "LOG-SUP-0001", EventType.SUPPORT_ALERT, now - 2 * MINUTE);
        supportMessagesDAO.insert(first);
        // The list repeats first, so the count stays at two.
        supportMessagesDAO.insert(new ArrayList<>(Arrays.asList(first,
                event(0, "LOG-SUP-0002", EventType.SUPPORT_NOTICE, now - MINUTE))));
        assertEquals(Long.valueOf(2), supportMessagesDAO.getCount());

        Event stored = supportMessagesDAO.getByMessageIdAndTimestamp("LOG-SUP-0001", first.getTimestamp());
        assertEquals("Replace disk 3", stored.getAction());
        assertEquals("LOG-SUP-0001", supportMessagesDAO.getById(stored.getId()).getMessageId());
        assertNull(supportMessagesDAO.getByIdAndType(stored.getId(), EventType.SUPPORT_NOTICE));
        assertEquals(Arrays.asList("LOG-SUP-0002"), messageIds(supportMessagesDAO.getFromSeqNumber(stored.getId(), 5)));
        assertEquals(Arrays.asList("LOG-SUP-0002"), messageIds(supportMessagesDAO.getFromTimestamp(first.getTimestamp(), 5)));

        assertEquals(1, supportMessagesDAO.insertWithId(new ArrayList<>(Arrays.asList(
                event(50, "LOG-SUP-0003", EventType.SUPPORT_ALERT, now)))));
        assertEquals(51, supportMessagesDAO.getSeqNextVal());
        // The 2-minute-old 0001 goes; 0002 on the cut and 0003 at now stay.
        supportMessagesDAO.purge(new Timestamp(now - MINUTE));
        assertEquals(Long.valueOf(2), supportMessagesDAO.getCount());
    }

    /**
     * Keeps the order of the result, so the assertions also check the order rows come back in.
     */
    static List<String> messageIds(List<Event> events) {
        List<String> ids = new ArrayList<>();
        for (Event event : events) {
            ids.add(event.getMessageId());
        }
        return ids;
    }
}
