/*
 * Polls two message tables on a fixed-delay schedule and turns new rows into alerts or
 * notifications. start() schedules an EventReaderTask on a single-thread scheduler. Each run
 * handles user messages and then support messages, reading one batch newer than a stored read mark
 * for each table. Each event is routed by the alert policies cached for its message id, and the
 * mark then moves to the last event's timestamp. Matching policies run in parallel on a
 * five-thread pool and their alerts are upserted. Spring can build the instance by injection, or
 * getInstance fills the same fields by hand.
 */
package com.pelvemex.alertmgmt.event;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.pelvemex.alertmgmt.Constants;
import com.pelvemex.alertmgmt.alert.Alert;
import com.pelvemex.alertmgmt.alert.AlertCacheManager;
import com.pelvemex.alertmgmt.alert.AlertPolicyProcessor;
import com.pelvemex.alertmgmt.alert.policy.AlertPolicy;
import com.pelvemex.alertmgmt.dao.AlertsDAO;
import com.pelvemex.alertmgmt.dao.GlobalVarsDAO;
import com.pelvemex.alertmgmt.dao.SupportMessagesDAO;
import com.pelvemex.alertmgmt.dao.UserMessagesDAO;
import com.pelvemex.alertmgmt.dao.impl.AlertsDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.GlobalVarsDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.SupportMessagesDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.UserMessagesDAOImpl;
import com.pelvemex.alertmgmt.exception.DAOException;
import com.pelvemex.alertmgmt.notification.NotificationPolicyProcessor;
import com.pelvemex.util.DateFormatSystemLog;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Event reader that runs as a scheduled job. It fires at a fixed interval that is specified by
 * the events.db.read.interval property. This event reader looks at new messages in the user messages and
 * support messages tables and creates / updates alerts as well as - as needed - notifications.
 * We treat support msgs as alerts unlike user msgs (which can create both alerts and notifications).
 * The reader uses a batch size for reading messages from the DB
 */

@Component
public class EventReader {
    private static final Logger logger = Logger.getLogger("monitor");

    /**
     * Batch size used as the fallback argument to Constants.getAsInt when no product-specific size
     * is configured, both in initModelBasedProperties and in getInstance.
     */
    private static final int DEFAULT_MSGS_READ_BATCH_SIZE = 100;

    /**
     * Created by start() and shut down by destroy(); it stays null until the first start().
     */
    private ScheduledExecutorService scheduledEventReader = null;
    /**
     * Guards start() and destroy() so that a repeated call of either returns without effect; it is
     * only read and written under the instance lock.
     */
    private boolean scheduled = false;
    /**
     * Kept as a field so that each start() can build a fresh pool whose threads are named by this
     * format with a running number.
     */
    private ThreadFactoryBuilder threadFactoryBuilder =
            new ThreadFactoryBuilder().setNameFormat("AlertPolicyProcessor-Pool-%d");
    /**
     * Five threads run the AlertPolicyProcessor tasks of one event, because applyEventToPolicies
     * waits for all futures before the next event. start() replaces this pool.
     */
    private ExecutorService policyProcessorThreadPool = Executors.newFixedThreadPool(5, threadFactoryBuilder.build());

    // This indicates the interval in seconds between successive reads from the DB
    @Value("${events.db.read.interval}")
    private int eventReadInterval;

    /**
     * Size of the batch of user messages that are read from the user messages table
     */
    @Value("${default.user.messages.read.batch.size}")
    private int userMsgsReadBatchSize;

    /**
     *  Size of the batch of support messages that are read from the support messages table
     */
    @Value("${default.support.messages.read.batch.size}")
    private int supportMsgsReadBatchSize;

    /**
     * Product ID of the platform
     */
    @Value("#{systemProperties['com.pelvemex.platform.productid'] ?: 'default'}")
    private String productId;

    /**
     * Under Spring these five collaborators are injected; getInstance sets them from the DAO and
     * processor singletons instead.
     */
    @Autowired
    private UserMessagesDAO userMessagesDAO;
    @Autowired
    private SupportMessagesDAO supportMessagesDAO;
    @Autowired
    private GlobalVarsDAO globalVarsDAO;
    @Autowired
    private AlertsDAO alertsDAO;
    @Autowired
    private NotificationPolicyProcessor notificationPolicyProcessor;

    /**
     * Runs after injection and overwrites both injected batch sizes with values looked up under
     * keys prefixed by productId and a dot, passing DEFAULT_MSGS_READ_BATCH_SIZE as the fallback.
     */
    @PostConstruct
    public void initModelBasedProperties() {
        logger.info("productId: " + productId);
        userMsgsReadBatchSize = Constants.getAsInt(productId + "." + Constants.USER_MESSAGES_READ_BATCH_SIZE, DEFAULT_MSGS_READ_BATCH_SIZE);
        logger.info("userMsgsReadBatchSize: " + userMsgsReadBatchSize);
        supportMsgsReadBatchSize = Constants.getAsInt(productId + "." + Constants.SUPPORT_MESSAGES_READ_BATCH_SIZE, DEFAULT_MSGS_READ_BATCH_SIZE);
        logger.info("supportMsgsReadBatchSize: " + supportMsgsReadBatchSize);
    }

    /**
     * Singleton for use outside Spring, independent of any Spring-managed bean of this class.
     */
    private static EventReader instance = null;

    protected EventReader() {
    }

    /**
     * Builds the singleton on the first call and fills every field Spring would otherwise set,
     * reading Constants and the DAO singletons. The class argument is only passed on to those
     * getInstance calls, and later calls ignore it. Being synchronized, concurrent first calls
     * produce a single instance.
     */
    public static synchronized EventReader getInstance(Class applicationConfigClass) {
        if ( instance == null ) {
            instance = new EventReader();
            // Read without a fallback value, unlike the two batch sizes below.
            instance.eventReadInterval = Constants.getAsInt(Constants.EVENTS_DB_READ_INTERVAL);
            instance.productId = Constants.get(Constants.PRODUCT_ID, "default");
            logger.info("productId: " + instance.productId);
            instance.userMsgsReadBatchSize = Constants.getAsInt(instance.productId + "." + Constants.USER_MESSAGES_READ_BATCH_SIZE, DEFAULT_MSGS_READ_BATCH_SIZE);
            logger.info("userMsgsReadBatchSize: " + instance.userMsgsReadBatchSize);
            instance.supportMsgsReadBatchSize = Constants.getAsInt(instance.productId + "." + Constants.SUPPORT_MESSAGES_READ_BATCH_SIZE, DEFAULT_MSGS_READ_BATCH_SIZE);
            logger.info("supportMsgsReadBatchSize: " + instance.supportMsgsReadBatchSize);
            instance.userMessagesDAO = UserMessagesDAOImpl.getInstance(applicationConfigClass);
            instance.supportMessagesDAO = SupportMessagesDAOImpl.getInstance(applicationConfigClass);
            instance.alertsDAO = AlertsDAOImpl.getInstance(applicationConfigClass);
            instance.globalVarsDAO = GlobalVarsDAOImpl.getInstance(applicationConfigClass);
            instance.notificationPolicyProcessor = NotificationPolicyProcessor.getInstance(applicationConfigClass);
        }
        return instance;
    }

    /**
     * The first run comes eventReadInterval seconds after scheduling, and each later run comes
     * that long after the previous one ends, so runs never overlap. For example, an interval of 30
     * with 10-second runs starts them at 30, 70 and 110 seconds.
     */
    public synchronized void start() {
        if (scheduled) {
            logger.debug("EventReader: start(): already scheduled");
            return;
        }
        // A new policy pool on every start, since destroy() shuts the pool down.
        policyProcessorThreadPool = Executors.newFixedThreadPool(5, threadFactoryBuilder.build());
        scheduledEventReader = Executors.newScheduledThreadPool(1);
        scheduledEventReader.scheduleWithFixedDelay(new EventReaderTask(), eventReadInterval, eventReadInterval, TimeUnit.SECONDS);
        scheduled = true;
        logger.debug("EventReader: start(): scheduled successfully");
    }

    public synchronized void destroy() {
        if (!scheduled) {
            logger.debug("EventReader: destroy(): already unscheduled");
            return;
        }
        // shutdown() lets a run in progress finish but stops further runs; a later start() builds
        // a new executor. The policy pool is shut down once that run is done with it.
        scheduledEventReader.execute(policyProcessorThreadPool::shutdown);
        scheduledEventReader.shutdown();
        scheduled = false;
        logger.debug("EventReader: destroy(): Cancelled event reader");
    }

    /**
     * One poll: user messages first, then support messages. Each has its own read mark, and
     * exceptions are caught inside each step, so a failure in one does not stop the other.
     */
    private class EventReaderTask implements Runnable {
        @Override
        public void run() {
            processUserMessages();
            processSupportMessages();
        }

        /**
         * Reads up to userMsgsReadBatchSize events after the stored mark and handles them in list
         * order. The mark moves only if every event was handled without an exception escaping;
         * otherwise the same batch is read again on the next run. A read failure is logged with
         * its message but without a stack trace.
         */
        private void processUserMessages() {
            try {
                Timestamp lastReadTsForUserMsgs = getLastReadTimestampForUserMsgs();
                List<Event> userMessages = userMessagesDAO.getFromTimestamp(lastReadTsForUserMsgs, userMsgsReadBatchSize);
                if (CollectionUtils.isNotEmpty(userMessages)) {
                    logger.debug("Read " + userMessages.size() + " new user messages from the DB");
                    try {
                        for (Event userEvent : userMessages) {
                            handleUserEvent(userEvent);
                        }
                        // The last element's timestamp is taken as the end of the batch, so the
                        // list order from the DAO decides the new mark.
                        Timestamp newTimestamp = userMessages.get(userMessages.size() - 1).getTimestamp();
                        logger.debug("Successfully processed user messages till timestamp = " + newTimestamp);
                        // The mark only moves forward. For example, a mark of 10:05 with a last
                        // event at 10:05 leaves the stored value unchanged.
                        if (newTimestamp.after(lastReadTsForUserMsgs)) {
                            updateLastReadTsForUserMsgs(newTimestamp);
                        }
                    } catch (Exception e) {
                        logger.error("Exception encountered while processing user messages", e);
                    }
                }
            } catch (Exception e) {
                logger.error("Exception encountered while reading user messages from the DB, Cause: " +
                        e.toString());
            }
        }

        /**
         * Same flow as processUserMessages but with the support table, batch size and read mark,
         * and without logging the batch size.
         */
        private void processSupportMessages() {
            try {
                Timestamp lastReadTsForSupportMsgs = getLastReadTimestampForSupportMsgs();
                List<Event> supportMessages = supportMessagesDAO.getFromTimestamp(lastReadTsForSupportMsgs, supportMsgsReadBatchSize);
                if (CollectionUtils.isNotEmpty(supportMessages)) {
                    try {
                        for (Event supportEvent : supportMessages) {
                            handleSupportEvent(supportEvent);
                        }
                        Timestamp newTimestamp = supportMessages.get(supportMessages.size() - 1).getTimestamp();
                        logger.debug("Successfully processed support messages till timestamp = " + newTimestamp);
                        if (newTimestamp.after(lastReadTsForSupportMsgs)) {
                            updateLastReadTsForSupportMsgs(newTimestamp);
                        }
                    } catch (Exception e) {
                        logger.error("Exception encountered while processing support messages", e);
                    }
                }
            } catch (Exception e) {
                logger.error("Exception encountered while reading support messages from the DB, Cause: " +
                        e.toString());
            }
        }

        /**
         * Null events are skipped. An event with no alert policy for its message id goes to
         * notification processing. Otherwise only the policies are applied, and this path creates
         * no notifications.
         */
        private void handleUserEvent(Event event) {
            if (event != null) {
                final Set<AlertPolicy> matchingAlertPolicies =
                        AlertCacheManager.getAlertPoliciesForEventId(event.getMessageId());
                if ( CollectionUtils.isEmpty(matchingAlertPolicies) ) {
                    notificationPolicyProcessor.createNotifications(event);
                } else {
                    applyEventToPolicies(event, matchingAlertPolicies);
                }
            }
        }

        /**
         * All policies are submitted before any result is awaited, so they run in parallel. Alerts
         * are upserted in submission order. A failing policy is logged and the other alerts are
         * still upserted; no error is rethrown, so the caller still advances the read mark.
         */
        private void applyEventToPolicies(Event event, Set<AlertPolicy> alertPolicies) {
            // The outer catch covers failures outside a single policy's result: a submit rejected
            // by a shut-down pool, an upsert error, or an InterruptedException from get(). Each of
            // these skips the remaining futures.
            try {
                List<Future<Alert>> policyProcessorFutures = Lists.newArrayList();

                for (AlertPolicy alertPolicy : alertPolicies) {
                    AlertPolicyProcessor processor = new AlertPolicyProcessor(alertPolicy, event);
                    policyProcessorFutures.add(policyProcessorThreadPool.submit(processor));
                }
                for (Future<Alert> policyProcessorFuture : policyProcessorFutures) {
                    try {
                        // Blocks until this policy finishes; a null result means it produced no
                        // alert to store.
                        Alert alert = policyProcessorFuture.get();
                        if ( alert != null ) {
                            // The threshold frequency task may change the alert meanwhile.
                            synchronized (alert) {
                                alertsDAO.upsert(alert,true);
                            }
                        }
                    } catch (ExecutionException e) {
                        logger.error("Error while applying an alert policy to event " + event, e);
                    }
                }
            } catch(Exception e) {
                logger.error("Error while applying alert policies to event " + event, e);
            }
        }

        /**
         * Support events only ever lead to alerts, so an event with no matching policy is dropped.
         */
        private void handleSupportEvent(Event event) {
            if (event != null) {
                final Set<AlertPolicy> matchingAlertPolicies =
                        AlertCacheManager.getAlertPoliciesForEventId(event.getMessageId());
                if(CollectionUtils.isNotEmpty(matchingAlertPolicies)) {
                    applyEventToPolicies(event, matchingAlertPolicies);
                }
            }
        }

        // Falls back to two hours ago when no last read timestamp is stored
        private Timestamp getLastReadTimestampForUserMsgs() {
            // A DAO or parse error is logged and also falls back. For example, at 12:00 the read
            // then starts from 10:00.
            try {
                String timeStr = globalVarsDAO.getValue(Constants.USER_MESSAGES_LAST_READ_TS);
                if(StringUtils.isNotEmpty(timeStr)) {
                    return DateFormatSystemLog.parse(timeStr);
                }
            } catch (Exception e) {
                logger.error("Error getting last read timestamp for user_messages table, Cause: " + e.toString());
            }
            return new Timestamp(Calendar.getInstance().getTimeInMillis() - 2 * Constants.ONE_HOUR_IN_MS);
        }

        // Falls back to two hours ago when no last read timestamp is stored
        private Timestamp getLastReadTimestampForSupportMsgs() {
            // Same two-hour fallback as for user messages, using the support table's own key.
            try {
                String timeStr = globalVarsDAO.getValue(Constants.SUPPORT_MESSAGES_LAST_READ_TS);
                if(StringUtils.isNotEmpty(timeStr)) {
                    return DateFormatSystemLog.parse(timeStr);
                }
            } catch (Exception e) {
                logger.error("Error getting last read timestamp for support_messages table, Cause: " + e.toString());
            }
            return new Timestamp(Calendar.getInstance().getTimeInMillis() - 2 * Constants.ONE_HOUR_IN_MS);
        }

        /**
         * Stores the mark as text in the format that getLastReadTimestampForUserMsgs parses. A
         * DAOException is logged and the old mark stays, so the batch is read again.
         */
        private void updateLastReadTsForUserMsgs(Timestamp userMsgTs) {
            try {
                globalVarsDAO.upsert(Constants.USER_MESSAGES_LAST_READ_TS, DateFormatSystemLog.format(userMsgTs));
            } catch (DAOException e) {
                logger.error("Error updating the last read timestamp of user messages, Cause: " + e.toString());
            }
        }

        /**
         * Same as updateLastReadTsForUserMsgs, using the support messages key.
         */
        private void updateLastReadTsForSupportMsgs(Timestamp supportMsgTs) {
            try {
                globalVarsDAO.upsert(Constants.SUPPORT_MESSAGES_LAST_READ_TS, DateFormatSystemLog.format(supportMsgTs));
            } catch (DAOException e) {
                logger.error("Error updating the last read timestamp of support messages, Cause: " + e.toString());
            }
        }
    }
}
