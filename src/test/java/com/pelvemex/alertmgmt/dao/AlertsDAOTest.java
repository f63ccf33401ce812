/*
 * Exercises the alerts store that AlertsDAOImpl.getInstance builds from ApplicationConfig, on
 * tables TestSettings.clearTables empties before each test. The first test inserts alerts and
 * checks that a repeated insert for the same policy and source object keeps one stored alert. It
 * then stores a new state, condition time and event cache and reads them back, runs the time-based
 * queries, and repeats the one-alert check with four threads inserting at once. The second test
 * checks how upsert assigns, keeps and updates ids.
 */
package com.pelvemex.alertmgmt.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvemex.alertmgmt.ApplicationConfig;
import com.pelvemex.alertmgmt.TestSettings;
import com.pelvemex.alertmgmt.alert.Alert;
import com.pelvemex.alertmgmt.alert.policy.AlertState;
import com.pelvemex.alertmgmt.dao.impl.AlertsDAOImpl;
import com.pelvemex.alertmgmt.event.EventType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The alerts store.
 */
public class AlertsDAOTest {
    private AlertsDAO dao;

    @Before
    public void setUp() {
        // The id assertions below (1, 2, 40, 41) count on the tables being emptied before the
        // instance is used.
        TestSettings.clearTables();
        dao = AlertsDAOImpl.getInstance(ApplicationConfig.class);
    }

    @Test
    public void alertsAreStoredFoundAndChanged() throws InterruptedException {
        long start = System.currentTimeMillis();
        Alert alert = new Alert("ALERT-HW-0001", "Power supply failed");
        dao.insert(alert);
        // insert writes the new id back into the passed alert; the first row in an empty table
        // gets 1.
        assertEquals(1, alert.getId());
        assertEquals(1, dao.getByPolicyId("ALERT-HW-0001").size());

        // one alert per policy and source object
        for (int i = 0; i < 2; i++) {
            Alert pool = new Alert("ALERT-FS-0001", "Datastore nearly full");
            pool.setSourceObject("pool1");
            dao.insert(pool);
        }
        assertEquals(1, dao.getByPolicyId("ALERT-FS-0001").size());
        // Id 2 is the pool1 alert from the first loop pass: the second pass made no new row.
        assertEquals(2, dao.getByPolicyAndObjId("ALERT-FS-0001", "pool1").getId());
        assertNull(dao.getByPolicyAndObjId("ALERT-FS-0001", "pool2"));

        alert.setCurrentState(AlertState.TRIGGERED);
        // start + 5 lets the two queries at 60 and 61 bracket this value: 5 is after start, but
        // start + 5 is not after itself, so only the first finds the alert.
        alert.setLastStateCondMetTimeInMs(start + 5);
        alert.addToTriggeredStateEventCache(EventStoreTest.event(42, "LOG-HW-0001", EventType.USER_ALERT, start));
        dao.update(alert);
        Alert stored = dao.getById(1);
        assertEquals(AlertState.TRIGGERED, stored.getCurrentState());
        assertEquals(42, stored.getTriggeredStateEventInfoCache().get(0).getId());
        assertEquals(EventType.USER_ALERT, stored.getTriggeredStateEventInfoCache().get(0).getType());

        assertEquals(1, dao.getFromLastStateCondMetTime(start).size());
        assertEquals(0, dao.getFromLastStateCondMetTime(start + 5).size());
        // start - 1 is before both stored alerts were last changed, so both are returned.
        assertEquals(2, dao.getFromLastModifiedTime(start - 1).size());
        assertTrue(dao.getJson().get(0).contains("\"policyId\""));

        // one alert per policy and source object also when several threads insert it at once
        List<Thread> threads = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            threads.add(new Thread(() -> {
                Alert pool = new Alert("ALERT-FS-0002", "Datastore full");
                pool.setSourceObject("pool1");
                dao.insert(pool);
            }));
        }
        // All threads start before any join, so their inserts can overlap; the joins make the
        // count below read only after all four finished.
        threads.forEach(Thread::start);
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(1, dao.getByPolicyId("ALERT-FS-0002").size());
        dao.delete();
        assertEquals(0, dao.getJson().size());
    }

    @Test
    public void upsertInsertsWithoutIdKeepsAGivenIdAndUpdatesAStoredOne() {
        Alert fresh = new Alert("ALERT-NET-0001", "Network link flapping");
        dao.upsert(fresh, true);
        assertEquals(1, fresh.getId());

        Alert restored = new Alert("ALERT-HW-0001", "Power supply failed");
        restored.setId(40);
        dao.upsert(restored, true);
        assertEquals("ALERT-HW-0001", dao.getById(40).getPolicyId());
        Alert next = new Alert("ALERT-FS-0001", "Datastore nearly full");
        dao.insert(next);
        // 41 follows the explicit id 40, so the id sequence moves past ids given by the caller.
        assertEquals(41, next.getId());

        long modified = dao.getById(1).getLastModifiedTimeInMs();
        fresh.setCurrentState(AlertState.TRIGGERED);
        dao.upsert(fresh, false);
        assertEquals(AlertState.TRIGGERED, dao.getById(1).getCurrentState());
        assertEquals(modified, dao.getById(1).getLastModifiedTimeInMs());
        // Three rows, ids 1, 40 and 41: upserting fresh again added none.
        assertEquals(3, dao.getJson().size());
    }
}
