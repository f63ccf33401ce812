/*
 * Exercises the notification policy store: policies parsed from JSON are inserted, found by alert
 * severity, alert policy id or id, listed, updated, upserted and deleted. A second test checks
 * that insert and update throw IllegalArgumentException for a policy with no name, with neither
 * severity nor alert ids, with a black-listed alert id, or claiming a severity or alert id another
 * policy already holds.
 */
package com.pelvemex.alertmgmt.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.pelvemex.alertmgmt.ApplicationConfig;
import com.pelvemex.alertmgmt.TestSettings;
import com.pelvemex.alertmgmt.dao.impl.NotificationPoliciesDAOImpl;
import com.pelvemex.alertmgmt.notification.NotificationPolicy;
import com.pelvemex.util.Utils;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;

/**
 * Notification policies in the notification_policies table.
 */
public class NotificationPoliciesDAOTest {
    private NotificationPoliciesDAO dao;

    @Before
    public void setUp() {
        TestSettings.clearTables();
        dao = NotificationPoliciesDAOImpl.getInstance(ApplicationConfig.class);
    }

    public static NotificationPolicy policy(String json) {
        // Single quotes become double quotes so the JSON can be written in Java strings without
        // escapes; an apostrophe inside a value would be turned into a quote as well.
        return Utils.getGson().fromJson(json.replace('\'', '"'), NotificationPolicy.class);
    }

    @Test
    public void storesFindsUpdatesAndDeletesPolicies() {
        long start = System.currentTimeMillis();
        NotificationPolicy bySeverity = policy("{'name': 'critical', 'alertSeverity': 'CRITICAL', 'snmpTrapEnabled': true}");
        dao.insert(bySeverity);
        // ALERT-FS-0001 appears twice, yet the stored policy has two ids, so repeats are dropped.
        NotificationPolicy byIds = policy("{'name': 'disks', 'alertIds': ['ALERT-FS-0001', 'ALERT-FS-0002', 'ALERT-FS-0001']}");
        dao.insert(byIds);

        assertEquals(bySeverity.getId(), dao.getByAlertSeverity("CRITICAL").getId());
        assertNull(dao.getByAlertSeverity("ERROR"));
        assertEquals(byIds.getId(), dao.getByAlertPolicyId("ALERT-FS-0002").getId());
        assertNull(dao.getByAlertPolicyId("ALERT-FS-0003"));
        NotificationPolicy stored = dao.getById(byIds.getId());
        assertEquals("disks", stored.getName());
        assertEquals(2, stored.getAlertIds().size());
        assertEquals(2, dao.get().size());
        assertEquals(2, dao.getJson().size());
        assertEquals(2, dao.getFromLastModifiedTime(start).size());
        // A time a second in the future is after every stored change, so nothing is returned.
        assertEquals(0, dao.getFromLastModifiedTime(System.currentTimeMillis() + 1000).size());

        byIds.setAlertIds(Arrays.asList("ALERT-NET-0001"));
        // update returns the rows changed and replaces the alert id list, so the old id
        // ALERT-FS-0002 no longer finds the policy.
        assertEquals(1, dao.update(byIds));
        assertNull(dao.getByAlertPolicyId("ALERT-FS-0002"));
        assertEquals(byIds.getId(), dao.getByAlertPolicyId("ALERT-NET-0001").getId());

        // upsert keeps a given id for a new policy and updates an existing one
        NotificationPolicy withId = policy("{'id': '" + UUID.randomUUID() + "', 'name': 'errors', 'alertSeverity': 'ERROR'}");
        // An id no row has yet is inserted under that id.
        dao.upsert(withId);
        assertEquals(withId.getId(), dao.getByAlertSeverity("ERROR").getId());
        dao.upsert(policy("{'id': '" + withId.getId() + "', 'name': 'renamed', 'alertSeverity': 'ERROR'}"));
        assertEquals("renamed", dao.getById(withId.getId()).getName());
        // Without an id, upsert inserts and the store assigns one.
        dao.upsert(policy("{'name': 'warnings', 'alertSeverity': 'WARNING'}"));
        assertNotNull(dao.getByAlertSeverity("WARNING"));

        // delete with an id returns the rows removed; delete with no argument empties the table.
        assertEquals(1, dao.delete(byIds.getId()));
        assertNull(dao.getById(byIds.getId()));
        dao.delete();
        assertEquals(0, dao.get().size());
    }

    @Test
    public void refusesPoliciesThatBreakTheRules() {
        assertRefused(policy("{'alertSeverity': 'CRITICAL'}"));
        assertRefused(policy("{'name': 'neither severity nor ids'}"));
        // One listed id is enough to refuse the whole policy, even next to an allowed one.
        assertRefused(policy("{'name': 'black listed', 'alertIds': ['ALERT-FS-0001', 'ALERT-BLACK-0001']}"));

        NotificationPolicy existing = policy("{'name': 'a', 'alertSeverity': 'CRITICAL', 'alertIds': ['ALERT-HW-0001']}");
        dao.insert(existing);
        // CRITICAL and ALERT-HW-0001 are both held by existing, so each new policy is refused.
        assertRefused(policy("{'name': 'same severity', 'alertSeverity': 'CRITICAL'}"));
        assertRefused(policy("{'name': 'same alert', 'alertIds': ['ALERT-HW-0001']}"));

        // an update may keep its own severity and ids, but not take another policy's
        assertEquals(1, dao.update(existing));
        NotificationPolicy other = policy("{'name': 'b', 'alertSeverity': 'ERROR'}");
        dao.insert(other);
        try {
            dao.update(policy("{'id': '" + other.getId() + "', 'name': 'b', 'alertIds': ['ALERT-HW-0001']}"));
            fail("a second policy for one alert id was stored");
        } catch (IllegalArgumentException expected) {
        }
        // Two rows: none of the refused policies was stored.
        assertEquals(2, dao.get().size());
    }

    private void assertRefused(NotificationPolicy policy) {
        // fail throws AssertionError, which this catch does not take, so a stored policy fails the
        // test.
        try {
            dao.insert(policy);
            fail("policy was stored: " + Utils.getGson().toJson(policy));
        } catch (IllegalArgumentException expected) {
        }
    }
}
