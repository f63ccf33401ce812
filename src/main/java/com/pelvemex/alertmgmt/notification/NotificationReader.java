/*
 * Periodically emails out notifications that are stored as unprocessed, and marks them processed
 * once sent. getInstance builds the shared instance from Constants and the DAO and email service
 * singletons, and start schedules NotificationReaderTask on a single-thread scheduler. Each run
 * does nothing during maintenance mode; otherwise it reloads the default email configuration,
 * removes the support addresses from its To list, and sorts the unprocessed notifications.
 * Notifications are either marked processed without email, grouped under a custom email
 * configuration, or queued for one email with the default configuration. Each sent group is then
 * marked processed.
 */
package com.pelvemex.alertmgmt.notification;

import com.google.common.collect.Lists;
import com.pelvemex.alertmgmt.Constants;
import com.pelvemex.alertmgmt.alert.AlertCacheManager;
import com.pelvemex.alertmgmt.dao.NotificationPoliciesDAO;
import com.pelvemex.alertmgmt.dao.NotificationsDAO;
import com.pelvemex.alertmgmt.dao.SystemConfigDAO;
import com.pelvemex.alertmgmt.dao.impl.NotificationPoliciesDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.NotificationsDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.SystemConfigDAOImpl;
import com.pelvemex.alertmgmt.exception.DAOException;
import com.pelvemex.alertmgmt.mail.DefaultEmailConfig;
import com.pelvemex.alertmgmt.mail.EmailService;
import com.pelvemex.alertmgmt.mail.impl.EmailServiceImpl;
import com.pelvemex.util.Utils;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Reads the notification DB table and sends email for the unsent notifications based on notifications policies.
 *
 */
@Component
public class NotificationReader {
    private static final Logger logger = Logger.getLogger("monitor");
    /**
     * Created by start and shut down by destroy; the scheduled flag records which of the two ran
     * last, so neither acts twice.
     */
    private ScheduledExecutorService scheduledNotificationReader = null;
    private boolean scheduled = false;

    /**
     * Injected by Spring when the container builds this bean; an instance built by getInstance
     * fills these fields from Constants and the DAO singletons instead.
     */
    @Value("${notifications.db.read.interval}")
    private int notificationReadInterval;
    @Value("${notice.email.white.list}")
    private String[] noticeEmailWhiteList;
    @Value("${support.email.addresses}")
    private String supportEmailAddresses;

    @Autowired
    private NotificationsDAO notificationsDAO;
    @Autowired
    private NotificationPoliciesDAO notificationPoliciesDAO;
    @Autowired
    private SystemConfigDAO systemConfigDAO;
    @Autowired
    private EmailService emailService;

    private static NotificationReader instance = null;
    /**
     * Replaced on every task run that is not skipped for maintenance, then edited in place by
     * removeSupportEmailAddress before any email is sent with it.
     */
    private DefaultEmailConfig defaultEmailConfig;

    /**
     * Private constructor to support the singleton design pattern.
     */
    private NotificationReader() {
    }

    /**
     * Retrieves a singleton instance of this class.
     *
     * @param applicationConfigClass The application configuration class
     * @return a singleton instance of this class
     */
    public static synchronized NotificationReader getInstance(Class applicationConfigClass) {
        // Created lazily under the class lock, so only the first caller's applicationConfigClass
        // is used; later calls return the same instance and ignore their argument.
        if (instance == null) {
            instance = new NotificationReader();
            instance.notificationReadInterval = Constants.getAsInt(Constants.NOTIFICATIONS_DB_READ_INTERVAL);
            instance.noticeEmailWhiteList = Constants.getAsArray(Constants.NOTICE_EMAIL_WHITE_LIST);
            instance.notificationsDAO = NotificationsDAOImpl.getInstance(applicationConfigClass);
            instance.notificationPoliciesDAO = NotificationPoliciesDAOImpl.getInstance(applicationConfigClass);
            instance.systemConfigDAO = SystemConfigDAOImpl.getInstance(applicationConfigClass);
            instance.emailService = EmailServiceImpl.getInstance(applicationConfigClass);
            instance.supportEmailAddresses = Constants.get(Constants.SUPPORT_EMAIL_ADDRESSES);
        }
        return instance;
    }

    /**
     * Starts reading notifications from the DB periodically based on the configured interval.
     */
    public synchronized void start() {
        // A second start while scheduled is a no-op, so only one reader task runs at a time.
        if (scheduled) {
            logger.debug("NotificationReader: start(): already scheduled");
            return;
        }

        // A new executor is made on each start, so start after destroy schedules the task again on
        // a fresh thread.
        scheduledNotificationReader = Executors.newScheduledThreadPool(1);
        // With fixed delay, the interval (in seconds) is counted from the end of one run to the
        // start of the next, and the first run also waits one interval; for example 30 gives a
        // first run 30 s after start.
        scheduledNotificationReader.scheduleWithFixedDelay(new NotificationReaderTask(),
                                                           this.notificationReadInterval,
                                                           this.notificationReadInterval, TimeUnit.SECONDS);
        scheduled = true;
        logger.debug("NotificationReader: start(): scheduled successfully");
    }

    /**
     * Cancels notification reader.
     */
    public synchronized void destroy() {
        if (!scheduled) {
            logger.debug("NotificationReader: destroy(): already unscheduled");
            return;
        }

        // shutdown stops further runs but does not interrupt or wait for a run already in
        // progress.
        this.scheduledNotificationReader.shutdown();
        scheduled = false;
        logger.debug("NotificationReader: destroy(): Cancelled notification reader");
    }

    /**
     * Returns the configuration loaded by the latest non-maintenance run, after support addresses
     * were removed; it is null before the first such run.
     */
    protected DefaultEmailConfig getDefaultEmailConfig() {
        return defaultEmailConfig;
    }

    /**
     * Scheduled task that checks for unsent notifications and sends an email.
     */
    private class NotificationReaderTask implements Runnable {
        /**
         * Executed by the scheduler when the timer expires.
         */
        @Override
        public void run() {
            // Catching Throwable keeps any failure inside the run, because an exception escaping a
            // task scheduled with fixed delay would stop all later runs.
            try {
                // Check if maintenance mode is ON
                boolean isMaintenanceModeOn =
                        AlertCacheManager.isInMaintenanceMode(new Timestamp(System.currentTimeMillis()));

                // During maintenance nothing is read, so pending notifications stay unprocessed
                // and are picked up by the first run after maintenance ends.
                if (!isMaintenanceModeOn) {
                    defaultEmailConfig = systemConfigDAO.getEmailConfig();
                    removeSupportEmailAddress();
                    readNotifications();
                }
            } catch (Throwable t) {
                logger.error("Notification reader encountered an exception", t);
            }
        }

        /**
         * Removes support email addresses from the default email configuration
         */
        private void removeSupportEmailAddress() {
            // The configuration returned by getEmailConfig must not be null here; a null would
            // throw and be logged by the catch in run.
            String toAddresses = defaultEmailConfig.getToAddresses();
            if (StringUtils.isNotBlank(toAddresses)) {
                StringBuffer toAddressesBuffer = new StringBuffer();
                String[] toAddrArray = toAddresses.split(",");
                // Each To entry is trimmed before comparison, while the support entries are
                // compared exactly as split on commas.
                String[] supportAddrArray = supportEmailAddresses.split(",");
                for (String toAddr : toAddrArray) {
                    toAddr = toAddr.trim();
                    if (!Utils.contains(supportAddrArray, toAddr)) {
                        toAddressesBuffer.append(toAddr).append(", ");
                    }
                }
                // Worked example: To "a@x, s@x, b@y" with support "s@x" builds "a@x, b@y, ";
                // deleting from the last comma up to but not including the final character leaves
                // "a@x, b@y " with the trailing space. If every entry is a support address the
                // buffer stays empty and the To list becomes an empty string.
                if (toAddressesBuffer.length() > 0 && toAddressesBuffer.lastIndexOf(",") > 0) {
                    toAddressesBuffer.delete(toAddressesBuffer.lastIndexOf(","), toAddressesBuffer.length() - 1);
                }
                defaultEmailConfig.setToAddresses(toAddressesBuffer.toString());
            }
        }

        /**
         * Scans the DB for unsent notifications and send them out with proper email configurations.
         */
        private void readNotifications() {
            try {
                // Only notifications still flagged unprocessed are read, so whatever is not marked
                // processed below is read again on the next run.
                List<Notification> notifications = notificationsDAO.getByProcessedState(false);
                if (CollectionUtils.isNotEmpty(notifications)) {
                    List<Notification> defaultEmailList = Lists.newArrayList();
                    Map<NotificationEmailConfig, List<Notification>> emailConfigNotificationsMap =
                            new HashMap<>();

                    // Loop through notifications one at a time and determine the set of
                    // notifications for each custom email configuration
                    for (final Notification notification : notifications) {
                        // A DAO failure affects only this notification; it is logged, left
                        // unprocessed and retried on a later run, and the loop carries on.
                        try {
                            final UUID policyId = notification.getNotificationPolicyId();
                            if (policyId != null) {
                                final NotificationPolicy notificationPolicy =
                                        notificationPoliciesDAO.getById(policyId);
                                if (notificationPolicy != null) {

                                    // If this notification policy only applies to UI
                                    if (notificationPolicy.getUiNotificationOnly()) {
                                        notification.setProcessed(true);
                                        notificationsDAO.update(notification);
                                        // No need to continue processing
                                        continue;
                                    }

                                    NotificationEmailConfig emailConfig =
                                            notificationPolicy.getEmailNotificationConfig();
                                    // A custom configuration is used only if it sets at least a
                                    // subject, a To list or a CC list; an absent or empty
                                    // configuration falls back to the default email.
                                    if (emailConfig != null
                                            && (!StringUtils.isBlank(emailConfig.getSubject())
                                                    || !CollectionUtils
                                                            .isEmpty(emailConfig.getToAddresses()) || !CollectionUtils
                                                                .isEmpty(emailConfig.getCcAddresses()))) {
                                        // Notifications share a custom email only when their
                                        // configurations are equal as HashMap keys, so grouping
                                        // depends on NotificationEmailConfig's equals and
                                        // hashCode.
                                        if (emailConfigNotificationsMap.get(emailConfig) != null) {
                                            // Add to existing map list
                                            emailConfigNotificationsMap.get(emailConfig)
                                                    .add(notification);
                                        } else {
                                            // Add a new entry in the map
                                            emailConfigNotificationsMap.put(emailConfig,
                                                                            Lists.newArrayList(notification));
                                        }
                                    } else {
                                        defaultEmailList.add(notification);
                                    }
                                } else {
                                    // Nothing is marked processed here, so a notification whose
                                    // policy is missing is logged again on every run.
                                    logger.error("Notification policy with ID " + policyId
                                                                    + " associated with notification ID "
                                                                    + notification.getId()
                                                                    + " was not found in the DB");
                                }
                            } else if (notification.getSeverity() == Notification.Severity.ALERT
                                    || isNotificationEnabledForNotice(notification)) {
                                // Notifications without a policy are sent to the default email
                                // address configured in the system.
                                defaultEmailList.add(notification);
                            } else {
                                // Notifications without a policy that are neither ALERT severity
                                // nor enabled notices are closed out without any email.
                                notification.setProcessed(true);
                                notificationsDAO.update(notification);
                            }
                        } catch (DAOException e) {
                            // Ignore errors and continue
                            logger.error("Error reading or updating information from the DB "
                                                            + "for notification = " + notification
                                                            + ", Cause: " + e.toString());
                        }
                    }

                    // Create and send email with default email configuration
                    try {
                        // The default email is sent with no custom configuration; its
                        // notifications are marked processed only after this call returns, so a
                        // send failure leaves all of them unprocessed for the next run.
                        emailService.createAndSendEmail(defaultEmailList, defaultEmailConfig,
                                                        null);

                        for (Notification processedNotification : defaultEmailList) {
                            processedNotification.setProcessed(true);
                            processedNotification
                                    .setEmailState(Notification.EmailState.SENT_TO_CUST);
                            notificationsDAO.update(processedNotification);
                        }

                        logger.debug("Sent email with default configuration for "
                                                        + defaultEmailList.size()
                                                        + " notifications.");
                    } catch (Exception e) {
                        logger.error("Error sending email with default email config", e);
                    }

                    // Send email for each set of notifications with their corresponding custom
                    // email configurations
                    for (Map.Entry<NotificationEmailConfig, List<Notification>> mapEntry : emailConfigNotificationsMap
                            .entrySet()) {
                        try {
                            // Each custom group is sent with the default configuration alongside
                            // its own; a failure in one group is logged and leaves only that group
                            // unprocessed, and the remaining groups are still sent.
                            emailService.createAndSendEmail(mapEntry.getValue(), defaultEmailConfig,
                                                            mapEntry.getKey());

                            for (Notification processedNotification : mapEntry.getValue()) {
                                processedNotification.setProcessed(true);
                                processedNotification
                                        .setEmailState(Notification.EmailState.SENT_TO_CUST);
                                notificationsDAO.update(processedNotification);
                            }

                            logger.debug("Sent email with custom email configuration "
                                                            + mapEntry.getKey() + " for "
                                                            + mapEntry.getValue().size()
                                                            + " notifications.");
                        } catch (Exception e) {
                            logger.error("Error sending email with notification email config = "
                                                            + mapEntry.getKey(), e);
                        }
                    }
                }
            } catch (Exception e) {
                // Catches failures outside the per-notification and per-email handlers, such as
                // the initial read of unprocessed notifications.
                logger.error("Error reading and processing notifications", e);
            }
        }

        private boolean isNotificationEnabledForNotice(Notification notification) {
            // Any level other than the two constants below sends no notices, so only ALERT
            // notifications without a policy reach the default email.
            int emailNoticeLevel = defaultEmailConfig.getEmailNoticeLevel();

            // Level 2 sends every notice, level 1 only notices in the white list
            boolean sendNotification = false;
            if (emailNoticeLevel == Constants.EMAIL_NOTICE_LEVEL_ALL) {
                sendNotification = true;
            } else if (emailNoticeLevel == Constants.EMAIL_NOTICE_LEVEL_SOME) {
                sendNotification = isMessageInWhiteList(notification);
            }

            return sendNotification;
        }

        private boolean isMessageInWhiteList(Notification notification) {
            boolean inWhiteList = false;

            // A match is a plain substring test on the message: a notification counts if its text
            // contains any white-list entry, so entry "N10" also matches "N105". An empty white
            // list matches nothing.
            if (notification != null) {
                String text = notification.getMessage();
                for (String noticeId : noticeEmailWhiteList) {
                    if (text.contains(noticeId)) {
                        inWhiteList = true;
                        break;
                    }
                }
            }
            return inWhiteList;
        }
    }
}
