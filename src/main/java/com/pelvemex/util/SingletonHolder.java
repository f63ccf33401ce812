/*
 * Holds process-wide shared objects: four data-access and policy objects fetched for an
 * application configuration class, and one scheduled thread pool for delayed and repeating
 * notification tasks. The static initializer builds the pool when the class first loads, so
 * scheduling works at once. The four getters return null until loadSingletons has run. Callers
 * schedule Runnables through the two submit methods and get back Futures they can cancel.
 */
package com.pelvemex.util;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.pelvemex.alertmgmt.dao.AlertsDAO;
import com.pelvemex.alertmgmt.dao.NotificationsDAO;
import com.pelvemex.alertmgmt.dao.SnmpNotificationsDAO;
import com.pelvemex.alertmgmt.dao.impl.AlertsDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.NotificationsDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.SnmpNotificationsDAOImpl;
import com.pelvemex.alertmgmt.notification.NotificationPolicyProcessor;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("unused")
public class SingletonHolder {

    
    /**
     * Static and unsynchronized; each stays null until loadSingletons assigns it, and a later call
     * replaces all four.
     */
    private static AlertsDAO alertsDAO = null;
    private static NotificationsDAO notificationsDAO = null;
    private static SnmpNotificationsDAO snmpNotificationsDAO = null;
    private static NotificationPolicyProcessor notificationPolicyProcessor = null;
    private static ThreadFactoryBuilder threadFactoryBuilder;
    private static ScheduledThreadPoolExecutor notificationDelayTimerThreadPool;
    
    static {
        init();
    }
    
    /**
     * Every getInstance receives the same configuration class, and the objects are fetched in the
     * order written here.
     */
    public static void loadSingletons(final Class<?> applicationConfigClass) {
        
        alertsDAO = AlertsDAOImpl.getInstance(applicationConfigClass);
        notificationsDAO = NotificationsDAOImpl.getInstance(applicationConfigClass);
        snmpNotificationsDAO = SnmpNotificationsDAOImpl.getInstance(applicationConfigClass);
        notificationPolicyProcessor = NotificationPolicyProcessor.getInstance(applicationConfigClass);
        
    }
    
    public static void init() {
        // construct a ThreadFactoryBuilder from Guava
        threadFactoryBuilder = (new ThreadFactoryBuilder())
                .setNameFormat("NotificationTask-Pool-%d");
        // Pool size : No of concurrent threads = 5
        notificationDelayTimerThreadPool = new ScheduledThreadPoolExecutor(5, threadFactoryBuilder.build());
        // With this policy a cancelled Future's task leaves the work queue at once, instead of
        // waiting there until its delay runs out.
        notificationDelayTimerThreadPool.setRemoveOnCancelPolicy(true);
    }
    
    public static AlertsDAO getAlertsDAO() {
        return alertsDAO;
    }
    
    public static NotificationPolicyProcessor getNotificationPolicyProcessor() {
        return notificationPolicyProcessor;
    }
    
    public static NotificationsDAO getNotificationsDAO() {
        return notificationsDAO;
    }
    
    public static SnmpNotificationsDAO getSnmpNotificationsDAO() {
        return snmpNotificationsDAO;
    }

    public static Future<?> submitNotificationDelayTask(Runnable r, long delay, TimeUnit unit) {
        return notificationDelayTimerThreadPool.schedule(r, delay, unit);
    }

    /**
     * The first run comes after one full period, because period is also passed as the initial
     * delay. For example, a period of 10 minutes runs at 10, 20, 30 and so on, until the Future is
     * cancelled or a run throws.
     */
    public static Future<?> submitRepeatingNotificationTask(Runnable r, long period, TimeUnit unit) {
        return notificationDelayTimerThreadPool.scheduleAtFixedRate(r, period, period, unit);
    }
    
}
