/*
 * Shared test setup. Its static block sets the test-only settings as system properties before it
 * reads the service's settings file, so every test class that touches TestSettings runs with these
 * values. jdbc lazily builds one Spring context for direct SQL, clearTables resets the schema, and
 * waitFor polls until the asynchronous service has acted.
 */
package com.pelvemex.alertmgmt;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Loads the service settings for the tests, with the test values first since they win, and gives
 * the tests direct access to the database that scripts/start-db.sh runs.
 */
public class TestSettings {
    private static JdbcOperations jdbc;

    static {
        System.setProperty("alert.policy.files.dir", "src/test/resources/policies");
        // One-second read intervals keep the service's asynchronous steps well within the tests'
        // waits.
        System.setProperty("events.db.read.interval", "1");
        System.setProperty("alerts.state.db.read.interval", "1");
        System.setProperty("notifications.db.read.interval", "1");
        System.setProperty("events.max.records", "5");
        System.setProperty("notification.policy.black.list", "ALERT-BLACK-0001");
        System.setProperty("notice.mitigation.white.list", "LOG-UI-0200");
        System.setProperty("password.encryption.key", "a test secret");
        try {
            AlertServiceMain.loadSettings("conf/alert-service.properties");
        } catch (IOException e) {
            // A missing settings file makes class initialization fail, and with it every test that
            // uses this class.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Synchronized, so concurrent first callers build only one context. That context is never
     * closed.
     */
    public static synchronized JdbcOperations jdbc() {
        if (jdbc == null) {
            jdbc = new AnnotationConfigApplicationContext(ApplicationConfig.class)
                    .getBean(NamedParameterJdbcTemplate.class).getJdbcOperations();
        }
        return jdbc;
    }

    /**
     * Empties every table of the schema.
     */
    public static void clearTables() {
        // restart identity also resets the tables' sequences, so generated ids start over after
        // each clear.
        jdbc().execute("truncate alerts, notification_policies, global_vars, system_config, user_messages,"
                + " support_messages, notifications, support_notifications, snmp_notifications restart identity");
    }

    /**
     * Waits up to the given seconds for the condition, and says whether it came true.
     */
    public static boolean waitFor(int seconds, BooleanSupplier condition) throws InterruptedException {
        // The condition is always tried once before any timeout check, so a zero-second wait still
        // returns true when the condition already holds. After that it is rechecked after each 200
        // ms sleep.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(200);
        }
        return true;
    }
}
