/*
 * Gson-mapped notification policy row. It targets either listed alert ids or one alert severity.
 * It says whether notifications are on, shown in the UI only, sent as SNMP traps or emailed
 * through its own email config. Only the id, the alert ids and the two timestamps can be set after
 * reading; the rest comes from the JSON.
 */
package com.pelvemex.alertmgmt.notification;

import java.util.List;
import java.util.UUID;

/**
 * Says which notifications an alert policy, or every alert or event of one severity, gets. It is
 * stored as JSON in the notification_policies table, so its field names are the JSON keys.
 */
public class NotificationPolicy {
    private UUID id;
    private String name;
    /**
     * Kept as a plain string rather than the Severity enum; the tests store the value AUDIT.
     */
    private String alertSeverity;
    private List<String> alertIds;
    private boolean notificationEnabled;
    private boolean uiNotificationOnly;
    private boolean snmpTrapEnabled;
    private NotificationEmailConfig emailNotificationConfig;
    /**
     * Epoch milliseconds. The two timestamps have setters but no getters, so they reach the stored
     * JSON only through field serialization.
     */
    private long creationTimeInMs;
    private long lastModifiedTimeInMs;

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getAlertSeverity() {
        return alertSeverity;
    }

    public List<String> getAlertIds() {
        return alertIds;
    }

    public void setAlertIds(List<String> alertIds) {
        this.alertIds = alertIds;
    }

    public boolean getNotificationEnabled() {
        return notificationEnabled;
    }

    public boolean getUiNotificationOnly() {
        return uiNotificationOnly;
    }

    public boolean getSnmpTrapEnabled() {
        return snmpTrapEnabled;
    }

    public NotificationEmailConfig getEmailNotificationConfig() {
        return emailNotificationConfig;
    }

    public void setCreationTimeInMs(long creationTimeInMs) {
        this.creationTimeInMs = creationTimeInMs;
    }

    public void setLastModifiedTimeInMs(long lastModifiedTimeInMs) {
        this.lastModifiedTimeInMs = lastModifiedTimeInMs;
    }
}
