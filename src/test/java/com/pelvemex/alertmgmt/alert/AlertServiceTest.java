/*
 * End-to-end tests of the running service. startService clears the tables, writes default email
 * settings into system_config, starts a GreenMail SMTP server and starts the service once for the
 * whole class. Tests insert events through the message DAOs, or rows straight into tables, then
 * poll the database, the alert cache and the received emails until the asynchronous readers have
 * acted. Every test shares one service and one database, so each uses its own message and policy
 * ids and asserts only on matching rows.
 */
package com.pelvemex.alertmgmt.alert;

import static com.pelvemex.alertmgmt.TestSettings.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.pelvemex.alertmgmt.ApplicationConfig;
import com.pelvemex.alertmgmt.TestSettings;
import com.pelvemex.alertmgmt.alert.policy.AlertState;
import com.pelvemex.alertmgmt.dao.NotificationPoliciesDAOTest;
import com.pelvemex.alertmgmt.dao.impl.NotificationPoliciesDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.SupportMessagesDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.SystemConfigDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.UserMessagesDAOImpl;
import com.pelvemex.alertmgmt.event.Event;
import com.pelvemex.alertmgmt.event.EventType;
import com.pelvemex.alertmgmt.notification.Notification;
import com.pelvemex.platform.Platform;
import com.pelvemex.platform.config.ApplianceMaintenanceConfig;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcOperations;

/**
 * The service as AlertServiceMain starts it, with the readers polling every second,
 * the test policies of src/test/resources/policies and GreenMail as the SMTP server.
 */
public class AlertServiceTest {
    /**
     * Receives every email the service sends. Messages pile up across tests, so lookups filter on
     * body text.
     */
    private static GreenMail greenMail;
    /**
     * The class's one initializer; restartRestoresStoredAlertsAndRunningTimers reloads the policy
     * files through it.
     */
    private static AlertServiceInitializer initializer;
    private static JdbcOperations jdbc;

    @BeforeClass
    public static void startService() {
        // Clearing before the service starts leaves only the alerts that the service creates from
        // its policies at start.
        TestSettings.clearTables();
        jdbc = TestSettings.jdbc();
        greenMail = new GreenMail(ServerSetupTest.SMTP);
        greenMail.start();
        SystemConfigDAOImpl systemConfig = SystemConfigDAOImpl.getInstance(ApplicationConfig.class);
        // Two comma-separated recipients; the tests treat the second one as the support address.
        systemConfig.upsert("alerts.email.to", "ops@example.com, support@example.com");
        systemConfig.upsert("alerts.email.from", "vmstore@example.com");
        systemConfig.upsert("alerts.email.smtp.host", "localhost");
        // The port of ServerSetupTest.SMTP, so the service mails to the GreenMail server started
        // above.
        systemConfig.upsert("alerts.email.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
        // At level 1, only notices on the email white list are mailed;
        // customerEmailsLeaveOutSupportAndUnlistedNotices checks this with LOG-UI-0139 and
        // LOG-U-0102.
        systemConfig.upsert("alerts.email.smtp.emailNoticeLevel", "1");
        initializer = AlertServiceInitializer.getInstance(ApplicationConfig.class);
        // Starts the readers once; every test shares this running instance and its caches.
        initializer.onServerStart();
    }

    @AfterClass
    public static void stopService() {
        initializer.onServerStop();
        greenMail.stop();
    }

    private static Event event(String messageId, EventType type, String state, String objId) throws InterruptedException {
        // The 5 ms pause gives consecutive events distinct, ordered timestamps.
        Thread.sleep(5);
        // Every description is "Text of " plus the message id, which later assertions search for
        // in notifications and emails. Controller A and subsystem storage show up in notification
        // text as "#A storage".
        return new Event(0, messageId, type, new Timestamp(System.currentTimeMillis()), state, objId,
                "Text of " + messageId, null, null, "storage", "A");
    }

    private static void insertEvent(String messageId, EventType type, String state) throws InterruptedException {
        // Always stored as a user message with source object obj1.
        UserMessagesDAOImpl.getInstance(ApplicationConfig.class).insert(event(messageId, type, state, "obj1"));
    }

    /**
     * Assumes exactly one alert row for the policy; queryForObject throws if there is none or more
     * than one. The wait ends when triggeredStateEventInfoCache is the empty JSON array.
     */
    private static void waitForNotificationUpdate(String policyId) throws InterruptedException {
        // the notification's alert update must be in before the next event
        assertTrue(waitFor(5, () -> jdbc.queryForObject("select data->>'triggeredStateEventInfoCache' from alerts"
                + " where data->>'policyId' = ?", String.class, policyId).equals("[]")));
    }

    private static int count(String sql, Object... args) {
        return jdbc.queryForObject(sql, Integer.class, args);
    }

    /**
     * Gives null when the policy has no alert row, and otherwise the first row's state, which
     * matters for grouping policies that have several rows.
     */
    private static String alertState(String policyId) {
        List<String> states = jdbc.queryForList("select data->>'currentState' from alerts where data->>'policyId' = ?",
                String.class, policyId);
        return states.isEmpty() ? null : states.get(0);
    }

    /**
     * Alert notification messages start with "<policyId>:", so for example "TEST-PLAIN:%" counts
     * only that policy's rows in the given alert state.
     */
    private static int notifications(String policyId, String alertState) {
        return count("select count(*) from notifications where message like ? and alert_state = ?", policyId + ":%",
                alertState);
    }

    /**
     * GreenMail keeps one copy per recipient, so a single send to To and Cc counts twice here.
     */
    private static List<MimeMessage> emailsWith(String text) {
        List<MimeMessage> emails = new ArrayList<>();
        for (MimeMessage email : greenMail.getReceivedMessages()) {
            if (GreenMailUtil.getBody(email).contains(text)) {
                emails.add(email);
            }
        }
        return emails;
    }

    private static String recipients(MimeMessage email) {
        try {
            // Only the To recipients, in square brackets as Arrays.toString prints them. The
            // checked exception is rethrown unchecked so the helper can be used inside loops and
            // lambdas.
            return Arrays.toString(email.getRecipients(Message.RecipientType.TO));
        } catch (MessagingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void startLoadsEnabledPoliciesAndSkipsBrokenFiles() {
        // Loaded at start: enabled policies are cached, while the disabled policy, the broken file
        // and TEST-SUB are absent.
        assertNotNull(AlertCacheManager.getAlertPolicyForPolicyId("TEST-PLAIN"));
        assertNotNull(AlertCacheManager.getAlertPolicyForPolicyId("TEST-REPEAT"));
        assertNull(AlertCacheManager.getAlertPolicyForPolicyId("TEST-DISABLED"));
        assertNull(AlertCacheManager.getAlertPolicyForPolicyId("TEST-BROKEN"));
        assertNull(AlertCacheManager.getAlertPolicyForPolicyId("TEST-SUB"));
        // Start created exactly one alert row for the non-grouping TEST-PLAIN, in the CLEARED
        // state.
        assertEquals(AlertState.CLEARED.name(), alertState("TEST-PLAIN"));
        assertEquals(1, count("select count(*) from alerts where data->>'policyId' = 'TEST-PLAIN'"));
        assertEquals("TEST-PLAIN", AlertCacheManager.getAlertForPolicyId("TEST-PLAIN").getPolicyId());
    }

    @Test
    public void userEventsWithoutAlertPolicyBecomeNotifications() throws Exception {
        NotificationPoliciesDAOImpl policies = NotificationPoliciesDAOImpl.getInstance(ApplicationConfig.class);
        // A severity-wide policy that notifies AUDIT events in the UI only.
        policies.insert(NotificationPoliciesDAOTest.policy("{'name': 'audits', 'alertSeverity': 'AUDIT',"
                + " 'notificationEnabled': true, 'uiNotificationOnly': true}"));
        // A policy for one alert id that sends SNMP traps and has email turned off.
        policies.insert(NotificationPoliciesDAOTest.policy("{'name': 'traps only', 'alertIds': ['LOG-U-0005'],"
                + " 'notificationEnabled': true, 'snmpTrapEnabled': true, 'emailNotificationConfig': {'enabled': false}}"));
        // Five user events with no alert policy: an alert, the notice on
        // notice.mitigation.white.list, an unlisted notice, an audit, and a notice covered by the
        // traps policy.
        insertEvent("LOG-U-0001", EventType.USER_ALERT, null);
        insertEvent("LOG-UI-0200", EventType.USER_NOTICE, null);
        insertEvent("LOG-U-0003", EventType.USER_NOTICE, null);
        insertEvent("LOG-U-0004", EventType.USER_AUDIT, null);
        insertEvent("LOG-U-0005", EventType.USER_NOTICE, null);

        // LOG-U-0005 is the last event inserted, so waiting for its row is the signal that the
        // events are in.
        assertTrue(waitFor(20, () -> count("select count(*) from notifications where message like 'LOG-U-0005%'") == 1));
        // A user alert with no alert policy still gets the "Alert was TRIGGERED." message and
        // severity code 'a', while a notice gets 'n'.
        assertEquals(1, count("select count(*) from notifications where message like 'LOG-U-0001: Alert was TRIGGERED.%'"
                + " and severity = 'a'"));
        // The listed notice keeps the plain "id: description" message.
        assertEquals(1, count("select count(*) from notifications where message = 'LOG-UI-0200: Text of LOG-UI-0200'"));
        assertEquals(1, count("select count(*) from notifications where message like 'LOG-U-0003%' and severity = 'n'"));
        // The audit's row is tied to the AUDIT severity policy through notification_policy_id.
        assertEquals(1, count("select count(*) from notifications where message like 'LOG-U-0004%'"
                + " and notification_policy_id is not null"));
        // With email off in its policy, LOG-U-0005's row is marked processed without any email.
        assertEquals(1, count("select count(*) from notifications where message like 'LOG-U-0005%' and processed"));
        // SNMP rows exist for the alert and for the traps-policy notice, and none exist for the
        // other notices.
        assertEquals(2, count("select count(*) from snmp_notifications where messageid in ('LOG-U-0001', 'LOG-U-0005')"));
        assertEquals(0, count("select count(*) from snmp_notifications where messageid in ('LOG-UI-0200', 'LOG-U-0003')"));
        // Support rows are written for the alert and the listed notice, and not for the unlisted
        // notice or the audit.
        assertEquals(2, count("select count(*) from support_notifications"
                + " where message like 'LOG-U-0001%' or message like 'LOG-UI-0200%'"));
        assertEquals(0, count("select count(*) from support_notifications"
                + " where message like 'LOG-U-0003%' or message like 'LOG-U-0004%'"));
    }

    @Test
    public void eventsTriggerAndClearAnAlertWithOneNotificationEach() throws Exception {
        // The state value failed is what makes TEST-PLAIN trigger.
        insertEvent("LOG-T-0001", EventType.USER_ALERT, "failed");
        // the support notification is written last
        assertTrue(waitFor(20, () -> count("select count(*) from support_notifications where message like 'TEST-PLAIN:%'") == 1));
        assertEquals(1, notifications("TEST-PLAIN", "TRIGGERED"));
        assertEquals(AlertState.TRIGGERED.name(), alertState("TEST-PLAIN"));
        assertEquals(1, count("select count(*) from snmp_notifications where messageid = 'TEST-PLAIN'"));
        // The message embeds "] host#controller subsystem id: description" taken from the
        // triggering event.
        assertTrue(jdbc.queryForObject("select message from notifications where message like 'TEST-PLAIN:%'", String.class)
                .contains("] " + Platform.get().getHostname() + "#A storage LOG-T-0001: Text of LOG-T-0001"));
        // The source is hostname#controllerId followed by " alert-service".
        assertEquals(Platform.get().getHostname() + "#" + Platform.get().getControllerId() + " alert-service",
                jdbc.queryForObject("select source from notifications where message like 'TEST-PLAIN:%'", String.class));

        waitForNotificationUpdate("TEST-PLAIN");
        // The state value ok meets TEST-PLAIN's cleared condition.
        insertEvent("LOG-T-0002", EventType.USER_NOTICE, "ok");
        assertTrue(waitFor(20, () -> notifications("TEST-PLAIN", "CLEARED") == 1));
        assertEquals(AlertState.CLEARED.name(), alertState("TEST-PLAIN"));
        // Three seconds is three read intervals, long enough for a duplicate notification to
        // appear if one were sent.
        Thread.sleep(3000);
        assertEquals(1, notifications("TEST-PLAIN", "TRIGGERED"));
        assertEquals(1, notifications("TEST-PLAIN", "CLEARED"));
    }

    @Test
    public void thresholdValueAndBothConditionsOfAnAndWithASupportEvent() throws Exception {
        SupportMessagesDAOImpl supportMessagesDAO = SupportMessagesDAOImpl.getInstance(ApplicationConfig.class);
        // First round: LOG-T-0011 with state ok together with the support events leaves TEST-AND's
        // AND unmet.
        insertEvent("LOG-T-0011", EventType.USER_ALERT, "ok");
        supportMessagesDAO.insert(event("LOG-T-0012", EventType.SUPPORT_ALERT, null, "obj1"));
        supportMessagesDAO.insert(event("LOG-S-0001", EventType.SUPPORT_ALERT, null, "obj1"));
        // Four one-second read intervals pass before the state is checked.
        Thread.sleep(4000);
        assertEquals(AlertState.CLEARED.name(), alertState("TEST-AND"));
        // The same event with state FAILED now meets its threshold, and together with the earlier
        // support events the AND triggers.
        insertEvent("LOG-T-0011", EventType.USER_ALERT, "FAILED");
        assertTrue(waitFor(20, () -> AlertState.TRIGGERED.name().equals(alertState("TEST-AND"))));
        // support events without an alert policy make no notification
        assertEquals(0, count("select count(*) from notifications where message like '%LOG-S-0001%'")
                + count("select count(*) from support_notifications where message like '%LOG-S-0001%'"));
    }

    @Test
    public void thresholdFrequencyCountsEventsOfEachSourceObject() throws Exception {
        // pool1 gets LOG-T-0051, 0052 and 0053, while pool2 gets only 0051; TEST-GROUP keeps one
        // alert per object.
        UserMessagesDAOImpl userMessagesDAO = UserMessagesDAOImpl.getInstance(ApplicationConfig.class);
        userMessagesDAO.insert(event("LOG-T-0051", EventType.USER_ALERT, null, "pool1"));
        userMessagesDAO.insert(event("LOG-T-0051", EventType.USER_ALERT, null, "pool2"));
        userMessagesDAO.insert(event("LOG-T-0052", EventType.USER_ALERT, null, "pool1"));
        userMessagesDAO.insert(event("LOG-T-0053", EventType.USER_ALERT, null, "pool1"));
        // One "sourceObject state" string per TEST-GROUP alert, sorted so the lists compare in a
        // fixed order.
        String states = "select data->>'sourceObject' || ' ' || (data->>'currentState') from alerts"
                + " where data->>'policyId' = 'TEST-GROUP' order by 1";
        // Two rows appear once both objects have an alert.
        assertTrue(waitFor(20, () -> jdbc.queryForList(states, String.class).size() == 2));
        Thread.sleep(2000);
        // Neither object triggers in this first round.
        assertEquals(Arrays.asList("pool1 CLEARED", "pool2 CLEARED"), jdbc.queryForList(states, String.class));
        // with no interval, all the events of the policy count
        assertEquals(AlertState.CLEARED.name(), alertState("TEST-COUNT"));
        // a condition that allows no event waits for its interval on the shared pool, not on a new thread
        assertTrue(waitFor(20, () -> count("select count(*) from alerts where data->>'policyId' = 'TEST-SILENCE'"
                + " and jsonb_array_length(data->'triggeredStateEventInfoCache') = 1") == 1));
        // java.util.Timer names its threads Timer-N by default, so finding none shows that no
        // Timer was created.
        assertFalse(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().startsWith("Timer-")));
        // Second round for pool1 only: pool1 triggers, pool2 stays cleared, and TEST-COUNT
        // triggers as well.
        userMessagesDAO.insert(event("LOG-T-0051", EventType.USER_ALERT, null, "pool1"));
        userMessagesDAO.insert(event("LOG-T-0052", EventType.USER_ALERT, null, "pool1"));
        assertTrue(waitFor(20, () -> jdbc.queryForList(states, String.class).equals(
                Arrays.asList("pool1 TRIGGERED", "pool2 CLEARED"))
                && AlertState.TRIGGERED.name().equals(alertState("TEST-COUNT"))));
    }

    @Test
    public void notificationFrequencyLimitsNotificationsOfAState() throws Exception {
        // The first event triggers TEST-FREQUENCY and sends one notification.
        insertEvent("LOG-T-0061", EventType.USER_ALERT, null);
        assertTrue(waitFor(20, () -> notifications("TEST-FREQUENCY", "TRIGGERED") == 1));
        waitForNotificationUpdate("TEST-FREQUENCY");
        // The time the triggered condition was last met; it shows when the second event has been
        // evaluated.
        long condMet = jdbc.queryForObject("select (data->>'lastStateCondMetTimeInMs')::bigint from alerts"
                + " where data->>'policyId' = 'TEST-FREQUENCY'", Long.class);
        insertEvent("LOG-T-0061", EventType.USER_ALERT, null);
        // A later lastStateCondMetTimeInMs proves the repeat event met the condition again.
        assertTrue(waitFor(20, () -> count("select count(*) from alerts where data->>'policyId' = 'TEST-FREQUENCY'"
                + " and (data->>'lastStateCondMetTimeInMs')::bigint > ?", condMet) == 1));
        // After three more reads there is still only one notification, because the notification
        // frequency held back the second.
        Thread.sleep(3000);
        assertEquals(1, notifications("TEST-FREQUENCY", "TRIGGERED"));
    }

    @Test
    public void initialDelayHoldsTheNotification() throws Exception {
        insertEvent("LOG-T-0021", EventType.USER_ALERT, null);
        // The alert has triggered and its initial delay timer is running, yet no notification
        // exists yet.
        assertTrue(waitFor(20, () -> "true".equals(jdbc.queryForObject(
                "select data->>'initialDelayTimerStarted' from alerts where data->>'policyId' = 'TEST-DELAY'", String.class))));
        assertEquals(AlertState.TRIGGERED.name(), alertState("TEST-DELAY"));
        assertEquals(0, notifications("TEST-DELAY", "TRIGGERED"));
        // 80 seconds leaves room for the policy's initial delay to pass and a reader to act.
        assertTrue(waitFor(80, () -> notifications("TEST-DELAY", "TRIGGERED") > 0));
    }

    @Test
    public void customerEmailsLeaveOutSupportAndUnlistedNotices() throws Exception {
        // A policy whose own email config gives LOG-U-0103 a custom subject, To list and Cc list.
        NotificationPoliciesDAOImpl.getInstance(ApplicationConfig.class).insert(NotificationPoliciesDAOTest.policy(
                "{'name': 'custom mail', 'alertIds': ['LOG-U-0103'], 'notificationEnabled': true, 'emailNotificationConfig':"
                + " {'enabled': true, 'subject': 'Custom subject', 'toAddresses': ['custom@example.com'], 'ccAddresses': ['cc@example.com']}}"));
        // one statement, so that the notification reader sends them in one email
        long now = System.currentTimeMillis();
        // A long, so 10 * day and 2 * day are computed in long arithmetic.
        long day = 24 * 3600 * 1000L;
        // Four alert-severity notifications aged ten days, two days, one hour and zero, all with
        // email_state 0, for the reader to pick up together.
        jdbc.update("insert into notifications (message, source, severity, state, email_state, notifiedtimestamp,"
                + " updatetimestamp) values ('LOG-U-0110 ten days', 'h', 'a', 'n', 0, ?, ?), ('LOG-U-0111 two days',"
                + " 'h', 'a', 'n', 0, ?, ?), ('LOG-U-0112 an hour', 'h', 'a', 'n', 0, ?, ?), ('LOG-U-0113 now', 'h',"
                + " 'a', 'n', 0, ?, ?)", new Timestamp(now - 10 * day), new Timestamp(now - 10 * day),
                new Timestamp(now - 2 * day), new Timestamp(now - 2 * day), new Timestamp(now - 3600000),
                new Timestamp(now - 3600000), new Timestamp(now), new Timestamp(now));
        // An alert, a listed notice, an unlisted notice, and the alert covered by the custom
        // policy.
        insertEvent("LOG-U-0101", EventType.USER_ALERT, null);
        insertEvent("LOG-UI-0139", EventType.USER_NOTICE, null);
        insertEvent("LOG-U-0102", EventType.USER_NOTICE, null);
        insertEvent("LOG-U-0103", EventType.USER_ALERT, null);

        // Done when every LOG-U-01 row is processed and LOG-U-0103's text is in three emails: the
        // custom email's To and Cc copies plus the support email.
        assertTrue(waitFor(20, () -> count("select count(*) from notifications where message like 'LOG-U-01%'"
                + " and not processed") == 0 && emailsWith("Text of LOG-U-0103").size() == 2 + 1));
        String body = GreenMailUtil.getBody(emailsWith("LOG-U-0111").get(0));
        // The ten-day-old row is left out of the email.
        assertFalse(body.contains("LOG-U-0110"));
        // The section order is previously unsent, then earlier today, then latest, with each row
        // under its own section.
        assertTrue(body, body.indexOf("Previously unsent alerts:") < body.indexOf("LOG-U-0111")
                && body.indexOf("LOG-U-0111") < body.indexOf("Alerts from earlier today:")
                && body.indexOf("Alerts from earlier today:") < body.indexOf("LOG-U-0112")
                && body.indexOf("LOG-U-0112") < body.indexOf("Latest alerts:")
                && body.indexOf("Latest alerts:") < body.indexOf("LOG-U-0113"));
        // The body also carries the hostname, the software version and a contact line.
        assertTrue(body.contains("Hostname: " + Platform.get().getHostname()) && body.contains("Software version: "));
        assertTrue(body.contains("Contact person:"));

        // the customer's email leaves out the support address; support gets its own email
        assertTrue(waitFor(10, () -> emailsWith("Text of LOG-U-0101").size() == 2));
        for (MimeMessage email : emailsWith("Text of LOG-U-0101")) {
            // Each copy has exactly one To recipient, so only the two single-address forms are
            // accepted.
            assertTrue(recipients(email), recipients(email).equals("[ops@example.com]")
                    || recipients(email).equals("[support@example.com]"));
        }
        // After both sends, the row's email_state is SENT_TO_CUST.
        assertEquals(Notification.EmailState.SENT_TO_CUST.getValue(), jdbc.queryForObject(
                "select email_state from notifications where message like 'LOG-U-0101%'", Integer.class));
        // a listed notice is sent at notice level 1, another is only marked processed
        assertFalse(emailsWith("LOG-UI-0139: Text of LOG-UI-0139").isEmpty());
        assertEquals(0, emailsWith("LOG-U-0102").size());
        assertEquals(Notification.EmailState.NOT_SENT.getValue(), jdbc.queryForObject(
                "select email_state from notifications where message like 'LOG-U-0102%'", Integer.class));

        // the policy's own email: its subject, To and Cc (GreenMail keeps a copy per recipient)
        for (MimeMessage custom : emailsWith("Text of LOG-U-0103")) {
            // Emails without the custom subject are the standard support copies.
            if (!"Custom subject".equals(custom.getSubject())) {
                assertTrue(GreenMailUtil.getBody(custom).contains("LOG-U-0103: Alert was TRIGGERED."));
                assertEquals("[support@example.com]", recipients(custom));
            } else {
                assertEquals("[custom@example.com]", recipients(custom));
                // getHeader joins Cc values with the given "," separator; there is only one here.
                assertEquals("cc@example.com", custom.getHeader("Cc", ","));
            }
        }
    }

    @Test
    public void supportEmailsGoToSupportAddressesOnly() throws Exception {
        insertEvent("LOG-U-0201", EventType.USER_ALERT, null);
        // The support row is marked processed with email_state 1.
        assertTrue(waitFor(20, () -> count("select count(*) from support_notifications where message like 'LOG-U-0201%'"
                + " and processed and email_state = 1") == 1));
        List<String> to = new ArrayList<>();
        for (MimeMessage email : emailsWith("Text of LOG-U-0201")) {
            to.add(recipients(email));
        }
        assertTrue(to.toString(), to.contains("[support@example.com]"));
    }

    @Test
    public void restartRestoresStoredAlertsAndRunningTimers() throws Exception {
        // LOG-T-0031 starts TEST-RESTART's initial delay, and LOG-T-0032 triggers TEST-REPEAT,
        // whose notification leads to a repeat timer.
        insertEvent("LOG-T-0031", EventType.USER_ALERT, null);
        insertEvent("LOG-T-0032", EventType.USER_ALERT, null);
        assertTrue(waitFor(20, () -> notifications("TEST-REPEAT", "TRIGGERED") == 1 && "true".equals(jdbc.queryForObject(
                "select data->>'initialDelayTimerStarted' from alerts where data->>'policyId' = 'TEST-RESTART'", String.class))));

        // Reloading the policy files rebuilds the cache from the stored alert rows, as a restart
        // does.
        initializer.loadPolicyFiles();

        Alert delayed = AlertCacheManager.getAlertForPolicyId("TEST-RESTART");
        assertEquals(AlertState.TRIGGERED, delayed.getCurrentState());
        // The reloaded alert keeps its triggering event from the stored cache.
        assertEquals("LOG-T-0031", delayed.getTriggeredStateEventCache().get(0).getMessageId());
        Alert repeated = AlertCacheManager.getAlertForPolicyId("TEST-REPEAT");
        // Both timers come back: TEST-RESTART's initial delay timer and TEST-REPEAT's repeat
        // timer.
        assertTrue(waitFor(5, () -> AlertCacheManager.getTimerForState(delayed, AlertState.TRIGGERED) != null
                && AlertCacheManager.getRepeatTimerForCurrentState(repeated) != null));
    }

    @Test
    public void maintenanceModeTagsNotificationsAndHoldsEmail() throws Exception {
        Timestamp start = new Timestamp(System.currentTimeMillis());
        // A window from one second ago to one hour ahead covers the whole test.
        AlertCacheManager.setMaintenanceConfig(new ApplianceMaintenanceConfig(true,
                new Date(start.getTime() - 1000), new Date(start.getTime() + 3600 * 1000L)));
        try {
            insertEvent("LOG-U-0301", EventType.USER_ALERT, null);
            // A notice sent during maintenance is still written, with a notified time at or after
            // start.
            insertEvent("LOG-UI-0139", EventType.USER_NOTICE, "maintenance starts");
            assertTrue(waitFor(20, () -> count("select count(*) from notifications"
                    + " where message like '[In Maintenance Mode] LOG-U-0301: Alert was TRIGGERED.%'") == 1));
            assertTrue(waitFor(20, () -> count("select count(*) from notifications where message like 'LOG-UI-0139%'"
                    + " and notifiedtimestamp >= ?", start) == 1));
            // Three reads later the alert's row is still unprocessed, which shows its email is
            // held.
            Thread.sleep(3000);
            assertEquals(0, count("select count(*) from notifications where message like '%LOG-U-0301%' and processed"));
        } finally {
            // Reset in finally, so no other test ever runs in maintenance.
            AlertCacheManager.setMaintenanceConfig(null);
        }
        // Once the window is removed, the held notification is processed.
        assertTrue(waitFor(20, () -> count("select count(*) from notifications where message like '%LOG-U-0301%'"
                + " and processed") == 1));
    }
}
