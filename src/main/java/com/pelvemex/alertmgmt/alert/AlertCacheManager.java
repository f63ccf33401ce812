/*
 * Keeps static, process-wide caches for alert processing. These hold the alert for each policy,
 * per-policy maps of alerts by source object, and policies by event id and by policy id. They also
 * hold each alert's scheduled timers and repeat-notification tasks, split by TRIGGERED and CLEARED
 * state and keyed by alert id. Every map is a ConcurrentHashMap, and the setters check for blank
 * keys and null values before touching one, since ConcurrentHashMap does not accept nulls. Most
 * timer methods choose the map from the alert's current state, so the new state must be set before
 * a timer is stored, and clearTimersForOtherState cancels what the opposite state left scheduled.
 * isInMaintenanceMode tests timestamps against a maintenance window that is set separately.
 */
package com.pelvemex.alertmgmt.alert;

import com.pelvemex.alertmgmt.alert.policy.AlertPolicy;
import com.pelvemex.alertmgmt.alert.policy.AlertState;
import com.pelvemex.alertmgmt.notification.NotificationParamProcessor;
import com.pelvemex.platform.config.ApplianceMaintenanceConfig;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * All state is static, so every instance, including any the container creates, shares the same
 * maps; the private constructor keeps other code from creating instances.
 */
@Component
public class AlertCacheManager {
    private static final Logger logger =
            Logger.getLogger("monitor");
    
    /**
     * One alert per policy id, as the accessor comments require; a second set for the same id
     * replaces the first.
     */
    private static Map<String, Alert> policyIdToAlertMap =
            new ConcurrentHashMap<String, Alert>();

    /**
     * The outer key is the policy id and the inner key the source object. The inner map is stored
     * as passed, so later changes the caller makes to it show through here.
     */
    private static Map<String, Map<String, Alert>> policyIdToSrcObjAlertsMap =
            new ConcurrentHashMap<String, Map<String, Alert>>();

    /**
     * Maps each event id to the set of policies listening for it; the set is stored by reference.
     */
    private static Map<String, Set<AlertPolicy>> eventIdToAlertPolicyMap =
            new ConcurrentHashMap<String, Set<AlertPolicy>>();

    private static Map<String, AlertPolicy> policyIdToAlertPolicyMap =
            new ConcurrentHashMap<String, AlertPolicy>();

    // Timers of alerts in TRIGGERED state, by alert ID.
    private static Map<Integer, Future<?>> triggeredStateAlertIdToTimerMap =
            new ConcurrentHashMap<Integer, Future<?>>();

    // Timers of alerts in CLEARED state, by alert ID.
    private static Map<Integer, Future<?>> clearedStateAlertIdToTimerMap =
            new ConcurrentHashMap<Integer, Future<?>>();

    // Repeat notification timers, by alert ID.
    private static Map<Integer, NotificationParamProcessor.RepeatNotificationTaskInfo> triggeredStateRepeatTimerMap =
            new ConcurrentHashMap<Integer, NotificationParamProcessor.RepeatNotificationTaskInfo>();

    /**
     * Repeat-notification tasks of alerts in CLEARED state, by alert ID.
     */
    private static Map<Integer, NotificationParamProcessor.RepeatNotificationTaskInfo> clearedStateRepeatTimerMap =
            new ConcurrentHashMap<Integer, NotificationParamProcessor.RepeatNotificationTaskInfo>();

    /**
     * Static and set through setMaintenanceConfig; until then it is null, and isInMaintenanceMode
     * reports false.
     */
    private static ApplianceMaintenanceConfig applianceMaintenanceConfig;

    private AlertCacheManager() {
    }
    
    /**
     * A blank or null id returns null without a lookup, which also keeps ConcurrentHashMap.get
     * from throwing on a null key; an id that isn't cached also returns null.
     */
    public static Alert getAlertForPolicyId(String alertPolicyId) {
        /*
         * There should only be one alert for any Alert policy.
         */
        if (StringUtils.isNotBlank(alertPolicyId)) {
            return policyIdToAlertMap.get(alertPolicyId);
        }
        return null;
    }
    
    /**
     * A blank id or a null alert is ignored without any error, and nothing is stored.
     */
    public static void setAlertForPolicyId(String alertPolicyId, Alert alert) {
        /*
         * There should only be one alert for any Alert policy.
         */
        if (StringUtils.isNotBlank(alertPolicyId)
                && (alert != null)) {
            policyIdToAlertMap.put(alertPolicyId, alert);
        }
    }

    public static AlertPolicy getAlertPolicyForPolicyId(String alertPolicyId) {
        if (StringUtils.isNotBlank(alertPolicyId)) {
            return policyIdToAlertPolicyMap.get(alertPolicyId);
        }
        return null;
    }

    public static void setAlertPolicyForPolicyId(String alertPolicyId, AlertPolicy alertPolicy) {
        if (StringUtils.isNotBlank(alertPolicyId)
                && (alertPolicy != null)) {
            policyIdToAlertPolicyMap.put(alertPolicyId, alertPolicy);
        }
    }

    public static Set<AlertPolicy> getAlertPoliciesForEventId(String eventId) {
        /*
         * Get all the Alert policies for the specified event ID.
         */
        if (StringUtils.isNotBlank(eventId)) {
            return eventIdToAlertPolicyMap.get(eventId);
        }
        return null;
    }
    
    public static void setAlertPoliciesForEventId(String eventId, Set<AlertPolicy> alertPolicies) {
        /*
         * Set all the Alert policies for the specified event ID.
         */
        if (StringUtils.isNotBlank(eventId)
                && (alertPolicies != null)) {
            eventIdToAlertPolicyMap.put(eventId, alertPolicies);
        }
    }

    /**
     * Returns the live inner map, not a copy, so changes made through it alter the cache.
     */
    public static Map<String, Alert> getSrcObjAlertsMapForPolicyId(String alertPolicyId) {
        /*
         * Map of source object to alert for the specified policy ID.
         */
        if (StringUtils.isNotBlank(alertPolicyId)) {
            return policyIdToSrcObjAlertsMap.get(alertPolicyId);
        }
        return null;
    }
    
    public static void setSrcObjAlertsMapForPolicyId(String alertPolicyId, Map<String, Alert> srcObjAlertMap) {
        /*
         * Map of source object to alert for the specified policy ID. There can be
         * one and only one alert per source object per policy.
         */
        if (StringUtils.isNotBlank(alertPolicyId)
                && (srcObjAlertMap != null)) {
            policyIdToSrcObjAlertsMap.put(alertPolicyId, srcObjAlertMap);
        }
    }

    /**
     * Unlike the other timer methods, this one lets the caller pick the state. Any state other
     * than TRIGGERED or CLEARED, or a missing timer, gives null.
     */
    public static Future<?> getTimerForState(Alert alert, AlertState state) {
        if ((alert != null) && (state != null)) {
            if (state == AlertState.TRIGGERED) {
                return triggeredStateAlertIdToTimerMap.get(alert.getId());
            } else if (state == AlertState.CLEARED) {
                return clearedStateAlertIdToTimerMap.get(alert.getId());
            }
        }
        return null;
    }

	/**
	 * Stores the future in the map for the alert's state at call time, replacing any earlier
	 * future for that id without cancelling it. In any other state the future is not stored.
	 */
	public static void setTimerForCurrentState(Alert alert, Future<?> future) {
        /*
         * There should only be a timer for the current state.
         */
        if ((alert != null) && (future != null)) {
            if (alert.getCurrentState() == AlertState.TRIGGERED) {
                triggeredStateAlertIdToTimerMap.put(alert.getId(), future);
            } else if (alert.getCurrentState() == AlertState.CLEARED) {
                clearedStateAlertIdToTimerMap.put(alert.getId(), future);
            }
        }
    }

    /**
     * Cancels and removes the current state's timer. The TRIGGERED timer is cancelled with
     * cancel(false), which lets a run in progress finish, while the CLEARED timer uses
     * cancel(true), which interrupts a running task.
     */
    public static void clearTimerForCurrentState(Alert alert) {
        /*
         * There should only be a timer for the current state.
         */
        if (alert != null) {
            int alertId = alert.getId();
            if (alert.getCurrentState() == AlertState.TRIGGERED) {
                Future<?> triggeredStateTimer =
                        triggeredStateAlertIdToTimerMap.get(alertId);
                if (triggeredStateTimer != null) {
                    triggeredStateTimer.cancel(false);
                    triggeredStateAlertIdToTimerMap.remove(alertId);
                }
            } else if (alert.getCurrentState() == AlertState.CLEARED) {
                Future<?> clearedStateTimer =
                        clearedStateAlertIdToTimerMap.get(alertId);
                if (clearedStateTimer != null) {
                    clearedStateTimer.cancel(true);
                    clearedStateAlertIdToTimerMap.remove(alertId);
                }
            }
        }
    }

    /**
     * Cancels and removes what the opposite state left scheduled. For a TRIGGERED alert that is
     * the CLEARED delay timer and repeat task, and for a CLEARED alert the TRIGGERED ones, each
     * cancelled with cancel(false). Because the choice comes from getCurrentState, calling this
     * before the state is updated would cancel the timers of the state being entered instead.
     */
    public static void clearTimersForOtherState(Alert alert) {
        if (alert != null) {
            int alertId = alert.getId();
            if (alert.getCurrentState() == AlertState.TRIGGERED) {
                // Cancel the timer for CLEARED state.
                Future<?> clearedStateTimer =
                        clearedStateAlertIdToTimerMap.get(alertId);
                if (clearedStateTimer != null) {
                    clearedStateTimer.cancel(false);
                    clearedStateAlertIdToTimerMap.remove(alertId);
                }

                // Also cancel the repeat timer for CLEARED state.
                NotificationParamProcessor.RepeatNotificationTaskInfo clearedStateRepeatTimer =
                        clearedStateRepeatTimerMap.get(alertId);
                if (clearedStateRepeatTimer != null) {
                    clearedStateRepeatTimer.getTask().cancel(false);
                    clearedStateRepeatTimerMap.remove(alertId);
                }
            } else if (alert.getCurrentState() == AlertState.CLEARED) {
                // Cancel the timer for TRIGGERED state.
                Future<?> triggeredStateTimer =
                        triggeredStateAlertIdToTimerMap.get(alertId);
                if (triggeredStateTimer != null) {
                    triggeredStateTimer.cancel(false);
                    triggeredStateAlertIdToTimerMap.remove(alertId);
                }

                // Also cancel the repeat timer for TRIGGERED state.
                NotificationParamProcessor.RepeatNotificationTaskInfo triggeredStateRepeatTimer =
                        triggeredStateRepeatTimerMap.get(alertId);
                if (triggeredStateRepeatTimer != null) {
                    triggeredStateRepeatTimer.getTask().cancel(false);
                    triggeredStateRepeatTimerMap.remove(alertId);
                }
            }
        }
    }

    /**
     * Looks the task up by current state, so after a state change it finds only the new state's
     * task, not the old one.
     */
    public static NotificationParamProcessor.RepeatNotificationTaskInfo getRepeatTimerForCurrentState(Alert alert) {
        /*
         * There should only be a timer for the current state.
         */
        if (alert != null) {
        	int alertId = alert.getId();
            if (alert.getCurrentState() == AlertState.TRIGGERED) {
                return triggeredStateRepeatTimerMap.get(alertId);
            } else if (alert.getCurrentState() == AlertState.CLEARED) {
                return clearedStateRepeatTimerMap.get(alertId);
            }
        }
        return null;
    }

    public static void setRepeatTimerForCurrentState(
            Alert alert, NotificationParamProcessor.RepeatNotificationTaskInfo timerInfo) {
        /*
         * There should only be a timer for the current state.
         */
        if ((alert != null) && (timerInfo != null)) {
        	int alertId = alert.getId();
            if (alert.getCurrentState() == AlertState.TRIGGERED) {
                triggeredStateRepeatTimerMap.put(alertId, timerInfo);
            } else if (alert.getCurrentState() == AlertState.CLEARED) {
                clearedStateRepeatTimerMap.put(alertId, timerInfo);
            }
        }
    }

    /**
     * Cancels the current state's repeat task with cancel(false) and removes it. Nothing happens
     * for a null alert, any other state, or when no task is stored.
     */
    public static void clearRepeatTimerForCurrentState(Alert alert) {
        /*
         * There should only be a timer for the current state.
         */
        if (alert != null) {
            int alertId = alert.getId();
            if (alert.getCurrentState() == AlertState.TRIGGERED) {
                NotificationParamProcessor.RepeatNotificationTaskInfo triggeredStateRepeatTask =
                        triggeredStateRepeatTimerMap.get(alertId);
                if (triggeredStateRepeatTask != null) {
                    triggeredStateRepeatTask.getTask().cancel(false);
                    triggeredStateRepeatTimerMap.remove(alertId);
                }
            } else if (alert.getCurrentState() == AlertState.CLEARED) {
                NotificationParamProcessor.RepeatNotificationTaskInfo clearedStateRepeatTask =
                        clearedStateRepeatTimerMap.get(alertId);
                if (clearedStateRepeatTask != null) {
                    clearedStateRepeatTask.getTask().cancel(false);
                    clearedStateRepeatTimerMap.remove(alertId);
                }
            }
        }
    }

    public static void setMaintenanceConfig(ApplianceMaintenanceConfig maintenanceConfig) {
        applianceMaintenanceConfig = maintenanceConfig;
    }

    /**
     * Returns true only while a configuration is set and enabled and the timestamp lies strictly
     * between start and end. For example, with a window from 10:00 to 12:00, 11:00 is in
     * maintenance but exactly 10:00 or 12:00 is not. A null timestamp throws
     * IllegalArgumentException.
     */
    public static boolean isInMaintenanceMode(Date timestamp) {
        if (timestamp == null) {
            throw new IllegalArgumentException("Invalid timestamp");
        }

        if (applianceMaintenanceConfig != null
                && applianceMaintenanceConfig.isEnabled()
                && timestamp.after(applianceMaintenanceConfig.getStartTime())
                && timestamp.before(applianceMaintenanceConfig.getEndTime())) {
            return true;
        }
        return false;
    }

    /**
     * Empties all eight maps but leaves the maintenance configuration set; the stored futures are
     * dropped from the maps without cancel being called on them.
     */
    public static void clearAllCachedData() {
        policyIdToAlertMap.clear();
        policyIdToSrcObjAlertsMap.clear();
        eventIdToAlertPolicyMap.clear();
        policyIdToAlertPolicyMap.clear();
        triggeredStateAlertIdToTimerMap.clear();
        triggeredStateRepeatTimerMap.clear();
        clearedStateAlertIdToTimerMap.clear();
        clearedStateRepeatTimerMap.clear();
    }
}
