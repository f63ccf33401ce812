/*
 * Maps each system setting to its dotted configuration key text, grouped by area: network and
 * time, phone-home contact and proxy, out-of-box and datastore network, alert email, database, and
 * replication ports. toString returns that key text rather than the constant name. isPasswordKey
 * reports which three keys hold passwords, taking either a constant or raw key text.
 */
package com.pelvemex.util;

public enum SystemConfigKey
{
    UNIT_TEST("test.used_for_unit_tests"),
    
    PRIMARY_DNS("platform.net.dns.primary"),
    SECONDARY_DNS("platform.net.dns.secondary"),
    TIME_TIMEZONE("platform.time.timezone"),
    TIME_USE_NTP("platform.time.useNtp"),
    /**
     * The bracketed index is part of the key text itself, so the two NTP servers are separate
     * keys, "platform.time.ntpServer[1]" and "platform.time.ntpServer[2]".
     */
    TIME_NTP_SERVER_1("platform.time.ntpServer[1]"),
    TIME_NTP_SERVER_2("platform.time.ntpServer[2]"),
    
    PHONE_HOME_OPT_IN("support.phoneHome.optIn"),
    PHONE_HOME_CONTACT_NAME("support.phoneHome.contact.name"),
    PHONE_HOME_CONTACT_EMAIL("support.phoneHome.contact.email"),
    PHONE_HOME_CONTACT_PHONE("support.phoneHome.contact.phone"),
    PHONE_HOME_CONTACT_LOCATION("support.phoneHome.contact.location"),
    PHONE_HOME_PROXY_HOST("support.phoneHome.proxy.host"),
    PHONE_HOME_PROXY_PORT("support.phoneHome.proxy.port"),
    PHONE_HOME_PROXY_USERNAME("support.phoneHome.proxy.username"),
    /**
     * One of the three keys isPasswordKey reports as a password, along with
     * DATASTORE_IPMI_PASSWORD and ALERTS_EMAIL_SMTP_PASSWORD.
     */
    PHONE_HOME_PROXY_PASSWORD("support.phoneHome.proxy.password"),
    
    OOB_COMPLETED("oob.completed"),
    DATASTORE_USE_JUMBO_FRAME("platform.net.useJumboFrame"),
    DATASTORE_ADMIN_HOSTNAME("platform.net.admin.hostname"),
    DATASTORE_ADMIN_IP("platform.net.admin.ip"),
    DATASTORE_ADMIN_NETMASK("platform.net.admin.netmask"),
    DATASTORE_ADMIN_GATEWAY("platform.net.admin.gateway"),
    DATASTORE_ADMIN_VLANID("platform.net.admin.vlanId"),
    DATASTORE_CONSOLE_EULA_ACCEPTED("platform.console.eula.accepted"),
    /**
     * Its key text differs from that of OOB_COMPLETED ("oob.completed"), so the two flags are
     * stored and read separately.
     */
    DATASTORE_CONSOLE_OOB_COMPLETED("platform.console.oob.completed"),
    DATASTORE_LACP_ENABLED_ADMIN("platform.net.lacpEnabled.admin"),
    DATASTORE_LACP_ENABLED_DATA("platform.net.lacpEnabled.data"),
    DATASTORE_LACP_ENABLED_REPL("platform.net.lacpEnabled.repl"),
    DATASTORE_IPMI_ENABLED("platform.net.ipmi.enabled"),
    DATASTORE_IPMI_USERNAME("platform.net.ipmi.username"),
    DATASTORE_IPMI_PASSWORD("platform.net.ipmi.password"),
    DATASTORE_IPMI_IPA("platform.net.ipmi.ipA"),
    DATASTORE_IPMI_IPB("platform.net.ipmi.ipB"),
    DATASTORE_IPMI_NETMASK("platform.net.ipmi.netmask"),
    DATASTORE_IPMI_GATEWAY("platform.net.ipmi.gateway"),
    DATASTORE_IPMI_VLANID("platform.net.ipmi.vlanId"),
    
    ALERTS_EMAIL_TO("alerts.email.to"),
    ALERTS_EMAIL_FROM("alerts.email.from"),
    ALERTS_EMAIL_SMTP_HOST("alerts.email.smtp.host"),
    ALERTS_EMAIL_SMTP_SSL("alerts.email.smtp.ssl"),
    ALERTS_EMAIL_SMTP_TLS("alerts.email.smtp.tls"),
    ALERTS_EMAIL_SMTP_PORT("alerts.email.smtp.port"),
    ALERTS_EMAIL_SMTP_SSL_PORT("alerts.email.smtp.ssl.port"),
    ALERTS_EMAIL_SMTP_USE_AUTH("alerts.email.smtp.useAuthentication"),
    ALERTS_EMAIL_SMTP_USERNAME("alerts.email.smtp.username"),
    ALERTS_EMAIL_SMTP_PASSWORD("alerts.email.smtp.password"),
    ALERTS_EMAIL_NOTICE_LEVEL("alerts.email.smtp.emailNoticeLevel"),
    
    DATABASE_TABLE_VM_DELTED_MIGRATED("database.table.vmDeleted.migrated"),
    
    REPLICATION_LOCAL_SERVER_PORT("replication.local.server.port"),
    SYNC_REPL_LOCAL_SERVER_PORT("syncrepl.local.server.port");
    
    
    /**
     * Set by the constructor; it is the text that toString returns.
     */
    String key;
    
    SystemConfigKey(String value) {
        this.key = value;
    }
    
    @Override
    public String toString() {
        // Code that needs the constant name must call name(), since, for example, TIME_USE_NTP
        // prints as "platform.time.useNtp".
        return key;
    }
    
    public static boolean isPasswordKey(SystemConfigKey key) {
        // Compares by key text, so a null constant throws NullPointerException here.
        return isPasswordKey(key.toString());
    }
    
    public static boolean isPasswordKey(String key) {
        // Exact, case-sensitive match on key text: "alerts.email.smtp.password" gives true, but
        // "Alerts.Email.Smtp.Password" and "alerts.email.smtp.username" give false. A null key
        // throws NullPointerException.
        return (key.equals(ALERTS_EMAIL_SMTP_PASSWORD.toString()) ||
                key.equals(PHONE_HOME_PROXY_PASSWORD.toString()) ||
                key.equals(DATASTORE_IPMI_PASSWORD.toString()));
    }
}
