/*
 * Checks the global-variable and system-config stores after emptying the tables. upsert replaces
 * an existing value, and getEmailConfig assembles the mail settings from system_config rows. The
 * SMTP password is written encrypted only while the passwords_encrypted global variable lists
 * sysconfig. stored() reads the raw column so the test can compare what was written with what the
 * DAO returns.
 */
package com.pelvemex.alertmgmt.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvemex.alertmgmt.ApplicationConfig;
import com.pelvemex.alertmgmt.TestSettings;
import com.pelvemex.alertmgmt.dao.impl.GlobalVarsDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.SystemConfigDAOImpl;
import com.pelvemex.alertmgmt.mail.DefaultEmailConfig;

import org.junit.Before;
import org.junit.Test;

/**
 * The global_vars and system_config stores, with encrypted passwords.
 */
public class SettingsStoresTest {
    private static final String PASSWORD_KEY = "alerts.email.smtp.password";
    private GlobalVarsDAO globalVarsDAO;
    private SystemConfigDAO systemConfigDAO;

    @Before
    public void setUp() {
        TestSettings.clearTables();
        globalVarsDAO = GlobalVarsDAOImpl.getInstance(ApplicationConfig.class);
        systemConfigDAO = SystemConfigDAOImpl.getInstance(ApplicationConfig.class);
    }

    /**
     * Reads the value column with plain JDBC and bypasses the DAO, so the value is seen without
     * decryption.
     */
    private String stored(String name) {
        return TestSettings.jdbc().queryForObject("select value from system_config where name = ?", String.class, name);
    }

    @Test
    public void globalVarsAndSystemConfigAreUpsertedAndRead() {
        // An unset global variable reads as null, while an unset system_config key reads as an
        // empty string.
        assertNull(globalVarsDAO.getValue("user_msgs_last_read_ts"));
        globalVarsDAO.upsert("user_msgs_last_read_ts", "a");
        // The second upsert on the same name replaces the value rather than adding a row.
        globalVarsDAO.upsert("user_msgs_last_read_ts", "b");
        assertEquals("b", globalVarsDAO.getValue("user_msgs_last_read_ts"));

        assertEquals("", systemConfigDAO.getValue("alerts.email.to"));
        systemConfigDAO.upsert("alerts.email.to", "ops@example.com");
        systemConfigDAO.upsert("alerts.email.to", "ops@example.com, it@example.com");
        systemConfigDAO.upsert("alerts.email.from", "vmstore@example.com");
        systemConfigDAO.upsert("alerts.email.smtp.host", "localhost");
        systemConfigDAO.upsert("alerts.email.smtp.port", "2525");
        systemConfigDAO.upsert("alerts.email.smtp.tls", "true");
        systemConfigDAO.upsert("alerts.email.smtp.emailNoticeLevel", "1");
        // Keys that were never set take defaults: the SSL port reads as -1 and SSL as false.
        DefaultEmailConfig config = systemConfigDAO.getEmailConfig();
        assertEquals("ops@example.com, it@example.com", config.getToAddresses());
        assertEquals("vmstore@example.com", config.getFromAddress());
        assertEquals(2525, config.getSmtpPort());
        assertEquals(-1, config.getSmtpSslPort());
        assertTrue(config.isTls());
        assertFalse(config.isSsl());
        assertEquals(1, config.getEmailNoticeLevel());
    }

    @Test
    public void passwordsAreEncryptedOnlyWhenPasswordsEncryptedListsSysconfig() {
        // The value is a comma-separated list; having sysconfig among its entries turns on
        // encryption for the system_config password.
        globalVarsDAO.upsert("passwords_encrypted", "hypervisorManagerConfig, sysconfig");
        systemConfigDAO.upsert(PASSWORD_KEY, "s3cret");
        systemConfigDAO.upsert("alerts.email.smtp.username", "mailer");
        // The raw column no longer holds the plaintext, while the username is stored as written,
        // so only the password key is encrypted.
        assertFalse(stored(PASSWORD_KEY).contains("s3cret"));
        assertEquals("mailer", stored("alerts.email.smtp.username"));
        // getValue and getEmailConfig both return the decrypted password.
        assertEquals("s3cret", systemConfigDAO.getValue(PASSWORD_KEY));
        assertEquals("s3cret", systemConfigDAO.getEmailConfig().getPassword());

        // With sysconfig dropped from the list, the next upsert stores plaintext and getValue
        // returns it unchanged.
        globalVarsDAO.upsert("passwords_encrypted", "hypervisorManagerConfig");
        systemConfigDAO.upsert(PASSWORD_KEY, "plain");
        assertEquals("plain", stored(PASSWORD_KEY));
        assertEquals("plain", systemConfigDAO.getValue(PASSWORD_KEY));
    }
}
