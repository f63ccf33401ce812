/*
 * Checks that loading one policy file through the initializer puts every format key into
 * AlertCacheManager's policy cache with the expected Java types, and that keys left out keep their
 * defaults. It clears the tables first, so the alerts table holds only what this load creates. It
 * relies on TestSettings for the database and the settings.
 */
package com.pelvemex.alertmgmt.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvemex.alertmgmt.ApplicationConfig;
import com.pelvemex.alertmgmt.TestSettings;
import com.pelvemex.alertmgmt.alert.policy.AlertPolicy;
import com.pelvemex.alertmgmt.alert.policy.EventCondition;
import com.pelvemex.alertmgmt.alert.policy.EventExpression;
import com.pelvemex.alertmgmt.alert.policy.NotificationParameters;
import com.pelvemex.alertmgmt.alert.policy.Severity;
import com.pelvemex.alertmgmt.alert.policy.StateExpression;
import com.pelvemex.alertmgmt.alert.policy.ThresholdPropertyValue;

import java.io.File;

import org.junit.Test;

/**
 * The alert policy file format, read as the service reads it.
 */
public class AlertPolicyFileTest {

    @Test
    public void everyKeyOfAPolicyFileLandsInTheCache() throws Exception {
        // This first use of TestSettings also runs its static block, so the settings are in place
        // before the initializer is built.
        TestSettings.clearTables();
        // The single file defines both FORMAT-0001 and FORMAT-0002, which the lookups below find.
        AlertServiceInitializer.getInstance(ApplicationConfig.class).loadPolicyFile(new File("src/test/resources/policy-format.json"));

        AlertPolicy policy = AlertCacheManager.getAlertPolicyForPolicyId("FORMAT-0001");
        assertEquals("Every key", policy.getName());
        assertEquals(Severity.CRITICAL, policy.getSeverity());
        assertTrue(policy.getGroupBySourceObject());
        // Policies are also indexed by event id, so LOG-F-0004 must lead back to this same policy.
        assertTrue(AlertCacheManager.getAlertPoliciesForEventId("LOG-F-0004").contains(policy));

        StateExpression triggered = policy.getTriggeredStateExpression();
        assertEquals("Triggered text", triggered.getMessage());
        assertEquals("Triggered action", triggered.getAction());
        assertEquals(EventExpression.LogicalOperator.AND, triggered.getEventExpression().getLogicalOperator());
        EventCondition first = triggered.getEventExpression().getEventConditions().get(0);
        assertEquals("LOG-F-0001", first.getEventId());
        assertEquals("state", first.getThresholdValue().getEventProperty());
        assertEquals(ThresholdPropertyValue.ComparisonOperator.NOT_EQUALS, first.getThresholdValue().getComparisonOperator());
        // A JSON string arrives as a String, so the comparison value "ok" matches as a String.
        assertEquals("ok", first.getThresholdValue().getValue());
        EventCondition second = triggered.getEventExpression().getEventConditions().get(1);
        assertEquals(ThresholdPropertyValue.ComparisonOperator.GREATER_THAN_EQUALS, second.getThresholdValue().getComparisonOperator());
        // A JSON number in the untyped value arrives as a Double, so the expected value is 5.0; an
        // Integer 5 would not be equal to it.
        assertEquals(5.0, second.getThresholdValue().getValue());
        // The second condition's frequency carries its minimum count 2, maximum count 4 and
        // interval of 10 minutes as ints.
        assertEquals(2, second.getFrequency().getMinOccurrences());
        assertEquals(4, second.getFrequency().getMaxOccurrences());
        assertEquals(10, second.getFrequency().getIntervalInMinutes());
        NotificationParameters parameters = triggered.getNotificationParameters();
        // The triggered state's three notification timing values, 5, 30 and 3, also come through
        // as ints.
        assertEquals(5, parameters.getInitialNotificationDelayInMin());
        assertEquals(30, parameters.getRepeatNotificationDelayInMin());
        assertEquals(3, parameters.getRepeatNotificationMaxCount());

        StateExpression cleared = policy.getClearedStateExpression();
        assertEquals(EventExpression.LogicalOperator.OR, cleared.getEventExpression().getLogicalOperator());
        assertEquals(2, cleared.getEventExpression().getEventConditions().size());
        // The cleared state has a notification frequency of a count of 2 per 15 minutes.
        assertEquals(2, cleared.getNotificationParameters().getNotificationFrequency().getCount());
        assertEquals(15, cleared.getNotificationParameters().getNotificationFrequency().getTimeInMinutes());

        // keys left out read as false or null; a policy that does not group gets its alert
        AlertPolicy few = AlertCacheManager.getAlertPolicyForPolicyId("FORMAT-0002");
        assertNull(few.getSeverity());
        assertNull(few.getTriggeredStateExpression());
        assertFalse(few.getGroupBySourceObject());
        assertEquals("Few keys", AlertCacheManager.getAlertForPolicyId("FORMAT-0002").getPolicyName());
        // The grouping policy has no alert under its policy id alone, because its alerts are kept
        // per source object.
        assertNull(AlertCacheManager.getAlertForPolicyId("FORMAT-0001"));
    }
}
