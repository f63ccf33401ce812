/*
 * Value object taken by AlertCacheManager.setMaintenanceConfig. The tests pass null to end
 * maintenance. While a set window covers the current time, notification messages get a maintenance
 * prefix and their email is held.
 */
package com.pelvemex.platform.config;

import java.util.Date;

/**
 * The appliance's maintenance window: while it is enabled, times between start and end are in
 * maintenance.
 */
public class ApplianceMaintenanceConfig {
    private boolean enabled;
    private Date startTime;
    private Date endTime;

    public ApplianceMaintenanceConfig(boolean enabled, Date startTime, Date endTime) {
        this.enabled = enabled;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }
}
