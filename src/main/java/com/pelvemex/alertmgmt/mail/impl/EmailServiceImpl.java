/*
 * Builds and sends one plain-text email from a batch of notifications. createAndSendEmail drops
 * notifications past the configured age limit and writes each remaining one as a timestamped entry
 * under group headings chosen by messageFromThePast and messageFromEarlierToday. It then appends a
 * host and contact footer from getEmailFooter, picks the subject and recipients, and hands
 * everything to sendEmail, which configures a JavaMail session and sends through Commons Email.
 * Policy settings, when given, override the subject and recipient lists, while SMTP settings
 * always come from the default config. The object is either a Spring-managed service or a lazily
 * built singleton from getInstance.
 */
package com.pelvemex.alertmgmt.mail.impl;

import com.google.common.collect.Lists;
import com.pelvemex.alertmgmt.Constants;
import com.pelvemex.alertmgmt.dao.SystemConfigDAO;
import com.pelvemex.alertmgmt.dao.impl.SystemConfigDAOImpl;
import com.pelvemex.alertmgmt.exception.DAOException;
import com.pelvemex.alertmgmt.mail.DefaultEmailConfig;
import com.pelvemex.alertmgmt.mail.EmailService;
import com.pelvemex.alertmgmt.notification.Notification;
import com.pelvemex.alertmgmt.notification.NotificationEmailConfig;
import com.pelvemex.platform.ExecFailedException;
import com.pelvemex.platform.Platform;
import com.pelvemex.util.DateFormatSystemLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Session;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Implement the logic of sending email notifications.
 *
 * Notifications older than limit.emails.days.old days are skipped; the rest
 * are grouped as previously unsent (older than 24 hours), from earlier today
 * (older than 3 minutes) and latest.
 */
@Service
public class EmailServiceImpl implements EmailService {
    private static final Logger logger = Logger.getLogger("monitor");
    private static final String PELVEMEX_VMSTORE = "Pelvemex VMstore";
    private static final String PLAIN_SOCKET = "Plain socket";
    private static final String SSL = "SSL";
    private static final String TLS = "TLS";
    private static final String TRUE = "true";
    private static final String MAIL_SMTP_SSL_TRUST = "mail.smtp.ssl.trust";
    /**
     * Used for both the read timeout and the connection timeout, in milliseconds, so a stalled
     * SMTP server fails the send after one minute instead of blocking it.
     */
    private static final int SMTP_TIMEOUT = 60000;

    // If this is true, then skip the following in the footer:
    // * Do not include hostname
    // * Do not include software version, serial number, model number
    // * Do not include the contact info.
    @Value("${test.email}")
    private boolean testEmail = false;

    /**
     * Filled by Spring for the managed bean, or set by hand in getInstance; getEmailFooter reads
     * the contact details through it.
     */
    @Autowired
    private SystemConfigDAO systemConfigDAO;

    /**
     * Holds the singleton built by getInstance, separate from any Spring-created bean.
     */
    private static EmailServiceImpl instance = null;

    protected EmailServiceImpl() {}

    /**
     * Lazily creates one shared instance for callers outside Spring. Because it is built with new,
     * Spring performs no injection on it: the DAO is wired here from the given config class, and
     * testEmail keeps its field default of false. Synchronization keeps concurrent first calls
     * from building two instances.
     */
    public static synchronized EmailServiceImpl getInstance(Class applicationConfigClass) {
        if (instance == null) {
            instance = new EmailServiceImpl();
            instance.systemConfigDAO = SystemConfigDAOImpl.getInstance(applicationConfigClass);
        }
        return instance;
    }

    /**
     * Does nothing for a null or empty list. Headings follow list order and entries are not
     * regrouped, so the caller's ordering decides where each entry lands: an old, a new and then
     * another old notification put the second old one under the Latest heading. Latest entries get
     * no heading unless an earlier heading was already written.
     */
    @Override
    public void createAndSendEmail(List<Notification> notifications, DefaultEmailConfig defaultEmailConfig, NotificationEmailConfig policyEmailConfig) throws EmailException {
        if (CollectionUtils.isNotEmpty(notifications)) {
            int numMessages = 0;
            StringBuffer body = new StringBuffer("\n");
            boolean hasAlerts = false;
            boolean labelledEarlierMessages = false;
            boolean labelledOldMessages = false;
            boolean labelledLatestMessages = false;
            for (Notification notification : notifications) {
                // Too-old notifications add no text and are not counted, so a list made only of
                // them sends nothing.
                if (messageIsTooOld(notification)) {
                    continue;
                }
                // The age ranges do not overlap: over 24 hours is past, more than 3 minutes up to
                // exactly 24 hours is earlier today, and anything 3 minutes old or newer falls to
                // the latest branch.
                if (messageFromThePast(notification)) {
                    if (!labelledOldMessages) {
                        body.append("\n\nPreviously unsent alerts:\n\n");
                    }
                    labelledOldMessages = true;
                } else if (messageFromEarlierToday(notification)) {
                    if (!labelledEarlierMessages) {
                        body.append("\n\nAlerts from earlier today:\n\n");
                    }
                    labelledEarlierMessages = true;
                } else if (!labelledLatestMessages) {
                    if (labelledEarlierMessages || labelledOldMessages) {
                        body.append("\n\nLatest alerts:\n\n");
                    }
                    labelledLatestMessages = true;
                }

                // Each entry reads as "[time] source SEVERITY:message" followed by a blank line;
                // the severity prints as its enum name.
                body.append("[");
                body.append(DateFormatSystemLog.format(notification.getNotifiedtimestamp()));
                body.append("] ");
                body.append(notification.getSource()).append(" ");
                body.append(notification.getSeverity()).append(":");
                body.append(notification.getMessage());
                body.append("\n\n");
                numMessages++;

                // A single ALERT anywhere in the batch makes the whole subject an Alert rather
                // than a Notice.
                if (notification.getSeverity() == Notification.Severity.ALERT) {
                    hasAlerts = true;
                }
            } // for
            // The body starts as a single newline, so a length above 1 means at least one entry
            // was written; when every notification was skipped as too old, no email is sent.
            if (body.length() > 1) {
                body.append("\n\n");
                body.append(getEmailFooter());

                String subject = hasAlerts ? "Alert" : "Notice";
                // numMessages is at least 1 here. For example, one notice gives "Notice from your
                // Pelvemex VMstore", and three notifications with any alert among them give "Alerts
                // from your Pelvemex VMstore".
                subject += (numMessages == 1) ? "" : "s";
                subject += " from your Pelvemex VMstore";
                try {
                    // If the hostname cannot be read, the subject simply ends without it and the
                    // failure is only logged.
                    String hostname = Platform.get().getHostname();
                    subject += " ";
                    subject += hostname;
                } catch (ExecFailedException e) {
                    logger.warn("Failed to get hostname: " + e.toString());
                }
                // Default recipients come from one delimited string; the cc list starts empty and
                // can only be filled by the policy.
                List<String> toAddresses = parseEmailAddresses(defaultEmailConfig.getToAddresses());
                List<String> ccAddresses = Lists.newArrayList();

                // Each policy value replaces the default only when it is non-blank or non-empty. A
                // policy subject replaces the built one whole, dropping the Alert/Notice wording,
                // the plural and the hostname.
                if (policyEmailConfig != null) {
                    subject = StringUtils.isNotBlank(policyEmailConfig.getSubject()) ? policyEmailConfig.getSubject() : subject;
                    toAddresses = CollectionUtils.isNotEmpty(policyEmailConfig.getToAddresses()) ? policyEmailConfig.getToAddresses() : toAddresses;
                    ccAddresses = CollectionUtils.isNotEmpty(policyEmailConfig.getCcAddresses()) ? policyEmailConfig.getCcAddresses() : ccAddresses;
                }

                // SMTP host, ports, security and credentials always come from the default config;
                // only subject and recipients vary per policy.
                sendEmail(subject,
                        body.toString(),
                        toAddresses,
                        ccAddresses,
                        defaultEmailConfig.getFromAddress(),
                        defaultEmailConfig.getSmtpPort(),
                        defaultEmailConfig.getSmtpHost(),
                        defaultEmailConfig.isSsl(),
                        defaultEmailConfig.getSmtpSslPort(),
                        defaultEmailConfig.isTls(),
                        defaultEmailConfig.isUseAuthentication(),
                        defaultEmailConfig.getUsername(),
                        defaultEmailConfig.getPassword());
            }
        }
    }

    /**
     * Returns an empty string when testEmail is set. The two try blocks are independent: a failing
     * platform call drops that line and the remaining hardware lines, but the contact lines are
     * still tried, and a DAO failure drops the contact lines after logging.
     */
    private String getEmailFooter() {
        String body = "";
        if (!testEmail) {
            try {
                body += ("\nHostname: " + Platform.get().getHostname());
                body += ("\nSoftware version: " + Platform.get().getPlatformSoftwareVersion());
                body += ("\nSerial number: " + Platform.get().getSystemSerialNumber());
                body += ("\nModel: " + Platform.get().getHardwareModel());
                body += ("\nChassis: " + Platform.get().getChassisSerialNumber());
            } catch (ExecFailedException e) {
                // ignore
            }

            try {
                body += ("\n\nContact person: " + systemConfigDAO.getValue(Constants.PHONE_HOME_CONTACT_NAME));
                body += ("\nEmail: " + systemConfigDAO.getValue(Constants.PHONE_HOME_CONTACT_EMAIL));
                body += ("\nPhone: " + systemConfigDAO.getValue(Constants.PHONE_HOME_CONTACT_PHONE));
                body += ("\nLocation: " + systemConfigDAO.getValue(Constants.PHONE_HOME_CONTACT_LOCATION));
            } catch (DAOException e) {
                logger.warn("Error reading phone home config parameters from DB", e);
            }
        }
        return body;
    }

    private void sendEmail(String subject, String body, List<String> toAddresses, List<String> ccAddresses, String fromAddress, int smtpPort,
                                  String smtpHost, boolean ssl, int smtpSslPort, boolean tls, boolean useAuthentication, String username, String password)
            throws EmailException {
        // The sender's display name is the hostname, or "Pelvemex VMstore" if the hostname cannot be
        // read.
        String fromName = PELVEMEX_VMSTORE;
        try {
            fromName = Platform.get().getHostname();
        } catch (ExecFailedException e) {
            // ignore
        }
        // Set before the try so the failure log can report the protocol and port that were
        // attempted.
        String usingProtocol = PLAIN_SOCKET;
        int usingPort = smtpPort;
        try {
            Properties props = new Properties();
            props.put("mail.smtp.host", smtpHost);
            // SSL wins when both ssl and tls are set, and only SSL switches to the separate SSL
            // port; TLS upgrades the connection on the plain SMTP port via STARTTLS.
            if (ssl) {
                props.put("mail.smtp.ssl.enable", TRUE);
                usingProtocol = SSL;
                usingPort = smtpSslPort;
            } else if (tls) {
                usingProtocol = TLS;
                props.put("mail.smtp.starttls.enable", TRUE);
            }
            // Both keys get the chosen port, so plain and TLS connections use smtpPort and SSL
            // uses smtpSslPort.
            props.put("mail.smtp.socketFactory.port", Integer.toString(usingPort));
            props.put("mail.smtp.port", Integer.toString(usingPort));

            // if indicated, pass authentication parameters to SMTP.
            if (useAuthentication) {
                props.put("mail.smtp.auth", TRUE);
                props.put("mail.smtp.user", username);
                props.put("mail.smtp.password", password);
            }

            props.put("mail.smtp.timeout", SMTP_TIMEOUT);
            props.put("mail.smtp.connectiontimeout", SMTP_TIMEOUT);

            Session session = Session.getInstance(props);
            SimpleEmail email = new SimpleEmail();
            email.setMailSession(session);
            email.setSubject(subject);
            // An empty recipient list is logged and returns without sending or throwing; a null
            // list ends up as an EmailException through the catch below.
            if (!toAddresses.isEmpty()) {
                for (String toAddr : toAddresses) {
                    email.addTo(toAddr);
                }
                if (CollectionUtils.isNotEmpty(ccAddresses)) {
                    for (String ccAddr : ccAddresses) {
                        email.addCc(ccAddr);
                    }
                }
                // The display name is the hostname, or the fallback chosen above.
                email.setFrom(fromAddress, fromName);
                email.setMsg(body);

                email.send();
                logger.info(String.format("Email sent successfully to SMTP server %s:%d over %s", smtpHost, usingPort, usingProtocol));
            } else {
                logger.info("No email sent, toAddresses is empty");
            }
        } catch (Throwable ex) {
            // Every failure, runtime errors included, leaves as an EmailException: existing ones
            // are rethrown unchanged, and others are wrapped keeping only their message, not the
            // cause.
            logger.debug(String.format("Failed to send email to SMTP server %s:%d over %s", smtpHost, usingPort, usingProtocol));
            if (ex instanceof EmailException) {
                throw (EmailException) ex;
            }
            // otherwise, convert to an EmailException.
            throw new EmailException(ex.getMessage());
        }
    }

    /*
     * Given a set of email addresses separated by a mix of space, comma,
     * and semicolon, break the string into individual email addresses.
     *
     * Blank addresses are ignored.
     */
    List<String> parseEmailAddresses(String addresses) {
        List<String> result = new ArrayList<String>();
        // Null, empty and whitespace-only input return an empty, mutable list.
        if (StringUtils.isBlank(addresses)) {
            return result;
        }
        // Runs of delimiters yield no empty tokens, so "a, b;;c" gives three entries. Tokens are
        // not checked as addresses, and tabs or newlines are not separators.
        StringTokenizer tok = new StringTokenizer(addresses, " ,;", false);
        while (tok.hasMoreElements()) {
            String token = tok.nextToken();
            result.add(token);
        }
        return result;
    }

    /**
     * Determine whether a notification is older than limit.emails.days.old
     * days, in which case it is not emailed.
     */
    public boolean messageIsTooOld(Notification notification) {
        // The limit is read through Constants on every call.
        int limitOldEmailsDays = Constants.getAsInt(Constants.LIMIT_EMAILS_DAYS_OLD);
        // For example, 30 days is 2,592,000,000 ms, which is beyond int range.
        long limitOldEmailsMs = limitOldEmailsDays * Constants.ONE_DAY_IN_MS;
        long currentTimeMs = System.currentTimeMillis();
        // Strictly greater than, so a notification exactly at the limit is still sent; a timestamp
        // in the future gives a negative age and is never too old.
        return (currentTimeMs - notification.getNotifiedtimestamp().getTime()) > limitOldEmailsMs;
    }

    /**
     * Determine whether a notification went off more than 3 minutes but no
     * more than 24 hours ago.
     */
    public boolean messageFromEarlierToday(Notification notification) {
        final long LOW_MS = 3 * Constants.ONE_MIN_IN_MS;
        final long HIGH_MS = Constants.ONE_DAY_IN_MS;
        final long currentTimeMs = System.currentTimeMillis();
        final long elapsed = (currentTimeMs - notification.getNotifiedtimestamp().getTime());
        // At exactly 3 minutes this is false and at exactly 24 hours it is true, so the 24-hour
        // boundary belongs to this group rather than to messageFromThePast.
        return (LOW_MS < elapsed) && (elapsed <= HIGH_MS);
    }

    /**
     * Determine whether a notification went off more than 24 hours ago.
     */
    public boolean messageFromThePast(Notification notification) {
        final long DT_MS = Constants.ONE_DAY_IN_MS;
        final long currentTimeMs = System.currentTimeMillis();
        final long elapsed = (currentTimeMs - notification.getNotifiedtimestamp().getTime());
        // Strictly greater, so the 24-hour mark itself is left to messageFromEarlierToday;
        // together the two predicates split every age above 3 minutes with no gap or overlap.
        return elapsed > DT_MS;
    }
}
