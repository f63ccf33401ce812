package com.pelvemex.alertmgmt.notification;

import com.pelvemex.alertmgmt.Constants;
import com.pelvemex.alertmgmt.dao.SupportNotificationsDAO;
import com.pelvemex.alertmgmt.dao.SystemConfigDAO;
import com.pelvemex.alertmgmt.dao.impl.SupportNotificationsDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.SystemConfigDAOImpl;
import com.pelvemex.alertmgmt.mail.DefaultEmailConfig;
import com.pelvemex.alertmgmt.mail.EmailService;
import com.pelvemex.alertmgmt.mail.impl.EmailServiceImpl;
import com.pelvemex.util.Utils;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

// Gets all the unprocessed support notifications to be sent to the support team.
// In this implementation, all notifications are sent to support team and mail is sent in batches.
//
@Component
public class SupportNotificationReader {

    private static final Logger logger = Logger.getLogger("monitor");

    /*
     * The scheduled executor to read new Notifications since last read
     */
    private ScheduledExecutorService scheduledNotificationReader = null;

    // Set to true when the scheduled thread gets created.
    private boolean scheduled = false;

    // Time interval for Support Notification reader Task.
    @Value("${notifications.db.read.interval}")
    private int notificationReadInterval;

    // List of support email addresses that will be allowed in TO field of the email message.
    @Value("${support.email.addresses}")
    private String supportEmailAddresses;

    @Autowired
    private SupportNotificationsDAO supportNotificationsDAO;

    @Autowired
    private SystemConfigDAO systemConfigDAO;

    @Autowired
    private EmailService emailService;

    private static SupportNotificationReader instance = null;

    private DefaultEmailConfig defaultEmailConfig;

    private SupportNotificationReader() {

    }

    /**
     * The first call builds the only instance from Constants and the given config class. Later
     * calls return that instance and ignore their argument.
     */
    public static synchronized SupportNotificationReader getInstance(Class applicationConfigClass) {
        if (instance == null) {
            instance = new SupportNotificationReader();
            instance.notificationReadInterval = Constants.getAsInt(Constants.NOTIFICATIONS_DB_READ_INTERVAL);
            instance.supportNotificationsDAO = SupportNotificationsDAOImpl.getInstance(applicationConfigClass);
            instance.systemConfigDAO = SystemConfigDAOImpl.getInstance(applicationConfigClass);
            instance.emailService = EmailServiceImpl.getInstance(applicationConfigClass);
            instance.supportEmailAddresses = Constants.get(Constants.SUPPORT_EMAIL_ADDRESSES);
        }
        return instance;
    }

    /**
     * Spawns a thread to regularly check for new notifications and forward them to support team. All unprocessed
     * support notifications are sent to support team.
     */
    public synchronized void start() {
        if (scheduled == true) {
            logger.debug("SupportNotificationReader: start(): already scheduled");
            return;
        }

        // A single thread means runs never overlap. Fixed delay starts each run one interval after
        // the previous run ends. An interval of zero or less makes scheduling throw
        // IllegalArgumentException.
        this.scheduledNotificationReader = Executors.newScheduledThreadPool(1);

        // Schedule the notification reader.
        this.scheduledNotificationReader.scheduleWithFixedDelay(new SupportNotificationReaderTask(),
                this.notificationReadInterval, this.notificationReadInterval, TimeUnit.SECONDS);

        this.scheduled = true;
        logger.debug("SupportNotificationReader: start(): scheduled successfully");
    }

    // Cleans up the support notification reader thread.
    public synchronized void destroy() {
        if (!this.scheduled) {
            logger.debug("SupportNotificationReader: destroy(): already unscheduled");
            return;
        }
        // A run already in progress finishes, but no new run starts. A later start() builds a
        // fresh executor.
        this.scheduledNotificationReader.shutdown();
        this.scheduled = false;

        logger.debug("SupportNotificationReader: destroy(): Cancelled support notification reader");
    }

    /**
     * Holds the config loaded by the most recent run; null until the first run.
     */
    protected DefaultEmailConfig getDefaultEmailConfig() {
        return this.defaultEmailConfig;
    }

    /*
     * Sends unprocessed notifications to support team
     */
    private class SupportNotificationReaderTask implements Runnable {
        @Override
        public void run() {
            try {
                // Reloaded on every run, so changes to the stored email config apply from the next
                // cycle.
                defaultEmailConfig = systemConfigDAO.getEmailConfig();
                addSupportEmailAddresses();
                readSupportNotifications();
            } catch (Throwable t) {
                logger.error("Support notification reader encountered an exception", t);
            }
        }

        // Keeps only those configured TO addresses that are known support addresses.
        private void addSupportEmailAddresses() {
            String toAddresses = defaultEmailConfig.getToAddresses();
            if (StringUtils.isNotBlank(toAddresses)) {
                StringBuffer toAddressesBuffer = new StringBuffer();
                String[] toAddrArray = toAddresses.split(",");
                String[] supportAddrArray = supportEmailAddresses.split(",");
                for (String toAddr : toAddrArray) {
                    toAddr = toAddr.trim();
                    if (Utils.contains(supportAddrArray, toAddr)) {
                        toAddressesBuffer.append(toAddr).append(", ");
                    }
                }
                // Example: "a@x, b@y" with both allowed builds "a@x, b@y, ". Deleting from the
                // last comma up to the final character gives "a@x, b@y " with a trailing space.
                // With no allowed address the buffer stays empty.
                if (toAddressesBuffer.length() > 0 && toAddressesBuffer.lastIndexOf(",") > 0) {
                    toAddressesBuffer.delete(toAddressesBuffer.lastIndexOf(","), toAddressesBuffer.length() - 1);
                }
                // An empty result makes the later blank check fail, so the notifications are
                // marked processed without any email.
                defaultEmailConfig.setToAddresses(toAddressesBuffer.toString());
            }
        }

        private void readSupportNotifications() {
            try {
                // fetch all unprocessed notifications.
                List<Notification> notifications = supportNotificationsDAO.getByProcessedState(false);

                // if there is no notification,just return
                if (CollectionUtils.isNotEmpty(notifications)) {
                    // if there are any support email addresses, email the notifications to support team!
                    if (StringUtils.isNotBlank(defaultEmailConfig.getToAddresses())) {
                        try {
                            // Notifications are marked processed only after the send returns. If
                            // the send throws, none are updated, and all are tried again on the
                            // next run.
                            emailService.createAndSendEmail(notifications, defaultEmailConfig, null);
                            for (Notification processedNotification : notifications) {
                                processedNotification.setProcessed(true);
                                processedNotification.setEmailState(Notification.EmailState.SENT_TO_SUPPORT);
                                // If one update throws, the remaining notifications stay
                                // unprocessed and are emailed again next run.
                                supportNotificationsDAO.update(processedNotification);
                            }
                            logger.debug("Sent email to support for " + notifications.size() + " notifications.");
                        } catch (Exception e) {
                            logger.error("Error sending email to support", e);
                        }
                    } else {
                        // when there is no support email address, just mark notifications as processed so that
                        // support notification reader does not process them.
                        for (Notification notification : notifications) {
                            // The email state is left unchanged here; only the processed flag is
                            // set.
                            notification.setProcessed(true);
                            supportNotificationsDAO.update(notification);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Error reading unprocessed support notifications, Cause: " + e.toString());
            }
        }
    }
}
