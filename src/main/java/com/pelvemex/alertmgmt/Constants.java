/*
 * Holds shared constants for the alert service: time spans in milliseconds, the event cache size,
 * message prefixes, notification channel names and configuration property keys. It also has static
 * helpers that read JVM system properties. The required-value accessors go through get, which
 * throws IllegalStateException when the property is absent, and the typed variants then parse that
 * string, so a missing key and a malformed number fail differently. The two-argument get and
 * getAsInt return a caller-supplied default instead of throwing when the key is absent.
 */
package com.pelvemex.alertmgmt;

public class Constants {
	/**
	 * The product is computed in int and widened to long, and each later constant builds on the
	 * one before: ONE_HOUR is 60 × 60,000 = 3,600,000 and ONE_DAY is 24 × 3,600,000 = 86,400,000.
	 */
	public static final long ONE_MIN_IN_MS = 60 * 1000;
	public static final long ONE_HOUR_IN_MS = 60 * ONE_MIN_IN_MS;
	public static final long ONE_DAY_IN_MS = 24 * ONE_HOUR_IN_MS;
	//TODO: Set this externally??
	public static final int ALERT_EVENT_CACHE_SIZE = 50;

	public static final String ALERT_SERVICE_NAME = "alert-service";

	/**
	 * Prefixes to be followed by the description or action text; each already ends in a space.
	 */
	public static final String ALERT_DESC = "Alert description: ";
	public static final String ALERT_ACTION = "Alert action: ";

	public static final String USER_MESSAGES_LAST_READ_TS = "user_msgs_last_read_ts";
	public static final String SUPPORT_MESSAGES_LAST_READ_TS = "support_msgs_last_read_ts";
	public static final String ALERTS_READ_LAST_TIMESTAMP = "alerts_last_read_timestamp";
	public static final String PASSWORDS_ENCRYPTED = "passwords_encrypted";

	public static String SYS_CONFIG_ENCRYPTED_KEY = "sysconfig";
	public static String HYPERVISOR_MANAGER_CONFIG_ENCRYPTED_PASSWORDS = "hypervisorManagerConfig";

	public static final String NOTIFICATION_USER_EMAIL = "email";
	public static final String NOTIFICATION_SNMP = "snmp";
	public static final String NOTIFICATION_SUPPORT_EMAIL = "support_email";
	public static final String NOTIFICATION_UI = "ui";

	public static final String IN_MAINENANCE_MODE_TAG = "[In Maintenance Mode]";
	public static final String MAINTENANCE_MODE_MSG_ID = "LOG-UI-0139";

	public static final int EMAIL_NOTICE_LEVEL_NONE = 0; // none
	public static final int EMAIL_NOTICE_LEVEL_SOME = 1; // important
	public static final int EMAIL_NOTICE_LEVEL_ALL = 2; // all

	/**
	 * Dotted configuration keys, in the form that the System-property accessors at the end of this
	 * class take.
	 */
	public static final String PHONE_HOME_CONTACT_NAME = "support.phoneHome.contact.name";
    public static final String PHONE_HOME_CONTACT_EMAIL = "support.phoneHome.contact.email";
    public static final String PHONE_HOME_CONTACT_PHONE = "support.phoneHome.contact.phone";
    public static final String PHONE_HOME_CONTACT_LOCATION = "support.phoneHome.contact.location";

    public static final String ALERT_POLICY_FILES_DIR = "alert.policy.files.dir";
    public static final String ALERT_LOAD_TEST_POLICIES = "alert.load.test.policies";
	public static final String DAYS_TO_KEEP_STR = "events.days.to.keep";
	public static final String MAX_RECORDS_TO_KEEP_STR = "events.max.records";
	public static final String EVENTS_DB_READ_INTERVAL = "events.db.read.interval";
	public static final String ALERTS_DB_READ_INTERVAL = "alerts.state.db.read.interval";
	public static final String NOTIFICATIONS_DB_READ_INTERVAL = "notifications.db.read.interval";
	public static final String NOTICE_EMAIL_WHITE_LIST = "notice.email.white.list";
	public static final String NOTICE_MITIGATION_WHITE_LIST = "notice.mitigation.white.list";
	public static final String NOTIFICATION_POLICY_BLACK_LIST = "notification.policy.black.list";
	public static final String USER_MESSAGES_READ_BATCH_SIZE = "user.messages.read.batch.size";
	public static final String SUPPORT_MESSAGES_READ_BATCH_SIZE = "support.messages.read.batch.size";
	public static final String LIMIT_EMAILS_DAYS_OLD = "limit.emails.days.old";
	
	public static final String SUPPORT_EMAIL_ADDRESSES = "support.email.addresses";

	/**
	 * One trigger key and one clear key for each of five severity levels, ten keys in all.
	 */
	public static final String CRITICAL_ALERT_TRIGGER_NOTIFICATIONS = "alert.critical.trigger.notifications";
	public static final String CRITICAL_ALERT_CLEAR_NOTIFICATIONS = "alert.critical.clear.notifications"; 
	public static final String ERROR_ALERT_TRIGGER_NOTIFICATIONS = "alert.error.trigger.notifications";
	public static final String ERROR_ALERT_CLEAR_NOTIFICATIONS = "alert.error.clear.notifications";
	public static final String WARN_ALERT_TRIGGER_NOTIFICATIONS = "alert.warning.trigger.notifications";
	public static final String WARN_ALERT_CLEAR_NOTIFICATIONS = "alert.warning.clear.notifications";
	public static final String INFO_ALERT_TRIGGER_NOTIFICATIONS = "alert.informational.trigger.notifications";
	public static final String INFO_ALERT_CLEAR_NOTIFICATIONS = "alert.informational.clear.notifications";
	public static final String SUPPORT_ONLY_ALERT_TRIGGER_NOTIFICATIONS = "alert.support_only.trigger.notifications";
	public static final String SUPPORT_ONLY_ALERT_CLEAR_NOTIFICATIONS = "alert.support_only.clear.notifications";
	
	public static final String PRODUCT_ID = "com.pelvemex.platform.productid";
	
    /**
     * Returns the property's raw string, and an absent key throws IllegalStateException instead of
     * returning null; getAsLong, getAsInt, getAsBoolean and getAsDouble all rely on this.
     */
    public static String get(String key) {
    	String value = System.getProperty(key);
    	if (value == null) {
    		throw new IllegalStateException("Unable to find system property with key " + key);
    	}
    	return value;
    }
    
    /**
     * Only an absent property takes the default; a property set to any value, even a blank one, is
     * returned as it is.
     */
    public static String get(String key, String defaultValue) {
    	String value = System.getProperty(key);
    	if (value == null) {
    		value = defaultValue;
    	}
    	return value;
    }
    
    /**
     * Splits on commas without trimming, so "a, b" yields "a" and " b". String.split drops
     * trailing empty pieces, and an absent key throws IllegalStateException just as get does.
     */
    public static String[] getAsArray(String key){
    	String value = System.getProperty(key);
    	if(value != null){
    		return value.split(",");
    	} else {
    		throw new IllegalStateException("Unable to find system property with key " + key);
    	}
    }

    /**
     * A value that is present but not numeric fails with NumberFormatException from the parse, not
     * with the IllegalStateException used for a missing key.
     */
    public static long getAsLong(String key) {
    	String valueAsString = get(key);
    	return Long.parseLong(valueAsString);
    }
    
    public static int getAsInt(String key) {
    	 String valueAsString = get(key);
    	 return Integer.parseInt(valueAsString);
    }
    
    /**
     * Boolean.valueOf never throws on a present value: only "true", in any letter case, gives
     * true, and anything else, such as "yes" or "1", gives false.
     */
    public static boolean getAsBoolean(String key) {
    	 String valueAsString = get(key);
    	return Boolean.valueOf(valueAsString);
    }
    
    public static double getAsDouble(String key){
    	String valueAsString = get(key);
    	return Double.parseDouble(valueAsString);
    }
    /**
     * Unlike getAsInt(key), a missing key returns defaultValue, but a present value that can't be
     * parsed still throws NumberFormatException instead of falling back; for example, an unset key
     * returns the default while "abc" throws.
     */
    public static int getAsInt(String key, int defaultValue) {
        String value = System.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        return Integer.parseInt(value);
    }
}
