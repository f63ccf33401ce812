/*
 * Turns incoming log events and alert state changes into stored notification rows: user/UI
 * notifications through notificationsDAO, queued SNMP traps through snmpNotificationsDAO and
 * support notifications through supportNotificationsDAO. For each input a message text and a
 * source string are built, and the message is prefixed with the maintenance tag when
 * AlertCacheManager reports maintenance mode, unless it is the maintenance start message itself. A
 * notification policy is then looked up by alert policy id, falling back to severity; a found
 * policy is handed to a private overload that decides which rows to write, otherwise configured
 * default lists decide. Every insert is preceded by a lookup on the same key, so a repeated call
 * for the same message and timestamp adds no second row. For alerts, the event cache of the
 * current state is emptied afterwards and the alert is written back to the cache and the database.
 */
package com.pelvemex.alertmgmt.notification;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.pelvemex.alertmgmt.Constants;
import com.pelvemex.alertmgmt.alert.Alert;
import com.pelvemex.alertmgmt.alert.AlertCacheManager;
import com.pelvemex.alertmgmt.alert.policy.AlertPolicy;
import com.pelvemex.alertmgmt.alert.policy.AlertState;
import com.pelvemex.alertmgmt.alert.policy.Severity;
import com.pelvemex.alertmgmt.dao.AlertsDAO;
import com.pelvemex.alertmgmt.dao.NotificationPoliciesDAO;
import com.pelvemex.alertmgmt.dao.NotificationsDAO;
import com.pelvemex.alertmgmt.dao.SnmpNotificationsDAO;
import com.pelvemex.alertmgmt.dao.SupportMessagesDAO;
import com.pelvemex.alertmgmt.dao.SupportNotificationsDAO;
import com.pelvemex.alertmgmt.dao.UserMessagesDAO;
import com.pelvemex.alertmgmt.dao.impl.AlertsDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.NotificationPoliciesDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.NotificationsDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.SnmpNotificationsDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.SupportMessagesDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.SupportNotificationsDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.UserMessagesDAOImpl;
import com.pelvemex.alertmgmt.event.Event;
import com.pelvemex.alertmgmt.event.EventType;
import com.pelvemex.alertmgmt.exception.DAOException;
import com.pelvemex.alertmgmt.mail.EmailService;
import com.pelvemex.platform.ExecFailedException;
import com.pelvemex.platform.Platform;
import com.pelvemex.util.DateFormatSystemLog;
import com.pelvemex.util.Utils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Create user/support notifications for incoming events checking against policy
 * rules.
 *
 */
@Component
public class NotificationPolicyProcessor {

	/**
	 * Shared "monitor" logger; the message-building code is guarded by isDebugEnabled so the
	 * string concatenation is skipped when debug is off.
	 */
	private static final Logger logger = Logger.getLogger("monitor");

	@Autowired
	private UserMessagesDAO userMessagesDAO;

	@Autowired
	private SupportMessagesDAO supportMessagesDAO;

	@Autowired
	private AlertsDAO alertsDAO;

	@Autowired
	private SnmpNotificationsDAO snmpNotificationsDAO;

	@Autowired
	private NotificationsDAO notificationsDAO;

	@Autowired
	private SupportNotificationsDAO supportNotificationsDAO;

	@Autowired
	private NotificationPoliciesDAO notificationPoliciesDAO;

	@Autowired
	private EmailService emailService;

	/**
	 * Message ids of USER_NOTICE events that also get a support notification; read only by
	 * isMessageInMitigationList, and an id matches only when it equals an entry.
	 */
	@Value("${notice.mitigation.white.list}")
	private String[] noticeMitigationWhiteList;

	/**
	 * Each severity has a trigger and a clear array of notification kinds, compared against
	 * Constants.NOTIFICATION_UI, NOTIFICATION_USER_EMAIL, NOTIFICATION_SNMP and
	 * NOTIFICATION_SUPPORT_EMAIL. getDefaultNotifications picks one pair by severity and one side
	 * by state. The UI, email and SNMP kinds are consulted only when no notification policy
	 * exists, while the support email kind is checked in every case.
	 */
	@Value("${alert.critical.trigger.notifications}")
	private String[] criticalAlertsTriggerNotifications;

	@Value("${alert.critical.clear.notifications}")
	private String[] criticalAlertsClearNotifications;

	@Value("${alert.error.trigger.notifications}")
	private String[] errorAlertsTriggerNotifications;

	@Value("${alert.error.clear.notifications}")
	private String[] errorAlertsClearNotifications;

	@Value("${alert.warning.trigger.notifications}")
	private String[] warnAlertsTriggerNotifications;

	@Value("${alert.warning.clear.notifications}")
	private String[] warnAlertsClearNotifications;

	@Value("${alert.informational.trigger.notifications}")
	private String[] infoAlertsTriggerNotifications;

	@Value("${alert.informational.clear.notifications}")
	private String[] infoAlertsClearNotifications;

	@Value("${alert.support_only.trigger.notifications}")
	private String[] supportOnlyAlertsTriggerNotifications;

	@Value("${alert.support_only.clear.notifications}")
	private String[] supportOnlyAlertsClearNotifications;

	/**
	 * Lazily created singleton used by getInstance; it is wired by hand and is a separate object
	 * from any Spring-managed bean of this class.
	 */
	private static NotificationPolicyProcessor instance = null;

	/**
	 * private constructor.
	 */
	private NotificationPolicyProcessor() {
	}

	/**
	 * Returns the NotificationPolicyProcessor instance.
	 *
	 * @return NotificationPolicyProcessor instance of the class
	 */
	public static synchronized NotificationPolicyProcessor getInstance(Class applicationConfigClass) {
		// Synchronized, so concurrent first calls still create one instance. The class argument is
		// used only on the first call; later calls return the existing instance whatever they
		// pass.
		if (instance == null) {
			instance = new NotificationPolicyProcessor();
			// Every DAO is obtained from its own getInstance with the same configuration class,
			// because @Autowired does not apply to an object built with new.
			instance.userMessagesDAO = UserMessagesDAOImpl.getInstance(applicationConfigClass);
			instance.supportMessagesDAO = SupportMessagesDAOImpl.getInstance(applicationConfigClass);
			instance.alertsDAO = AlertsDAOImpl.getInstance(applicationConfigClass);
			instance.snmpNotificationsDAO = SnmpNotificationsDAOImpl.getInstance(applicationConfigClass);
			instance.notificationsDAO = NotificationsDAOImpl.getInstance(applicationConfigClass);
			instance.notificationPoliciesDAO = NotificationPoliciesDAOImpl.getInstance(applicationConfigClass);
			instance.supportNotificationsDAO = SupportNotificationsDAOImpl.getInstance(applicationConfigClass);
			// The @Value arrays are likewise filled from Constants, so both the Spring path and
			// the singleton path see the same configuration keys.
			instance.noticeMitigationWhiteList = Constants.getAsArray(Constants.NOTICE_MITIGATION_WHITE_LIST);
			instance.criticalAlertsTriggerNotifications = Constants
					.getAsArray(Constants.CRITICAL_ALERT_TRIGGER_NOTIFICATIONS);
			instance.criticalAlertsClearNotifications = Constants.getAsArray(Constants.CRITICAL_ALERT_CLEAR_NOTIFICATIONS);
			instance.errorAlertsTriggerNotifications = Constants.getAsArray(Constants.ERROR_ALERT_TRIGGER_NOTIFICATIONS);
			instance.errorAlertsClearNotifications = Constants.getAsArray(Constants.ERROR_ALERT_CLEAR_NOTIFICATIONS);
			instance.warnAlertsTriggerNotifications = Constants.getAsArray(Constants.WARN_ALERT_TRIGGER_NOTIFICATIONS);
			instance.warnAlertsClearNotifications = Constants.getAsArray(Constants.WARN_ALERT_CLEAR_NOTIFICATIONS);
			instance.infoAlertsTriggerNotifications = Constants
					.getAsArray(Constants.INFO_ALERT_TRIGGER_NOTIFICATIONS);
			instance.infoAlertsClearNotifications = Constants.getAsArray(Constants.INFO_ALERT_CLEAR_NOTIFICATIONS);
			instance.supportOnlyAlertsTriggerNotifications = Constants
					.getAsArray(Constants.SUPPORT_ONLY_ALERT_TRIGGER_NOTIFICATIONS);
			instance.supportOnlyAlertsClearNotifications = Constants
					.getAsArray(Constants.SUPPORT_ONLY_ALERT_CLEAR_NOTIFICATIONS);
		}
		return instance;
	}

	/**
	 * Process incoming event to determine if any notifications need to be
	 * created.
	 *
	 * @param event
	 *            input event
	 */
	public void createNotifications(Event event) {
		// A null event is ignored and nothing is written.
		if (event != null) {
			// The event's message id is used as the alert policy id. When no policy matches, the
			// fallback is keyed by the strings "ALERT", "NOTICE" or "AUDIT"; any other event type
			// queries with an empty string.
			NotificationPolicy notificationPolicy = notificationPoliciesDAO
					.getByAlertPolicyId(event.getMessageId());
			if (notificationPolicy == null) {
				String severity = "";
				if (event.getType() == EventType.USER_ALERT) {
					severity = "ALERT";
				} else if (event.getType() == EventType.USER_NOTICE) {
					severity = "NOTICE";
				} else if (event.getType() == EventType.USER_AUDIT) {
					severity = "AUDIT";
				}
				notificationPolicy = notificationPoliciesDAO.getByAlertSeverity(severity);
			}

			// compose details
			StringBuffer msgBuffer = new StringBuffer(event.getMessageId()).append(": ");
			if (event.getType() == EventType.USER_ALERT) {
				msgBuffer.append("Alert was TRIGGERED.\n");
				msgBuffer.append(Constants.ALERT_DESC).append(event.getDesc());
				if (StringUtils.isNotEmpty(event.getAffected())) {
					msgBuffer.append(", ").append(event.getAffected());
				}
				msgBuffer.append("\n");
				if (StringUtils.isNotEmpty(event.getAction())) {
					msgBuffer.append(Constants.ALERT_ACTION).append(event.getAction()).append("\n");
				}

			} else {
				msgBuffer.append(event.getDesc());
			}
			String notificationMsg = msgBuffer.toString();
			// Maintenance mode is judged at the event's own timestamp, not at the current time, so
			// a late-processed event is tagged by when it happened.
			boolean isMaintenanceModeOn = AlertCacheManager.isInMaintenanceMode(event.getTimestamp());
			// The message announcing the start of maintenance is left untagged even though
			// maintenance is already on at that moment.
			if (isMaintenanceModeOn && !isMaintenanceModeStartMessage(notificationMsg)) {
				notificationMsg = Constants.IN_MAINENANCE_MODE_TAG + " " + notificationMsg;
			}
			String source = buildEventSource(event);

			// With a policy, the private overload decides which rows to write. Without one, only
			// USER_NOTICE and USER_ALERT get a UI notification, USER_ALERT also gets a queued SNMP
			// row, and USER_AUDIT gets nothing here.
			if (notificationPolicy != null) {
				createNotifications(notificationPolicy, event, notificationMsg, source);
			} else {
				if (event.getType() == EventType.USER_NOTICE || event.getType() == EventType.USER_ALERT) {
					// Deduplication is by full message text plus event timestamp, so processing
					// the same event twice leaves a single row.
					Notification notification = notificationsDAO.getByMessageAndTimestamp(notificationMsg,
							event.getTimestamp());
					if (notification == null) {
						Notification.Severity severity = (event.getType() == EventType.USER_ALERT)
								? Notification.Severity.ALERT
								: Notification.Severity.NOTICE;
						notification = new Notification(notificationMsg, source, severity, event.getTimestamp(),
								event.getTimestamp());
						notificationsDAO.insert(notification);
					}

					if (event.getType() == EventType.USER_ALERT) {
						// SNMP rows are deduplicated by message id and timestamp rather than by
						// text, so two different texts with the same id and time share one trap.
						SnmpNotification snmpNotification = snmpNotificationsDAO
								.getByMessageIdAndTimestamp(event.getMessageId(), event.getTimestamp());
						if (snmpNotification == null) {
							snmpNotification = new SnmpNotification(event.getMessageId(), notificationMsg,
									event.getTimestamp(), SnmpNotification.State.QUEUED);
							snmpNotificationsDAO.insert(snmpNotification);
						}
					}
				}
			}

			// Support notifications for USER_ALERT are written whether or not a policy exists and
			// even when that policy disables notifications, because this code runs after the
			// policy branch.
			if (event.getType() == EventType.USER_ALERT) {
				Notification notification = supportNotificationsDAO
						.getByMessageAndTimestamp(notificationMsg, event.getTimestamp());
				if (notification == null) {
					notification = new Notification(notificationMsg, source,
							Notification.Severity.ALERT, event.getTimestamp(),
							event.getTimestamp());
					supportNotificationsDAO.insert(notification);
				}
			}

			// USER_NOTICE events reach support only when their message id is whitelisted; the
			// lookup again prevents a duplicate for the same text and time.
			if (event.getType() == EventType.USER_NOTICE && isMessageInMitigationList(event.getMessageId())) {
				Notification notification = supportNotificationsDAO
						.getByMessageAndTimestamp(notificationMsg, event.getTimestamp());
				if (notification == null) {
					notification = new Notification(notificationMsg, source,
							Notification.Severity.NOTICE, event.getTimestamp(),
							event.getTimestamp());
					supportNotificationsDAO.insert(notification);
				}
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Default event processing completed for event with id = " + event.getId()
						+ " and event type = " + event.getType());
			}
		}
	}

	/**
	 * Create notifications of type : Notification, SnmpNotification or email
	 * based on the input custom user based notification policy.
	 *
	 * @param notificationPolicy
	 *            user based custom notification policy
	 * @param event
	 *            input pelvemex event
	 * @param notificationMsg
	 *            notification message
	 */
	private void createNotifications(NotificationPolicy notificationPolicy, Event event, String notificationMsg,
			String source) {

		// A null policy or event, or a blank message, writes nothing. The public caller always
		// passes a non-blank message, since it begins with the message id and ": ".
		if (notificationPolicy != null && event != null && StringUtils.isNotBlank(notificationMsg)) {
			// A disabled policy only logs; the caller's support-notification steps still run for
			// the same event.
			if (notificationPolicy.getNotificationEnabled()) {
				// UI-only mode writes one notification stamped with the policy id and skips SNMP
				// and all email handling.
				if (notificationPolicy.getUiNotificationOnly()) {
					Notification notification = notificationsDAO.getByMessageAndTimestamp(notificationMsg,
							event.getTimestamp());
					if (notification == null) {
						Notification.Severity severity = (event.getType() == EventType.USER_ALERT)
								? Notification.Severity.ALERT
								: Notification.Severity.NOTICE;
						notification = new Notification(notificationMsg, source, severity, event.getTimestamp(),
								event.getTimestamp());
						notification.setNotificationPolicyId(notificationPolicy.getId());
						notificationsDAO.insert(notification);
					}

				} else {
					// Otherwise SNMP is queued when the policy enables traps, independent of the
					// email settings below.
					if (notificationPolicy.getSnmpTrapEnabled()) {
						SnmpNotification snmpNotification = snmpNotificationsDAO
								.getByMessageIdAndTimestamp(event.getMessageId(), event.getTimestamp());
						if (snmpNotification == null) {
							snmpNotification = new SnmpNotification(event.getMessageId(), notificationMsg,
									event.getTimestamp(), SnmpNotification.State.QUEUED);
							snmpNotificationsDAO.insert(snmpNotification);
						}
					}

					NotificationEmailConfig emailConfig = notificationPolicy.getEmailNotificationConfig();
					// Email config cases: null gives a notification without a policy id; enabled
					// gives one carrying the policy id; disabled with traps on gives the processed
					// row below; disabled with traps off gives no UI notification at all.
					if (emailConfig == null || emailConfig.getEnabled()) {
						Notification notification = notificationsDAO.getByMessageAndTimestamp(notificationMsg,
								event.getTimestamp());
						if (notification == null) {
							Notification.Severity severity = (event.getType() == EventType.USER_ALERT)
									? Notification.Severity.ALERT
									: Notification.Severity.NOTICE;
							notification = new Notification(notificationMsg, source, severity, event.getTimestamp(),
									event.getTimestamp());
							if (emailConfig != null) {
								notification.setNotificationPolicyId(notificationPolicy.getId());
							}
							notificationsDAO.insert(notification);
						}
					}

					if (emailConfig != null) {
						// With email off but traps on, a notification row is still stored, but it
						// is already marked processed. The earlier lookup makes this a no-op when
						// a row for the same text and time exists.
						if (!emailConfig.getEnabled() && notificationPolicy.getSnmpTrapEnabled()) {
							Notification notification = notificationsDAO.getByMessageAndTimestamp(notificationMsg,
									event.getTimestamp());
							if (notification == null) {
								Notification.Severity severity = (event.getType() == EventType.USER_ALERT)
										? Notification.Severity.ALERT
										: Notification.Severity.NOTICE;
								notification = new Notification(notificationMsg, source, severity, event.getTimestamp(),
										event.getTimestamp());
								notification.setProcessed(true);
								notificationsDAO.insert(notification);
							}
						}
					}
				}
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("Notification policy " + notificationPolicy
							+ " has disabled all user notifications for event = " + event);
				}
			}
		}
	}

	/**
	 * Create user and support notifications corresponding to an input alert.
	 *
	 * @param alert input alert
	 * @param isRepeatNotification boolean flag indicating if it's a repeat notification
	 */
	public void createNotifications(Alert alert, boolean isRepeatNotification) {
		// A null alert, or an alert whose policy is not in AlertCacheManager, is skipped entirely,
		// and in that case the caches are not emptied and the alert is not written back.
		if (alert != null) {
			String alertPolicyId = alert.getPolicyId();
			AlertPolicy alertPolicy = AlertCacheManager.getAlertPolicyForPolicyId(alertPolicyId);
			if (alertPolicy != null) {
				// Example: an ERROR policy whose alert is CLEARED takes
				// errorAlertsClearNotifications; see getDefaultNotifications.
				String[] defaultNotifications = getDefaultNotifications(alert.getCurrentState(),
						alertPolicy.getSeverity());
				// One timestamp taken now serves as the maintenance check time, the creation time
				// and the deduplication key for the default rows in this call. Calls in different
				// milliseconds therefore produce separate rows even for identical text.
				Timestamp notificationTs = new Timestamp(System.currentTimeMillis());
				String message = buildNotificationMessage(alert, alertPolicy, isRepeatNotification);
				boolean isMaintenanceModeOn = AlertCacheManager.isInMaintenanceMode(notificationTs);
				if (isMaintenanceModeOn && !isMaintenanceModeStartMessage(message)) {
					message = Constants.IN_MAINENANCE_MODE_TAG + " " + message;
				}

				String source = "";
				// The source becomes "hostname#controllerId" followed by a space and the service
				// name; if the platform call throws ExecFailedException, only the service name is
				// used.
				try {
					source = new StringBuffer(Platform.get().getHostname()).append("#")
							.append(Platform.get().getControllerId()).append(" ").append(Constants.ALERT_SERVICE_NAME).toString();
				} catch (ExecFailedException e) {
					source = Constants.ALERT_SERVICE_NAME;
				}
				// Lookup order: a policy bound to this alert policy id first, then one bound to
				// the severity name such as "CRITICAL".
				NotificationPolicy notificationPolicy = notificationPoliciesDAO.getByAlertPolicyId(alertPolicyId);
				if (notificationPolicy == null) {
					notificationPolicy = notificationPoliciesDAO
							.getByAlertSeverity(alertPolicy.getSeverity().toString());
				}
				if (notificationPolicy != null) {
					createNotifications(notificationPolicy, alert, alertPolicy, message, source);
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("No custom notification policy found for alert policy ID = " + alertPolicyId
								+ ", default notifications =  " + ArrayUtils.toString(defaultNotifications) + " will be generated");
					}

					// A UI notification is created when the defaults list either user email or UI;
					// both kinds map to the same stored row.
					if (Utils.contains(defaultNotifications, Constants.NOTIFICATION_USER_EMAIL) || Utils.contains(defaultNotifications, Constants.NOTIFICATION_UI)) {
						Notification notification = notificationsDAO.getByMessageAndTimestamp(message, notificationTs);
						if (notification == null) {
							Notification.Severity severity = getNotificationSeverity(
									alertPolicy.getSeverity());
							notification = new Notification(message, source, severity, notificationTs, notificationTs);
							notification.setAlertId(alert.getId());
							notification.setAlertState(alert.getCurrentState());
							notificationsDAO.insert(notification);
						}
					}

					// The SNMP text has newlines replaced by spaces, and its deduplication key is
					// the alert policy id plus this call's timestamp.
					if (Utils.contains(defaultNotifications, Constants.NOTIFICATION_SNMP)) {
						SnmpNotification snmpNotification = snmpNotificationsDAO
								.getByMessageIdAndTimestamp(alert.getPolicyId(), notificationTs);
						if (snmpNotification == null) {
							snmpNotification = new SnmpNotification(alert.getPolicyId(), message.replaceAll("\n", " "),
									notificationTs, SnmpNotification.State.QUEUED);
							snmpNotification.setAlertId(alert.getId());
							snmpNotification.setAlertState(alert.getCurrentState());
							snmpNotificationsDAO.insert(snmpNotification);
						}

						// When SNMP is the only user-side default, a notification row is still
						// stored, but it is already marked processed, mirroring the policy path
						// where email is off and traps are on.
						if (!Utils.contains(defaultNotifications, Constants.NOTIFICATION_USER_EMAIL)
								&& !Utils.contains(defaultNotifications, Constants.NOTIFICATION_UI)) {
							Notification notification = notificationsDAO.getByMessageAndTimestamp(message,
									notificationTs);
							if (notification == null) {
								Notification.Severity severity = getNotificationSeverity(
										alertPolicy.getSeverity());
								notification = new Notification(message, source, severity, notificationTs,
										notificationTs);
								notification.setProcessed(true);
								notification.setAlertId(alert.getId());
								notification.setAlertState(alert.getCurrentState());
								notificationsDAO.insert(notification);
							}
						}
					}
				}

				// Support notifications follow the default list even when a custom policy handled
				// the user side, and they are always stored with ALERT severity.
				if (Utils.contains(defaultNotifications, Constants.NOTIFICATION_SUPPORT_EMAIL)) {
					Notification notification = supportNotificationsDAO.getByMessageAndTimestamp(message,
							notificationTs);
					if (notification == null) {
						notification = new Notification(message, source,
								Notification.Severity.ALERT, notificationTs,
								notificationTs);
						notification.setAlertId(alert.getId());
						notification.setAlertState(alert.getCurrentState());
						supportNotificationsDAO.insert(notification);
					}
				}

				// The event cache of the current state is emptied only after
				// buildNotificationMessage has read it. Moving this earlier would drop the event
				// lines from the message; any state other than these two leaves both caches
				// untouched.
				if (alert.getCurrentState() == AlertState.TRIGGERED) {
					alert.emptyTriggeredStateEventCache();
				} else if (alert.getCurrentState() == AlertState.CLEARED) {
					alert.emptyClearedStateEventCache();
				}

				// update alert cache and DB as alert state has been updated
				updateAlert(alert);
			}
		}
	}

	/**
	 * Create user and support based notifications for the input alert.
	 *
	 * @param alert
	 *            Underlying alert that has been triggered or cleared.
	 */
	public void createNotifications(Alert alert) {
		// Equivalent to the two-argument form with a first-time, non-repeat message wording.
		createNotifications(alert, false);
	}

	/**
	 * Create notifications of type : Notification, SnmpNotification or email
	 * based on the input custom user based notification policy.
	 *
	 * @param notificationPolicy
	 *            user based custom notification policy
	 * @param alert
	 *            underlying alert object for which the notification is to be
	 *            created
	 * @param alertPolicy
	 *            actual policy which triggered the alert
	 * @param notificationMessage
	 *            notification message
	 * @param source
	 * 			  source of the notification
	 */
	private void createNotifications(NotificationPolicy notificationPolicy, Alert alert, AlertPolicy alertPolicy,
			String notificationMessage, String source) {

		// Same decision tree as the event overload. The differences are that rows carry the alert
		// id and state, severity comes from getNotificationSeverity, and SNMP is keyed by the
		// alert policy's id.
		if (notificationPolicy != null && alertPolicy != null && alert != null
				&& StringUtils.isNotBlank(notificationMessage)) {
			// A fresh timestamp is taken here, so it can differ from the caller's timestamp by a
			// few milliseconds. Deduplication in this method compares against this value only.
			Timestamp notificationTs = new Timestamp(System.currentTimeMillis());
			if (notificationPolicy.getNotificationEnabled()) {
				if (notificationPolicy.getUiNotificationOnly()) {
					Notification notification = notificationsDAO.getByMessageAndTimestamp(notificationMessage,
							notificationTs);
					if (notification == null) {
						Notification.Severity severity = getNotificationSeverity(
								alertPolicy.getSeverity());
						notification = new Notification(notificationMessage, source, severity, notificationTs,
								notificationTs);
						notification.setNotificationPolicyId(notificationPolicy.getId());
						notification.setAlertId(alert.getId());
						notification.setAlertState(alert.getCurrentState());
						notificationsDAO.insert(notification);
					}
				} else {
					if (notificationPolicy.getSnmpTrapEnabled()) {
						SnmpNotification snmpNotification = snmpNotificationsDAO
								.getByMessageIdAndTimestamp(alertPolicy.getId(), notificationTs);
						if (snmpNotification == null) {
							// Here newlines are removed outright rather than replaced by spaces,
							// so "text.\nDescription" becomes "text.Description".
							snmpNotification = new SnmpNotification(alertPolicy.getId(),
									notificationMessage.replaceAll("\n", ""), notificationTs,
									SnmpNotification.State.QUEUED);
							snmpNotification.setAlertId(alert.getId());
							snmpNotification.setAlertState(alert.getCurrentState());
							snmpNotificationsDAO.insert(snmpNotification);
						}
					}

					NotificationEmailConfig emailConfig = notificationPolicy.getEmailNotificationConfig();
					// The null, enabled, disabled-with-traps and disabled-without-traps email
					// cases behave exactly as in the event overload.
					if (emailConfig == null || emailConfig.getEnabled()) {
						Notification notification = notificationsDAO.getByMessageAndTimestamp(notificationMessage,
								notificationTs);
						if (notification == null) {
							Notification.Severity severity = getNotificationSeverity(
									alertPolicy.getSeverity());
							notification = new Notification(notificationMessage, source, severity, notificationTs,
									notificationTs);
							notification.setAlertId(alert.getId());
							notification.setAlertState(alert.getCurrentState());
							if (emailConfig != null) {
								notification.setNotificationPolicyId(notificationPolicy.getId());
							}
							notificationsDAO.insert(notification);
						}
					}
					if (emailConfig != null) {
						if (!emailConfig.getEnabled() && notificationPolicy.getSnmpTrapEnabled()) {
							Notification notification = notificationsDAO.getByMessageAndTimestamp(notificationMessage,
									notificationTs);
							if (notification == null) {
								Notification.Severity severity = getNotificationSeverity(
										alertPolicy.getSeverity());
								notification = new Notification(notificationMessage, source, severity, notificationTs,
										notificationTs);
								notification.setProcessed(true);
								notification.setAlertId(alert.getId());
								notification.setAlertState(alert.getCurrentState());
								notificationsDAO.insert(notification);
							}
						}
					}
				}
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("Notification policy " + notificationPolicy
							+ " has disabled all user notifications for alert with policy id = " + alertPolicy.getId());
				}
			}
		}
	}

	/**
	 * Returns true if the messageId is present in the mitigation list.
	 *
	 * @param messageId
	 *            Input messageId for which it's to be determined if it's present
	 *            in the mitigation whitelist.
	 * @return true if the input messageId is present in the mitigation whitelist
	 */
	private boolean isMessageInMitigationList(String messageId) {
		// A null or blank id returns false without consulting the whitelist.
		if (StringUtils.isNotBlank(messageId)) {
			return Utils.contains(noticeMitigationWhiteList, messageId);
		}
		return false;
	}

	/**
	 * Update alert in the cache if present and persist the same to DB.
	 *
	 * @param alert input alert
	 */
	private void updateAlert(Alert alert) {
		if (alert != null) {
			String alertPolicyId = alert.getPolicyId();
			// A cache entry for the policy itself is replaced directly. Otherwise only an existing
			// entry in the per-source-object map is replaced; an alert missing from both places is
			// never added to the cache.
			if (AlertCacheManager.getAlertForPolicyId(alertPolicyId) != null) {
				// for alert matching a policy
				AlertCacheManager.setAlertForPolicyId(alertPolicyId, alert);
			} else {
				Map<String, Alert> srcObjAlertMap = AlertCacheManager.getSrcObjAlertsMapForPolicyId(alertPolicyId);
				String srcObjId = alert.getSourceObject();
				if (srcObjAlertMap != null && StringUtils.isNotBlank(srcObjId)
						&& srcObjAlertMap.get(srcObjId) != null) {
					srcObjAlertMap.put(srcObjId, alert);
				}
			}
			// The database update is attempted even when the cache held no entry. A DAOException
			// is logged and not rethrown, so notification creation is not rolled back by a failed
			// update.
			try {
				alertsDAO.update(alert);
			} catch (DAOException e) {
				logger.error("Error updating alert in the DB", e);
			}
		}
	}

	/**
	 * Build notification message taking into account the current state of the
	 * alert and the associated state expression.
	 *
	 * @param alert input alert for which message needs to be built
	 * @param alertPolicy associated policy rule for the alert
	 * @param isRepeatNotification boolean flag indicating if it's a repeat notification
	 * @return notification message
	 */
	private String buildNotificationMessage(Alert alert, AlertPolicy alertPolicy, boolean isRepeatNotification) {

		// If the alert or the policy is null, the buffer stays empty and the method returns an
		// empty string.
		StringBuffer notificationMsg = new StringBuffer();
		String stateRelatedMsg = "";
		String actionMsg = "";

		if (alert != null && alertPolicy != null) {
			AlertState state = alert.getCurrentState();
			List<Alert.EventInfo> eventInfoList = Lists.newArrayList();

			// Example first line: "P1: Disk usage for object 'vol1' was TRIGGERED. \n". The object
			// clause is omitted when the source object is blank.
			notificationMsg.append(alert.getPolicyId()).append(": ").append(alert.getPolicyName());
			if (StringUtils.isNotBlank(alert.getSourceObject())) {
				notificationMsg.append(" for object '").append(alert.getSourceObject()).append("'");
			}
			
			// A repeat notification reports how long the alert has held its state, using
			// Date.toString of the last state change time.
			if(isRepeatNotification){
				Date stateChangeDate = new Date(alert.getLastStateChangeTimeInMs());
				notificationMsg.append(" has been in ").append(state.toString()).append(" state since ").append(stateChangeDate).append(". \n");
			}
			else{
				notificationMsg.append(" was ").append(state.toString()).append(". \n");
			}
			
			// Only TRIGGERED and CLEARED supply event lines, description and action; any other
			// state yields just the first line.
			if (state == AlertState.TRIGGERED) {
				eventInfoList = alert.getTriggeredStateEventInfoCache();
				stateRelatedMsg = alertPolicy.getTriggeredStateExpression().getMessage();
				actionMsg = alertPolicy.getTriggeredStateExpression().getAction();
			} else if (state == AlertState.CLEARED) {
				eventInfoList = alert.getClearedStateEventInfoCache();
				stateRelatedMsg = alertPolicy.getClearedStateExpression().getMessage();
				actionMsg = alertPolicy.getClearedStateExpression().getAction();
			}

			if (StringUtils.isNotBlank(stateRelatedMsg)) {
				notificationMsg.append(Constants.ALERT_DESC).append(stateRelatedMsg).append("\n");
			}
			if (StringUtils.isNotBlank(actionMsg)) {
				notificationMsg.append(Constants.ALERT_ACTION).append(actionMsg).append("\n");
			}

			// The header line is added only when event info exists, even though some of those
			// events may later fail to load.
			if (CollectionUtils.isNotEmpty(eventInfoList)) {
				notificationMsg.append("\nFollowing log events are applicable to the alert's state: \n");
			}

			// load events corresponding to the event info objects from the DB
			List<Event> events = new ArrayList<Event>();
			try {
				// User event types are read through userMessagesDAO and every other type through
				// supportMessagesDAO; ids with no stored row are skipped.
				for (Alert.EventInfo eventInfo : eventInfoList) {
					if ((eventInfo.getType() == EventType.USER_ALERT) || (eventInfo.getType() == EventType.USER_NOTICE)
							|| (eventInfo.getType() == EventType.USER_AUDIT)) {
						Event userEvent = userMessagesDAO.getByIdAndType(eventInfo.getId(), eventInfo.getType());
						if (userEvent != null) {
							events.add(userEvent);
						}
					} else {
						Event supportEvent = supportMessagesDAO.getByIdAndType(eventInfo.getId(), eventInfo.getType());
						if (supportEvent != null) {
							events.add(supportEvent);
						}
					}
				}
			} catch (Exception e) {
				// Any exception, including one raised while iterating a null cache list, stops
				// loading but keeps the events already gathered, so the message is still produced.
				logger.error("Exception while loading events corresponding to the event info objects from the DB", e);
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Removing duplicate events for notification purposes for alert ID = " + alert.getId());
			}
			// The result is a HashSet, so the event lines below come out in hash order, not in
			// sorted or chronological order.
			Set<Event> uniqueEvents = removeDuplicateEvents(events);

			for (Event event : uniqueEvents) {
				String timestampStr = DateFormatSystemLog.format(event.getTimestamp());
				String source = buildEventSource(event);
				// Each line has the form "[formatted time] source MSGID: desc", followed by ",
				// affected" and ", action" when present.
				notificationMsg.append("[").append(timestampStr).append("] ").append(source).append(" ")
						.append(event.getMessageId()).append(": ").append(event.getDesc());
				if (StringUtils.isNotBlank(event.getAffected())) {
					notificationMsg.append(", ").append(event.getAffected());
				}
				if (StringUtils.isNotBlank(event.getAction())) {
					notificationMsg.append(", ").append(event.getAction());
				}
				notificationMsg.append("\n");
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Generated notification message = " + notificationMsg + " for alert with ID = "
					+ alert.getId());
		}
		return notificationMsg.toString();
	}

	/**
	 * Removes duplicate events from the input list. The events are sorted by
	 * message id, object id, type, description, state, controller, action and
	 * affected object, and of each run of consecutive equivalent events only
	 * the last one is kept.
	 * 
	 * @param events list of events
	 * 
	 * @return unique events
	 */
	protected Set<Event> removeDuplicateEvents(List<Event> events) {
		// A null or empty input returns an empty set.
		Set<Event> eventSet = new HashSet<Event>();

		if (CollectionUtils.isNotEmpty(events)) {
			// Sorting happens in place, so the caller's list is reordered. Events equal on all
			// listed fields become adjacent; the type is compared by its string name, and null
			// optional fields sort first.
			Collections.sort(events, new Comparator<Event>() {
				@Override
				public int compare(final Event event1, final Event event2) {
					if (event1 == event2) {
						return 0;
					} else {
						return ComparisonChain.start()
								.compare(event1.getMessageId(), event2.getMessageId())
								.compare(event1.getObjId(), event2.getObjId(), Ordering.natural().nullsFirst())
								.compare(event1.getType().toString(), event2.getType().toString())
								.compare(event1.getDesc(), event2.getDesc(), Ordering.natural().nullsFirst())
								.compare(event1.getState(), event2.getState(), Ordering.natural().nullsFirst())
								.compare(event1.getController(), event2.getController(), Ordering.natural().nullsFirst())
								.compare(event1.getAction(), event2.getAction(), Ordering.natural().nullsFirst())
								.compare(event1.getAffected(), event2.getAffected(), Ordering.natural().nullsFirst())
								.result();
					}
				}
			});

			// Only neighbours are compared with equivalent, and an event is kept when the next one
			// differs. Example: sorted [A, A2, B] with A equivalent to A2: at i=1 A is dropped, at
			// i=2 A2 is kept, and after the loop B is added, giving {A2, B}.
			Event prevEvent = events.get(0);
			for (int i = 1; i < events.size(); i++) {
				Event event = events.get(i);
				if (!prevEvent.equivalent(event)) {
					eventSet.add(prevEvent);
				}
				prevEvent = event;
			}
			// The final event is always added, since no later neighbour can supersede it.
			eventSet.add(prevEvent);
		}
		return eventSet;
	}

	/**
	 * Fetch default notifications based on state, severity combination of an
	 * alert.
	 *
	 * @param state
	 *            current state of the alert
	 * @param severity
	 *            severity of the associated policy
	 * @return default notifications list
	 */
	private String[] getDefaultNotifications(AlertState state, Severity severity) {
		// A null state or severity, or a severity without a case below, yields an empty array, so
		// no default notification of any kind is created.
		String[] defaultNotifications = ArrayUtils.EMPTY_STRING_ARRAY;
		if (state != null && severity != null) {
			switch (severity) {
			case CRITICAL:
				// Any state other than TRIGGERED selects the clear list, not only CLEARED.
				defaultNotifications = (state == AlertState.TRIGGERED) ? criticalAlertsTriggerNotifications
						: criticalAlertsClearNotifications;
				break;
			case ERROR:
				defaultNotifications = (state == AlertState.TRIGGERED) ? errorAlertsTriggerNotifications
						: errorAlertsClearNotifications;
				break;
			case WARNING:
				defaultNotifications = (state == AlertState.TRIGGERED) ? warnAlertsTriggerNotifications
						: warnAlertsClearNotifications;
				break;
			case INFORMATIONAL:
				defaultNotifications = (state == AlertState.TRIGGERED) ? infoAlertsTriggerNotifications
						: infoAlertsClearNotifications;
				break;
			case SUPPORT_ONLY:
				defaultNotifications = (state == AlertState.TRIGGERED) ? supportOnlyAlertsTriggerNotifications
						: supportOnlyAlertsClearNotifications;
				break;
			default:
				break;
			}
		}
		return defaultNotifications;
	}

	/**
	 * Get Notification severity corresponding to the alert severity.
	 *
	 * @param severity
	 *            alert severity
	 * @return notification severity
	 */
	private Notification.Severity getNotificationSeverity(Severity severity) {
		// INFORMATIONAL maps to NOTICE and every other severity, including SUPPORT_ONLY, maps to
		// ALERT. A null severity returns null, and that null is passed on to the Notification
		// constructor.
		if (severity != null) {
			if (severity == Severity.INFORMATIONAL) {
				return Notification.Severity.NOTICE;
			} else {
				return Notification.Severity.ALERT;

			}
		}
		return null;
	}

	/**
	 * Check if the given message is a message indicating start of maintenance
	 * mode.
	 * 
	 * @param message string message
	 * @return <code>true</code> if message indicates start of maintenance mode, else <code>false</code>
	 */
	private boolean isMaintenanceModeStartMessage(String message) {
		// This is a plain substring test, so a message that merely quotes the maintenance message
		// id, for example in its event lines, also counts and stays untagged.
		if (message != null && message.contains(Constants.MAINTENANCE_MODE_MSG_ID)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Builds event source string for an input event.
	 * 
	 * @param event Input event.
	 * @return string containing the source details of the event
	 */
	private String buildEventSource(Event event) {
		// The format is "hostname#controller subsystem". A null event gives an empty string; a
		// hostname failure drops the host, giving "#controller subsystem"; a blank controller
		// drops the "#controller" part.
		StringBuffer source = new StringBuffer();
		if (event != null) {
			try {
				source.append(Platform.get().getHostname());
			} catch (ExecFailedException e) {
			}

			if (StringUtils.isNotBlank(event.getController())) {
				source.append("#").append(event.getController());
			}
			source.append(" ").append(event.getSubsystem());
		}
		return source.toString();
	}

}
