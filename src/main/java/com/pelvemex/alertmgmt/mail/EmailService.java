package com.pelvemex.alertmgmt.mail;

import com.pelvemex.alertmgmt.notification.Notification;
import com.pelvemex.alertmgmt.notification.NotificationEmailConfig;

import java.util.List;

import org.apache.commons.mail.EmailException;

/**
 * The email service generates an email from the data provided.
 */
public interface EmailService {

    /**
     * Creates and sends an email with the contents of the given notifications.
     *
     * @param notifications  list of notifications
     * @param defaultEmailConfig  Global email config
     * @param notificationSpecificConfig  Notification specific fields such as To, Cc etc
     * @throws EmailException if the email cannot be created or sent
     */
    void createAndSendEmail(List<Notification> notifications, DefaultEmailConfig defaultEmailConfig,
            NotificationEmailConfig notificationSpecificConfig) throws EmailException;

}
