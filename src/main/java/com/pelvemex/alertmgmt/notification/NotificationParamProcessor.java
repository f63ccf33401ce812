package com.pelvemex.alertmgmt.notification;

import com.pelvemex.alertmgmt.Constants;
import com.pelvemex.alertmgmt.alert.Alert;
import com.pelvemex.alertmgmt.alert.AlertCacheManager;
import com.pelvemex.alertmgmt.alert.policy.AlertPolicy;
import com.pelvemex.alertmgmt.alert.policy.AlertState;
import com.pelvemex.alertmgmt.alert.policy.NotificationFrequency;
import com.pelvemex.alertmgmt.alert.policy.NotificationParameters;
import com.pelvemex.alertmgmt.exception.DAOException;
import com.pelvemex.util.SingletonHolder;

import java.sql.Timestamp;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * Processes the notification creation based on notification parameters associated with the
 * state of this alert.
 */
public class NotificationParamProcessor implements Runnable {
  private static Logger logger = Logger.getLogger("monitor");
  private AlertPolicy alertPolicy;
  private Alert alert;
  /**
   * Set only by run(), from the expression for the alert's current state. The timer tasks below
   * read it again when they fire, so it must not be reassigned while timers from this instance are
   * pending.
   */
  private NotificationParameters notificationParams;

  // Stores information about a notification task
  public static class RepeatNotificationTaskInfo {
    private int notificationCount = 0;
    private Future<?> task; // Handle to the task


    public RepeatNotificationTaskInfo(Future<?> task) {
      this.task = task;
    }

    /**
     * Used when a timer is rebuilt, so counting resumes from the alert's persisted sent count
     * instead of from zero.
     */
    public RepeatNotificationTaskInfo(Future<?> task, int notificationCount) {
      this.notificationCount = notificationCount;
      this.task = task;
    }

    public int getNotificationCount() {
      return notificationCount;
    }

    public Future<?> getTask() {
      return task;
    }

    public void incrementNotificationCount() {
      notificationCount++;
    }
  }

  public NotificationParamProcessor(Alert alert, AlertPolicy alertPolicy) {
    this.alert = alert;
    this.alertPolicy = alertPolicy;
  }

  /**
   * Creates notifications or sets up timers depending on the notification parameters associated
   * with the alert policy.
   */
  @Override
  public void run() {
    // Only TRIGGERED and CLEARED have expressions. In any other state, or when the expression is
    // null, the params stay null and a notification is created at once.
    final AlertState alertState = alert.getCurrentState();

    if (alertState == AlertState.TRIGGERED && alertPolicy.getTriggeredStateExpression() != null) {
      this.notificationParams =
          alertPolicy.getTriggeredStateExpression().getNotificationParameters();
    } else if (alertState == AlertState.CLEARED && alertPolicy.getClearedStateExpression() != null) {
      this.notificationParams = alertPolicy.getClearedStateExpression().getNotificationParameters();
    }

    if (notificationParams == null) {
      // If notification params were not specified, simply process notification policies
      logger.debug("Generating notification for alert with ID = " + alert.getId()
          + " since no notification parameters were found for alert policy with ID "
          + alertPolicy.getId());
      SingletonHolder.getNotificationPolicyProcessor().createNotifications(alert);
    } else if (alert.isInitialDelayTimerStarted()) {
      // Timer is already in progress
      setupInitialDelayTimer(alert);
    } else if (alert.isRepeatNotificationTimerStarted()
        && alert.getRepeatNotificationSentCount() < notificationParams
            .getRepeatNotificationMaxCount()) {
      // Timer for repeat notifications is already in progress
      setupRepeatNotificationTimer(alert);
    } else {
      NotificationFrequency notificationFreq = notificationParams.getNotificationFrequency();
      if (notificationFreq != null) {
        evaluateNotificationFrequency(notificationFreq);
      } else {
        int delayInMin = notificationParams.getInitialNotificationDelayInMin();
        int repeatDelayInMin = notificationParams.getRepeatNotificationDelayInMin();
        // Zero or negative values for both mean neither delay nor repeat applies.
        if (delayInMin <= 0 && repeatDelayInMin <= 0) {
          // If delay and repeat notifications were not specified, simply process notification
          // policies
          SingletonHolder.getNotificationPolicyProcessor().createNotifications(alert);
        } else {
          // A positive repeat delay with no initial delay still goes through here, so the first
          // notification is sent immediately and the repeat timer is then set up.
          evaluateDelayAndRepeatNotifications(delayInMin, repeatDelayInMin,
              notificationParams.getRepeatNotificationMaxCount());
        }
      }
    }
  }

  /**
   * Evaluates the notification frequency expression for the current alert state
   */
  private void evaluateNotificationFrequency(NotificationFrequency notificationFreq) {
    final AlertState alertState = alert.getCurrentState();
    final int alertId = alert.getId();
    final int timeInMins = notificationFreq.getTimeInMinutes();
    // For example, 15 minutes gives now - 900000 ms.
    long timeToSearchFromInMillis = System.currentTimeMillis() - (timeInMins * Constants.ONE_MIN_IN_MS);
    Timestamp timestampToSearchFrom = new Timestamp(timeToSearchFromInMillis);

    int notificationCount = 0;
    int snmpNotificationCount = 0;

    // If either read fails, both counts stay at zero and a notification is generated anyway.
    try {
      notificationCount = SingletonHolder.getNotificationsDAO()
          .getByAlertFromTimestamp(alertId, alertState, timestampToSearchFrom);
      snmpNotificationCount = SingletonHolder.getSnmpNotificationsDAO()
          .getByAlertFromTimestamp(alertId, alertState, timestampToSearchFrom);
    } catch (DAOException e) {
      logger.error("Error reading notifications from 'notifications' or 'snmp_notifications' table",
          e);
    }

    // Both tables must be under the limit. With count = 3, three email or three SNMP notifications
    // in the window are enough to suppress this one.
    if (notificationCount < notificationFreq.getCount()
        && snmpNotificationCount < notificationFreq.getCount()) {
      StringBuffer debugMsg = new StringBuffer("Notification count = ").append(notificationCount)
          .append(" and SNMP notification count = ").append(snmpNotificationCount)
          .append(" is below the notification frequency count = ")
          .append(notificationFreq.getCount()).append(" for alert id = ").append(alertId)
          .append(" and alert state = ").append(alertState);
      logger.debug(debugMsg.toString());

      // Generate notification for the current state
      SingletonHolder.getNotificationPolicyProcessor().createNotifications(alert);

      // The timer is requested in both branches so events arriving later are reported when it
      // fires. Only one frequency timer exists per state.
      setupNotificationFreqTimer(alert, notificationFreq);
    } else {
      StringBuffer debugMsg = new StringBuffer("Notification count = ").append(notificationCount)
          .append(" or SNMP notification count = ").append(snmpNotificationCount)
          .append(" equals the notification frequency count = ")
          .append(notificationFreq.getCount()).append(" for alert id = ").append(alertId)
          .append(" and alert state = ").append(alertState)
          .append(", a notification will not be generated for this state change");
      logger.info(debugMsg.toString());

      setupNotificationFreqTimer(alert, notificationFreq);
    }
  }

  /**
   * Evaluates notification delay and repeat notification parameters
   */
  private void evaluateDelayAndRepeatNotifications(int notificationDelayInMins,
      int repeatDelayInMins, int repeatMaxCount) {
    final AlertState alertState = this.alert.getCurrentState();
    final int alertId = this.alert.getId();
    // Reloaded from the DB. This local copy shadows the field and is the one passed to the timers.
    Alert alert = SingletonHolder.getAlertsDAO().getById(alertId);
    Notification latestNotification =
        SingletonHolder.getNotificationsDAO().getLatestByAlertAndState(alertId, alertState);
    if ((latestNotification != null)
        && (alert.getLastStateChangeTimeInMs() <= latestNotification.getUpdatedtimestamp()
            .getTime())) {
      // Alert has not changed state since the last notification, don't generate new notifications
      logger.debug("Alert with ID = " + alertId
          + " has not changed state since the last notification, hence no new notification will be generated");
    } else {
      if (notificationDelayInMins > 0) {
        setupInitialDelayTimer(alert);
      } else {
        logger.debug("Notification delay does not exist for alert policy with ID = "
            + alert.getPolicyId()
            + ", notification will be generated immediately as per the notification policies");

        // Generate notification immediately as per the notification policies
        SingletonHolder.getNotificationPolicyProcessor().createNotifications(alert);

        setupRepeatNotificationTimer(alert);
      }
    }
  }

  /**
   * Sets up notification frequency timer
   */
  private void setupNotificationFreqTimer(Alert alert, NotificationFrequency notificationFreq) {
    int timeInMins = notificationFreq.getTimeInMinutes();

    RepeatNotificationTaskInfo timerInfo =
        AlertCacheManager.getRepeatTimerForCurrentState(alert);
    if (timerInfo == null) {
      Future<?> timer = SingletonHolder.submitRepeatingNotificationTask(new NotificationFreqTask(
          alert), timeInMins, TimeUnit.MINUTES);
      timerInfo = new RepeatNotificationTaskInfo(timer);
      AlertCacheManager.setRepeatTimerForCurrentState(alert, timerInfo);
      logger.debug("Notification frequency timer created for alert with ID = " + alert.getId());
    }
  }

  /**
   * Sets up initial delay timer associated with notification parameters.
   */
  private void setupInitialDelayTimer(Alert alert) {
    int notificationDelayInMins = notificationParams.getInitialNotificationDelayInMin();
    Future<?> timer = AlertCacheManager.getTimerForState(alert, alert.getCurrentState());
    if (timer == null) {
      timer =
          SingletonHolder.submitNotificationDelayTask(new NotificationDelayTask(alert),
              notificationDelayInMins, TimeUnit.MINUTES);
      AlertCacheManager.setTimerForCurrentState(alert, timer);
      alert.setInitialDelayTimerStarted(true);
      SingletonHolder.getAlertsDAO().update(alert);
      logger.debug("Notification delay timer created for alert with ID = " + alert.getId());
    }
  }

  /**
   * Sets up repeat notification timer associated with notification parameters.
   */
  private void setupRepeatNotificationTimer(Alert alert) {
    int repeatDelayInMin = notificationParams.getRepeatNotificationDelayInMin();
    if (repeatDelayInMin > 0) {
      // If repeat notification settings were specified, set up daemon to repeat generating
      // notification for the alert in the same state
      RepeatNotificationTaskInfo timerInfo =
          AlertCacheManager.getRepeatTimerForCurrentState(alert);
      if (timerInfo == null) {
        Future<?> timer =
            SingletonHolder.submitRepeatingNotificationTask(new RepeatNotificationTask(alert),
                repeatDelayInMin, TimeUnit.MINUTES);
        // Seeds the in-memory count from the persisted one. RepeatNotificationTask compares the
        // in-memory count against the max.
        int repeatNotificationSentCount = alert.getRepeatNotificationSentCount();
        if (repeatNotificationSentCount > 0) {
          timerInfo = new RepeatNotificationTaskInfo(timer, repeatNotificationSentCount);
        } else {
          timerInfo = new RepeatNotificationTaskInfo(timer);
        }
        AlertCacheManager.setRepeatTimerForCurrentState(alert, timerInfo);
        alert.setRepeatNotificationTimerStarted(true);
        SingletonHolder.getAlertsDAO().update(alert);
        logger.debug("Repeat notification timer created for alert with ID = " + alert.getId());
      }
    }
  }

  /**
   * Executed when notification frequency timer expires
   */
  private class NotificationFreqTask implements Runnable {
    private Alert alert; // Current alert
    private AlertState alertStartState; // Alert state when the timer was started

    NotificationFreqTask(Alert alert) {
      this.alert = alert;
      this.alertStartState = alert.getCurrentState();
    }

    /**
     * Executed by scheduler after X minutes (where X is specified in the timer expression) only if
     * the alert is still in the same state as when the timer was initiated.
     */
    @Override
    public void run() {
      // Get latest object to ensure DB consistency
      Alert alertFromDB = SingletonHolder.getAlertsDAO().getById(alert.getId());
      // Compared against the DB copy, not the captured object. If the state changed since the
      // timer started, this run sends nothing.
      if (alertFromDB.getCurrentState() == alertStartState) {
        this.alert = alertFromDB;
        // Timer has expired and alert is still in the same state
        // Read any unreported events related to the alert (which would be in event info cache) and
        // create a notification if events were found
        if ((alert.getCurrentState() == AlertState.TRIGGERED && CollectionUtils
            .isNotEmpty(alert.getTriggeredStateEventInfoCache()))
            || (alert.getCurrentState() == AlertState.CLEARED && CollectionUtils
                .isNotEmpty(alert.getClearedStateEventInfoCache()))) {

          logger
              .debug("Notification frequency timer has expired and there are unreported events, a notification will be generated for alert ID = "
                  + alert.getId());

          SingletonHolder.getNotificationPolicyProcessor().createNotifications(alert);
        }
      }
    }
  }

  /**
   * Executed when notification delay timer expires
   */
  private class NotificationDelayTask implements Runnable {
    private Alert alert; // Current alert
    private AlertState alertStartState; // Alert state when the timer was started

    NotificationDelayTask(Alert alert) {
      this.alert = alert;
      this.alertStartState = alert.getCurrentState();
    }

    /**
     * Executed by scheduler after X minutes (where X is specified in the timer expression) only if
     * the alert is still in the same state as when the timer was initiated.
     */
    @Override
    public void run() {
      // Get latest object to ensure DB consistency
      Alert alertFromDB = SingletonHolder.getAlertsDAO().getById(alert.getId());

      // A state change during the delay cancels the notification, and the repeat timer is not
      // started either.
      if (alertFromDB.getCurrentState() == alertStartState) {
        // Timer has expired and alert is still in the same state
        // Generate a notification using the notification policies associated with the current state
        logger
            .debug("Notification delay timer has expired and alert is still in the same state, notification will be generated for alert ID = "
                + alert.getId());

        // Swapping to the DB copy first means the notification and the following update use
        // current data.
        alert = alertFromDB;
        SingletonHolder.getNotificationPolicyProcessor().createNotifications(alert);

        // The delay timer is removed and the flag cleared before the repeat timer starts. Later
        // runs of run() then treat the alert as past its delay.
        AlertCacheManager.clearTimerForCurrentState(this.alert);
        alert.setInitialDelayTimerStarted(false);
        SingletonHolder.getAlertsDAO().update(alert);

        setupRepeatNotificationTimer(alert);
      }
    }
  }

  /**
   * Executed when repeat notification timer expires
   */
  private class RepeatNotificationTask implements Runnable {
    private Alert alert;
    private AlertState alertStartState; // Alert state when the timer was started

    RepeatNotificationTask(Alert alert) {
      this.alert = alert;
      this.alertStartState = alert.getCurrentState();
    }

    /**
     * Executed by scheduler after X minutes (where X is specified in the timer expression). Tracks
     * the repeat notification count and repeats notification if repeat notification count is below
     * maximum repeat count.
     */
    @Override
    public void run() {
      // Example with max = 3: runs with counts 0, 1 and 2 send, and the run at count 3 clears the
      // timer. A max of 0 or less sends nothing and clears on the first run.
      int repeatMaxCount = notificationParams.getRepeatNotificationMaxCount();
      RepeatNotificationTaskInfo timerInfo =
          AlertCacheManager.getRepeatTimerForCurrentState(this.alert);
      // Get latest object to ensure DB consistency
      Alert alertFromDB = SingletonHolder.getAlertsDAO().getById(alert.getId());
      // A state change since the timer started ends its repeats: clearTimersForOtherState
      // cancels this timer, and this run sends nothing.
      if (alertFromDB.getCurrentState() != alertStartState) {
        return;
      }
      // A missing cache entry also leads to the clearing branch.
      if (timerInfo != null && timerInfo.getNotificationCount() < repeatMaxCount) {
        // Generate notification for current state
        logger.debug("Repeat notification count = " + timerInfo.getNotificationCount()
            + " is less than or equal to max repeat notification count = " + repeatMaxCount
            + ", notification will be generated");

        // The true flag marks this as a repeat notification.
        SingletonHolder.getNotificationPolicyProcessor().createNotifications(alertFromDB, true);

        alert = alertFromDB;
        // Looked up again with the DB copy, which is in the same state and so resolves to the
        // same cache entry as the timerInfo checked above.
        AlertCacheManager.getRepeatTimerForCurrentState(this.alert).incrementNotificationCount();
        // The persisted count mirrors the in-memory one so a rebuilt timer resumes at the same
        // number.
        alert.setRepeatNotificationSentCount(alert.getRepeatNotificationSentCount() + 1);
        SingletonHolder.getAlertsDAO().update(alert);
      } else {
        // Resets both the cache and the persisted flag and count, so the next state change starts
        // the repeats from zero.
        AlertCacheManager.clearRepeatTimerForCurrentState(this.alert);
        // The flags are reset on the DB copy, so no stale data is saved back.
        alert = alertFromDB;
        alert.setRepeatNotificationTimerStarted(false);
        alert.setRepeatNotificationSentCount(0);
        SingletonHolder.getAlertsDAO().update(alert);
        logger.debug("Maximum repeat notification count has been reached for alert with ID = "
            + alert.getId() + ", repeat notification timer has been cleared");
      }
    }
  }
}
