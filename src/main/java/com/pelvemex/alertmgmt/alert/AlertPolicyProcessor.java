package com.pelvemex.alertmgmt.alert;

import com.google.common.collect.Lists;
import com.pelvemex.alertmgmt.Constants;
import com.pelvemex.alertmgmt.alert.policy.AlertPolicy;
import com.pelvemex.alertmgmt.alert.policy.AlertState;
import com.pelvemex.alertmgmt.alert.policy.EventCondition;
import com.pelvemex.alertmgmt.alert.policy.EventExpression;
import com.pelvemex.alertmgmt.alert.policy.StateExpression;
import com.pelvemex.alertmgmt.alert.policy.ThresholdFrequency;
import com.pelvemex.alertmgmt.alert.policy.ThresholdPropertyValue;
import com.pelvemex.alertmgmt.event.Event;
import com.pelvemex.alertmgmt.notification.Notification;
import com.pelvemex.util.SingletonHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.reflect.FieldUtils;
import org.apache.log4j.Logger;

/**
 * Class that processes the alert policy.
 */
public class AlertPolicyProcessor implements Callable<Alert> {

    private static Logger logger = Logger.getLogger("monitor");

    private Event event;
    private AlertPolicy alertPolicy;

    public AlertPolicyProcessor(AlertPolicy alertPolicy, Event event) {
        this.alertPolicy = alertPolicy;
        this.event = event;
    }

    @Override
    public Alert call() {
        // Without both a policy and an event nothing is evaluated or cached.
        if (this.alertPolicy == null || this.event == null) {
            return null;
        }
        String alertPolicyId = this.alertPolicy.getId();
        Alert alert;
        boolean groupBySourceObject = alertPolicy.getGroupBySourceObject();
        if (!groupBySourceObject) {
            // For a policy that does not group by source object, the single alert must already be
            // in the cache. Its absence is treated as an error and no alert is created here.
            alert = AlertCacheManager.getAlertForPolicyId(alertPolicyId);
            if (alert == null) {
                // We are not supposed to create an Alert instance in here.
                // This situation should never happen.
                throw new IllegalStateException("No alert instance found for alert policy id = " + alertPolicyId);
            }
        } else {
            String eventSrcObjId = this.event.getObjId();
            // With a blank source object id there is no key for an alert, so the event is dropped
            // for this policy.
            if (StringUtils.isBlank(eventSrcObjId)) {
                // All is lost. We simply return null.
                return null;
            }
            Map<String, Alert> srcObjAlertMap = AlertCacheManager.getSrcObjAlertsMapForPolicyId(alertPolicyId);
            if (srcObjAlertMap == null) {
                srcObjAlertMap = new HashMap<String, Alert>();
                // The new map is registered before it is filled, so later events for this policy
                // find the same map instance.
                AlertCacheManager.setSrcObjAlertsMapForPolicyId(alertPolicyId, srcObjAlertMap);
            }
            alert = srcObjAlertMap.get(eventSrcObjId);
            // A grouped alert is created on the first event from its source object.
            // isClearedStateExprSatisfied treats an alert id of 0 as not yet persisted.
            if (alert == null) {
                alert = new Alert(alertPolicyId, alertPolicy.getName());
                alert.setSourceObject(eventSrcObjId);
                srcObjAlertMap.put(eventSrcObjId, alert);
            }
        }

        // The threshold frequency task changes the same alert on another thread, so both hold its
        // lock.
        synchronized (alert) {
            // TODO: Re-evaluate this approach from a scalability perspective
            // go through the triggered and cleared states.
            // Add the event to the event cache list of triggered/cleared state if applicable.
            // Start the threshold timer task for either state if applicable.
            StateExpression triggeredStateExpr = this.alertPolicy.getTriggeredStateExpression();
            // An event is cached for a state only if it matches one of that state's conditions and
            // passes its threshold. The same event can go into both the triggered and the cleared
            // cache.
            boolean eventApplicableToTrigState = isEventApplicableToStateExpr(triggeredStateExpr, this.event);
            boolean timerForTriggeredState = false;
            if (eventApplicableToTrigState) {
                alert.addToTriggeredStateEventCache(this.event);
                timerForTriggeredState = startTimerForEventExpr(alert, triggeredStateExpr.getEventExpression());
            }
            StateExpression clearedStateExpr = this.alertPolicy.getClearedStateExpression();
            boolean eventApplicableToClearState = isEventApplicableToStateExpr(clearedStateExpr, this.event);
            boolean timerForClearedState = false;
            if (eventApplicableToClearState) {
                alert.addToClearedStateEventCache(this.event);
                timerForClearedState = startTimerForEventExpr(alert, clearedStateExpr.getEventExpression());
            }

            // Now we evaluate the state expression.
            boolean triggeredExprSatisfied = false;
            boolean clearedExprSatisfied = false;
            // If there is a Threshold Frequency time associated with the state expression,
            // then do not evaluate that state expression right now.
            if (!timerForTriggeredState) {
                // Triggered is evaluated before cleared. When triggered makes a transition it empties
                // the cleared cache, so the cleared check that follows sees none of the events cached
                // before that transition.
                triggeredExprSatisfied = isTriggeredStateExprSatisfied(alert);
            }
            if (!timerForClearedState) {
                clearedExprSatisfied = isClearedStateExprSatisfied(alert);
            }
            boolean stateConditionMet = triggeredExprSatisfied || clearedExprSatisfied;
            if (stateConditionMet) {
                // Reset the event caches
                alert.setTriggeredStateEventCache(new ArrayList<Event>());
                alert.setClearedStateEventCache(new ArrayList<Event>());
            }

            // Null means the event touched neither state and no state was met, so there is nothing to
            // act on.
            if ((eventApplicableToTrigState || eventApplicableToClearState || stateConditionMet)) {
                logger.debug("Completed processing of event with id = " + this.event.getId() + " for alert policy = "
                        + alertPolicyId);
                return alert;
            }
            return null;
        }
    }

    /**
     * @param stateExpr
     *            State expression
     * @param event
     *            MonitoringEvent instance
     * @return true if the specified event is applicable to the specified state expression; false otherwise.
     */
    private boolean isEventApplicableToStateExpr(StateExpression stateExpr, Event event) {
        if (stateExpr == null) {
            return false;
        }
        EventExpression eventExpr = stateExpr.getEventExpression();
        List<EventCondition> eventTriggerConditions = eventExpr.getEventConditions();
        for (EventCondition eventCondition : eventTriggerConditions) {
            // Message ids match ignoring case. The first condition with a matching id whose
            // threshold also passes decides the result. A failed threshold moves on to the next
            // condition.
            if (StringUtils.equalsIgnoreCase(eventCondition.getEventId(), event.getMessageId())) {
                // now check for threshold value (if present)
                boolean isEventApplicable = true;
                if (eventCondition.getThresholdValue() != null) {
                    isEventApplicable &= evaluateThresholdValue(eventCondition.getThresholdValue(), event);
                }

                if (isEventApplicable) {
                    logger.debug("Event with message ID : " + event.getMessageId()
                            + " is applicable to the following event condition : " + eventCondition);
                    return isEventApplicable;
                }
            }
        }

        return false;
    }

    /**
     * Compares the event property named by the threshold value against the threshold comparison value.
     * 
     * @param thresholdValue
     *            ThresholdPropertyValue instance
     * @param event
     *            MonitoringEvent instance
     * @return true if the threshold value matched or none is given; false otherwise.
     */
    private boolean evaluateThresholdValue(ThresholdPropertyValue thresholdValue, Event event) {
        if (thresholdValue != null) {
            String eventProperty = thresholdValue.getEventProperty();
            // TODO: We should really cache off these Field[] for a
            // MonitoringEvent class type.
            // Get the class field(s) from the event object
            // based on the comparisonProperty
            try {
                // Reads only a field declared on the event's own class, forcing access. A missing
                // field throws, which is caught below and yields false.
                Object fieldValue = FieldUtils.readDeclaredField(event, eventProperty, true);

                Object thresholdComparisonValue = thresholdValue.getValue();
                ThresholdPropertyValue.ComparisonOperator comparisonOp = thresholdValue.getComparisonOperator();

                boolean thresholdValueMatched = false;
                // A null on either side yields false for every operator, including NOT_EQUALS.
                if (fieldValue != null && thresholdComparisonValue != null) {
                    switch (comparisonOp) {
                    case EQUALS:
                        if (thresholdComparisonValue instanceof Number && fieldValue instanceof Number) {
                            // Numbers are compared as doubles, so an Integer 5 equals a Double
                            // 5.0.
                            thresholdValueMatched = ((Number) fieldValue).doubleValue() == ((Number) thresholdComparisonValue)
                                    .doubleValue();
                        } else if ((thresholdComparisonValue instanceof String || fieldValue instanceof String)) {
                            thresholdValueMatched = StringUtils.equalsIgnoreCase(thresholdComparisonValue.toString(),
                                    fieldValue.toString());
                        }
                        break;
                    case NOT_EQUALS:
                        if (thresholdComparisonValue instanceof Number && fieldValue instanceof Number) {
                            thresholdValueMatched = ((Number) fieldValue).doubleValue() != ((Number) thresholdComparisonValue)
                                    .doubleValue();
                        } else if ((thresholdComparisonValue instanceof String || fieldValue instanceof String)) {
                            thresholdValueMatched = !StringUtils.equalsIgnoreCase(thresholdComparisonValue.toString(),
                                    fieldValue.toString());
                        }
                        break;
                    // Ordering operators apply only when both sides are Numbers. Any other types
                    // leave the result false.
                    case GREATER_THAN:
                        if (thresholdComparisonValue instanceof Number && fieldValue instanceof Number) {
                            thresholdValueMatched = ((Number) fieldValue).doubleValue() > ((Number) thresholdComparisonValue)
                                    .doubleValue();
                        }
                        break;

                    case GREATER_THAN_EQUALS:
                        if (thresholdComparisonValue instanceof Number && fieldValue instanceof Number) {
                            thresholdValueMatched = ((Number) fieldValue).doubleValue() >= ((Number) thresholdComparisonValue)
                                    .doubleValue();
                        }
                        break;

                    case LESS_THAN:
                        if (thresholdComparisonValue instanceof Number && fieldValue instanceof Number) {
                            thresholdValueMatched = ((Number) fieldValue).doubleValue() < ((Number) thresholdComparisonValue)
                                    .doubleValue();
                        }
                        break;

                    case LESS_THAN_EQUALS:
                        if (thresholdComparisonValue instanceof Number && fieldValue instanceof Number) {
                            thresholdValueMatched = ((Number) fieldValue).doubleValue() <= ((Number) thresholdComparisonValue)
                                    .doubleValue();
                        }
                        break;
                    default:
                        break;
                    }
                }

                if (thresholdValueMatched) {
                    logger.debug("Event : " + event + " matched ThresholdPropertyValue : " + thresholdValue);
                }

                return thresholdValueMatched;
            } catch (Exception e) {
                logger.warn(
                        "Exception while comparing threshold property value : " + thresholdValue
                                + "for MonitoringEvent instance : " + event, e);
                return false;
            }
        }

        // A null threshold places no constraint on the event.
        return true;
    }

    /**
     * Evaluate the triggered state expression and perform any additional processing based on result of that
     * evaluation.
     * 
     * @param alert
     *            Alert instance
     * @return true if the triggered state expression has been satisfied; false otherwise.
     */
    private boolean isTriggeredStateExprSatisfied(Alert alert) {
        boolean stateCondMet = false;
        StateExpression triggeredStateExpr = this.alertPolicy.getTriggeredStateExpression();
        if (triggeredStateExpr != null) {
            stateCondMet = evaluateEventExpression(alert, triggeredStateExpr.getEventExpression(),
                    alert.getTriggeredStateEventCache());
        }

        if (stateCondMet) {
            long timestamp = System.currentTimeMillis();

            // =====IMPORTANT=================================================================================
            // NOTE NOTE NOTE NOTE NOTE NOTE NOTE NOTE NOTE NOTE NOTE NOTE NOTE NOTE NOTE NOTE NOTE NOTE
            //
            // Generate notification only if transitioning into the triggered state.
            // Subsequent transitions from triggered to triggered state (i.e., re-triggered state) should not
            // result in alert notifications.
            if (alert.getCurrentState() != AlertState.TRIGGERED) {
                alert.setLastStateChangeTimeInMs(timestamp);
                alert.setCurrentState(AlertState.TRIGGERED);
                // The notification flag is set only on entry into TRIGGERED. A re-trigger leaves
                // it as it was.
                alert.setNotificationForLastStateChange(true);
                // Entering TRIGGERED drops cleared-state events and resets timer state, so
                // clearing must be reached by events after this transition.
                alert.emptyClearedStateEventCache();
                AlertCacheManager.clearTimersForOtherState(alert);
                alert.resetTimerFlags();
            }
            // Updated on every satisfaction, including re-triggers, unlike the state change time
            // which moves only on a transition.
            alert.setLastStateCondMetTimeInMs(timestamp);

            logger.debug("Triggered state expression has been satisfied for alert with ID = " + alert.getId()
                    + ", notificationForLastStateChange set to " + alert.createNotificationForLastStateChange());
        }

        return stateCondMet;
    }

    /**
     * Evaluate the cleared state expression and perform any additional processing based on result of that
     * evaluation.
     * 
     * @param alert
     *            Alert instance
     * @return true if the cleared state expression has been satisfied; false otherwise.
     */
    private boolean isClearedStateExprSatisfied(Alert alert) {
        boolean stateCondMet = false;
        StateExpression clearedStateExpr = this.alertPolicy.getClearedStateExpression();
        if (clearedStateExpr != null) {
            stateCondMet = evaluateEventExpression(alert, clearedStateExpr.getEventExpression(),
                    alert.getClearedStateEventCache());
        }
        if (stateCondMet) {
            long timestamp = System.currentTimeMillis();

            // =====IMPORTANT=================================================================================
            // NOTE NOTE NOTE NOTE NOTE NOTE NOTE NOTE NOTE NOTE NOTE NOTE NOTE NOTE NOTE NOTE NOTE NOTE
            //
            // Generate notification only if transitioning from triggered to cleared state
            // and no state transition from clear to clear state has occurred i.e., if this is the first
            // occasion that the alert policy has transitioned to cleared state. The alertState may not be cleared
            // because a timer may be running for this state. We need to check for the timer.
            if (alert.getCurrentState() != AlertState.CLEARED) {
                alert.setLastStateChangeTimeInMs(timestamp);
                alert.setCurrentState(AlertState.CLEARED);

                // if the alert is in TRIGGERED state and has a timer associated with TRIGGERED state,
                // then that means that we have not generated any notification for this alert.
                // In such a case, set the 'notificationForLastStateChange' flag to false to avoid
                // generation of notification.
                // Simiarly, if we do not have a timer for the TRIGGERED state, only then generate notification
                // for this alert. Otherwise, not.
                Future<?> task = AlertCacheManager.getTimerForState(alert, AlertState.TRIGGERED);
                if (task != null) {
                    alert.setNotificationForLastStateChange(false);
                }
                alert.emptyTriggeredStateEventCache();
                AlertCacheManager.clearTimersForOtherState(alert);
                alert.resetTimerFlags();
            }
            // Updated on every satisfaction, including clear-to-clear, unlike the state change
            // time.
            alert.setLastStateCondMetTimeInMs(timestamp);

            // ========================
            // We need to determine whether a notification for the alert should be generated.
            // We determine this by checking for the state transition. The relevant state transition can be checked
            // by looking at the prior notification for this alert. If there is no prior notification or it was
            // already for the CLEARED state, we should not fire the notification. Otherwise, we should.
            if (alert.getId() != 0) {
                Notification latestNotification = SingletonHolder.getNotificationsDAO()
                        .getLatestByAlert(alert.getId());
                // Notification fires only when a prior notification exists and was not CLEARED.
                // For example, if the latest is TRIGGERED, the flag becomes true.
                if (latestNotification != null && latestNotification.getAlertState() != AlertState.CLEARED) {
                    alert.setNotificationForLastStateChange(true);
                } else {
                    alert.setNotificationForLastStateChange(false);
                }
            } else {
                // Alert has not yet been persisted, so do not fire the notification.
                alert.setNotificationForLastStateChange(false);
            }
            logger.debug("Cleared state expression has been satisfied for alert with ID = " + alert.getId()
                    + ", notificationForLastStateChange set to " + alert.createNotificationForLastStateChange());
        }
        return stateCondMet;
    }

    /**
     * Evaluates the event trigger expression and returns TRUE if the event trigger condition has been satisfied.
     * Returns FALSE otherwise.
     * 
     * @param eventExpr
     *            Event trigger expression
     * @param eventCache
     *            Cache of events
     * @return TRUE if the event trigger condition has been satisfied; FALSE otherwise.
     */
    private boolean evaluateEventExpression(Alert alert, EventExpression eventExpr, List<Event> eventCache) {
        boolean stateCondMet = false;
        if (eventExpr != null) {
            List<EventCondition> eventConditions = eventExpr.getEventConditions();
            if (CollectionUtils.isNotEmpty(eventConditions)) {
                // Conditions are combined left to right with a single operator, and
                // short-circuiting skips conditions once the result is fixed. If the operator is
                // neither AND nor OR, only the first condition decides the result.
                stateCondMet = evaluateEventTriggerCondition(alert, eventConditions.get(0), eventCache);
                // If there are multiple event conditions, then we capture the logical operator (AND or OR)
                // and use it for evaluating subsequent conditions
                if (eventConditions.size() > 1) {
                    EventExpression.LogicalOperator logicalOp = eventExpr.getLogicalOperator();
                    for (int i = 1; i < eventConditions.size(); i++) {
                        if (EventExpression.LogicalOperator.AND.equals(logicalOp)) {
                            stateCondMet = stateCondMet
                                    && evaluateEventTriggerCondition(alert, eventConditions.get(i), eventCache);
                        } else if (EventExpression.LogicalOperator.OR.equals(logicalOp)) {
                            stateCondMet = stateCondMet
                                    || evaluateEventTriggerCondition(alert, eventConditions.get(i), eventCache);
                        }
                    }
                }
            }
        }

        return stateCondMet;
    }

    /**
     * Evaluates the event trigger condition and returns TRUE if the condition has been satisfied. Returns FALSE
     * otherwise.
     * 
     * @param alert
     *            Alert instance
     * @param triggerCondition
     *            Event Trigger Condition
     * @param eventCache
     *            Cache of events
     * @return TRUE if the condition has been satisfied; FALSE otherwise.
     */
    private boolean evaluateEventTriggerCondition(Alert alert, EventCondition triggerCondition, List<Event> eventCache) {
        boolean stateCondMet = false;
        // With no condition or no cache the condition is not met.
        if (triggerCondition != null && eventCache != null) {
            String eventCode = triggerCondition.getEventId();
            ThresholdFrequency thresholdFreq = triggerCondition.getFrequency();
            List<Event> matchedEvents = Lists.newArrayList();
            for (Event cachedEvent : eventCache) {
                if (StringUtils.equalsIgnoreCase(eventCode, cachedEvent.getMessageId())) {
                    matchedEvents.add(cachedEvent);
                }
            }
            if (thresholdFreq != null) {
                stateCondMet = evaluateThresholdFrequency(alert, thresholdFreq, matchedEvents);
            } else if (matchedEvents.size() > 0) {
                stateCondMet = true;
                logger.debug("Event trigger condition " + triggerCondition
                        + " has been satisfied by events in the event cache");
            }
        }
        return stateCondMet;
    }

    /**
     * Evaluates the threshold frequency against the list of matched events within the specified time interval and
     * returns true if the occurrence matches the frequency. Returns false otherwise.
     * 
     * @param thresholdFreq
     *            ThresholdFrequency instance
     * @param matchedEvents
     *            List of MonitoringEvent instances that have matched an event trigger condition
     * @return true if the occurrence matches the frequency; false otherwise.
     */
    private boolean evaluateThresholdFrequency(Alert alert, ThresholdFrequency thresholdFreq,
            List<Event> matchedEvents) {
        // A bound of -1 or less means that side is unbounded. When both min and max are unbounded,
        // any number of events satisfies the frequency.
        if (thresholdFreq == null
                || (thresholdFreq.getMinOccurrences() <= -1 && thresholdFreq.getMaxOccurrences() <= -1)) {
            // No threshold frequency is specified as part of the event trigger condition.
            // So we just return true
            return true;
        }

        // The interval is converted from minutes to milliseconds. For example, 10 minutes gives
        // 600,000 ms, and the window is then the last 600,000 ms up to now.
        long intervalInMillis = thresholdFreq.getIntervalInMinutes() * Constants.ONE_MIN_IN_MS;
        int numOfOccurences = 0;
        boolean minFreqMatched = true;
        boolean maxFreqMatched = true;

        if (intervalInMillis > 0) {
            long currentTimeInMillis = System.currentTimeMillis();
            long thresholdTimestampInMillis = currentTimeInMillis - intervalInMillis;

            for (Event matchedEvent : matchedEvents) {
                // An event exactly at the window start is counted. Each matched event must carry a
                // non-null timestamp.
                if (matchedEvent.getTimestamp().getTime() >= thresholdTimestampInMillis) {
                    numOfOccurences += 1;
                }
            }
            // Only bounds above -1 are checked. For example, with min 3 and max -1, two events in
            // the window give false, and three or more give true.
            if (thresholdFreq.getMinOccurrences() > -1 && numOfOccurences < thresholdFreq.getMinOccurrences()) {
                minFreqMatched = false;
            }
            if (thresholdFreq.getMaxOccurrences() > -1 && numOfOccurences > thresholdFreq.getMaxOccurrences()) {
                maxFreqMatched = false;
            }
            return minFreqMatched && maxFreqMatched;

        } else if (matchedEvents.size() >= thresholdFreq.getMinOccurrences()
                && (thresholdFreq.getMaxOccurrences() <= -1 || matchedEvents.size() <= thresholdFreq.getMaxOccurrences())) {
            // Without an interval every matched event counts, and -1 again leaves a bound open.
            return true;
        }
        return false;
    }

    /**
     * Starts a timer task based on the event trigger frequency information for the specified event expression and
     * returns true. Does not start a timer task if no event trigger frequency is specified and returns false
     * instead.
     * 
     * @param alert
     *            Alert instance
     * @param eventExpr
     *            Event trigger expression information
     * @return true if a timer task was scheduled; false otherwise.
     */
    private boolean startTimerForEventExpr(Alert alert, EventExpression eventExpr) {
        boolean timerStarted = false;
        if (eventExpr != null) {
            List<EventCondition> eventConditions = eventExpr.getEventConditions();
            if (CollectionUtils.isNotEmpty(eventConditions)) {
                long maxIntervalInMins = 0;
                boolean logicalAnd = false;
                if (eventConditions.size() > 1) {
                    EventExpression.LogicalOperator logicalOp = eventExpr.getLogicalOperator();
                    if (logicalOp == EventExpression.LogicalOperator.AND) {
                        logicalAnd = true;
                    }
                }

                for (EventCondition eventCondition : eventConditions) {
                    ThresholdFrequency frequency = eventCondition.getFrequency();
                    // If the frequency allows no occurrences within the interval, then and only then do we start a timer
                    if (frequency != null && frequency.getMaxOccurrences() == 0) {
                        // Without AND, such as with OR or a single condition, every matching
                        // condition gets its own timer. With AND, one timer is scheduled for the
                        // longest interval. For example, AND over 5 and 15 minutes gives one timer
                        // at 900,000 ms.
                        if (!logicalAnd) {
                            long intervalInMillis = frequency.getIntervalInMinutes() * Constants.ONE_MIN_IN_MS;
                            // The task runs on the shared scheduled pool of SingletonHolder, not
                            // on the thread executing call().
                            SingletonHolder.submitNotificationDelayTask(new ThresholdFrequencyTimerTask(alert),
                                    intervalInMillis, TimeUnit.MILLISECONDS);
                            timerStarted = true;
                        } else {
                            if (frequency.getIntervalInMinutes() > maxIntervalInMins) {
                                maxIntervalInMins = frequency.getIntervalInMinutes();
                            }
                        }
                    }
                }
                if (logicalAnd && maxIntervalInMins > 0) {
                    long intervalInMillis = maxIntervalInMins * Constants.ONE_MIN_IN_MS;
                    SingletonHolder.submitNotificationDelayTask(new ThresholdFrequencyTimerTask(alert),
                            intervalInMillis, TimeUnit.MILLISECONDS);
                    timerStarted = true;
                }
            }
        }
        return timerStarted;
    }

    /**
     * Declared as an inner class so the task evaluates against the enclosing processor's
     * alertPolicy.
     */
    private class ThresholdFrequencyTimerTask extends TimerTask {

        private Alert alert;

        ThresholdFrequencyTimerTask(Alert alert) {
            this.alert = alert;
        }

        @Override
        public void run() {
            synchronized (alert) {
                // Evaluate triggered state and clear state.
                boolean stateConditionMet = isTriggeredStateExprSatisfied(alert)
                        || isClearedStateExprSatisfied(alert);

                logger.debug("Timer task for threshold frequency interval has run, state condition met = "
                        + stateConditionMet);

                if (stateConditionMet) {
                    // The caches are reset only when a state was met, so events keep accumulating
                    // toward the next evaluation otherwise.
                    alert.setTriggeredStateEventCache(new ArrayList<Event>());
                    alert.setClearedStateEventCache(new ArrayList<Event>());
                    // On the timer path there is no caller to return the alert to, so the alert is
                    // written through the DAO here.
                    SingletonHolder.getAlertsDAO().update(alert);
                }
            }
        }
    }
}
