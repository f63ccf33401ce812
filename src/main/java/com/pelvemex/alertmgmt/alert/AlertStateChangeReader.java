package com.pelvemex.alertmgmt.alert;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.pelvemex.alertmgmt.Constants;
import com.pelvemex.alertmgmt.alert.policy.AlertPolicy;
import com.pelvemex.alertmgmt.dao.AlertsDAO;
import com.pelvemex.alertmgmt.dao.GlobalVarsDAO;
import com.pelvemex.alertmgmt.dao.impl.AlertsDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.GlobalVarsDAOImpl;
import com.pelvemex.alertmgmt.exception.DAOException;
import com.pelvemex.alertmgmt.notification.NotificationParamProcessor;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Does the following:
 * 1. Read newly changed alerts from the DB at regular intervals and processes them using a pool of threads
 * 2. Processes each alert as per the notification parameters in the corresponding alert policy.
 * 3. If the DB read fails in the first step above, retry in any future reads reads alters written to the DB from the point of failure.
 */
@Component
public class AlertStateChangeReader {

    private static final Logger logger = Logger.getLogger("monitor");

    /**
     * Created anew on every start, so the reader can be restarted after destroy.
     */
    private ScheduledExecutorService scheduledAlertReader = null;
    /**
     * Read and written only inside the synchronized start and destroy, which keeps repeated calls
     * harmless.
     */
    private boolean scheduled = false;
    private ThreadFactoryBuilder threadFactoryBuilder = new ThreadFactoryBuilder().setNameFormat("NotificationProcessor-Pool-%d");
    private ExecutorService notificationProcessorThreadPool = Executors.newFixedThreadPool(5, threadFactoryBuilder.build());

    /**
     *
     * Interval in seconds at which this service reads alerts from the alert table
     */
    @Value("${alerts.state.db.read.interval}")
    private int alertReadInterval;

    @Autowired
    private AlertsDAO alertsDAO;

    @Autowired
    private GlobalVarsDAO globalVarsDAO;

    private static AlertStateChangeReader instance = null;

    protected AlertStateChangeReader() {

    }

    /**
     * The first call builds and wires the instance; later calls return it and ignore their
     * argument.
     */
    public static AlertStateChangeReader getInstance(Class applicationConfigClass) {

        if (instance == null) {
            instance =  new AlertStateChangeReader();
            instance.alertReadInterval = Constants.getAsInt(Constants.ALERTS_DB_READ_INTERVAL);
            instance.alertsDAO = AlertsDAOImpl.getInstance(applicationConfigClass);
            instance.globalVarsDAO = GlobalVarsDAOImpl.getInstance(applicationConfigClass);
        }

        return instance;
    }

    public synchronized void start() {
        if (scheduled) {
            logger.debug("AlertStateChangeHandler: start(): already scheduled");
            return;
        }

        // A new notification pool on every start, since destroy() shuts the pool down.
        notificationProcessorThreadPool = Executors.newFixedThreadPool(5, threadFactoryBuilder.build());
        scheduledAlertReader = Executors.newScheduledThreadPool(1);
        // The first poll runs one interval after start and each later poll one interval after the
        // previous run ends, so polls never overlap; a zero or negative interval makes
        // scheduleWithFixedDelay throw IllegalArgumentException.
        scheduledAlertReader.scheduleWithFixedDelay(new AlertReaderTask(), alertReadInterval, alertReadInterval, TimeUnit.SECONDS);

        scheduled = true;
        logger.debug("AlertStateChangeHandler: start(): scheduled successfully");
    }

    public synchronized void destroy() {
        if (!scheduled) {
            logger.debug("AlertStateChangeHandler: destroy(): already unscheduled");
            return;
        }

        // A poll already running finishes, but no further polls are scheduled; the notification
        // pool is shut down once that poll is done with it.
        scheduledAlertReader.execute(notificationProcessorThreadPool::shutdown);
        scheduledAlertReader.shutdown();

        scheduled = false;

        logger.debug("AlertStateChangeHandler: destroy(): Cancelled event reader");
    }

    private class AlertReaderTask implements Runnable {
        @Override
        public void run() {
            try {
                // Zero, when the value is missing, makes the query return every alert. A failed
                // read ends this poll.
                long lastReadTsInMillis = getLastReadTimestamp();

                //Read new alerts from the DB that changed state on or after the last read timestamp
                List<Alert> alerts = alertsDAO.getFromLastStateCondMetTime(lastReadTsInMillis);

                if (CollectionUtils.isNotEmpty(alerts)) {
                    //Use futures to ensure that all notifications sent for the alerts read in this iteration are processed before processing
                    //alerts written to the DB after the DB poll

                    List<Future> notificationProcessorFutures = Lists.newArrayList();

                    for (Alert alert : alerts) {

                        // Alerts needing no notification are not processed but still count when
                        // the read timestamp is advanced below.
                        if (alert.createNotificationForLastStateChange()) {

                            AlertPolicy alertPolicy = AlertCacheManager.getAlertPolicyForPolicyId(alert.getPolicyId());

                            if (alertPolicy != null) {
                                NotificationParamProcessor notificationProcessor = new NotificationParamProcessor(alert, alertPolicy);
                                notificationProcessorFutures.add(notificationProcessorThreadPool.submit(notificationProcessor));
                            }
                            else {
                                logger.error("Alert policy with ID = " + alert.getPolicyId() + " was not found in the cache");
                            }
                        }
                    }

                    //Wait for all processors to finish
                    for(Future notificationProcessorFuture : notificationProcessorFutures) {
                        try {
                            // An InterruptedException here falls through to the outer catch, so
                            // the timestamp is not advanced and the batch is read again.
                            notificationProcessorFuture.get();
                        }
                        catch (ExecutionException e) {
                            logger.error("Exception processing alert as per notification parameters in the alert policy", e);
                        }
                    }

                    //Update the last read timestamp so it is considered in the next read iteration
                    //Use the state condition met time of the last alert read (i.e. a time after which no alerts have been read)
                    lastReadTsInMillis = alerts.get(alerts.size() - 1).getLastStateCondMetTimeInMs();

                    //Now set this as the last read timestamp
                    setLastReadTimestamp(lastReadTsInMillis);
                    logger.debug("Successfully processed alerts till last state condition met time = " + lastReadTsInMillis);
                }
            }
            catch (Exception e) {
                // On any failure the stored timestamp is unchanged, so the next poll retries the
                // same range.
                logger.error("Exception while reading alerts that have changed state from the DB, Cause: " + e.toString());
            }
        }

        private long getLastReadTimestamp() {
            try {
                String timestampInMillis = globalVarsDAO.getValue(Constants.ALERTS_READ_LAST_TIMESTAMP);
                if (timestampInMillis == null) {
                    return 0;
                }
                // A non-numeric stored value throws NumberFormatException, which is not caught
                // here and aborts the whole poll.
                return Long.parseLong(timestampInMillis);
            }
            catch (DAOException e) {
                logger.error("Error getting last read timestamp for alerts table, Cause: " + e.toString());
                throw e;
            }
        }

        private void setLastReadTimestamp(long tsInMillis) {
            try {
                // A failed update is only logged; the next poll then rereads from the older
                // timestamp and processes those alerts again.
                globalVarsDAO.upsert(Constants.ALERTS_READ_LAST_TIMESTAMP, String.valueOf(tsInMillis));
            }
            catch (DAOException e) {
                logger.error("Error updating last read timestamp for alerts table" + "Cause: " + e.toString());
            }
        }
    }
}
