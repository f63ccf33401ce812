package com.pelvemex.alertmgmt.alert;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.pelvemex.alertmgmt.Constants;
import com.pelvemex.alertmgmt.alert.policy.AlertPolicy;
import com.pelvemex.alertmgmt.alert.policy.EventCondition;
import com.pelvemex.alertmgmt.alert.policy.StateExpression;
import com.pelvemex.alertmgmt.dao.AlertsDAO;
import com.pelvemex.alertmgmt.dao.SupportMessagesDAO;
import com.pelvemex.alertmgmt.dao.UserMessagesDAO;
import com.pelvemex.alertmgmt.dao.impl.AlertsDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.SupportMessagesDAOImpl;
import com.pelvemex.alertmgmt.dao.impl.UserMessagesDAOImpl;
import com.pelvemex.alertmgmt.event.Event;
import com.pelvemex.alertmgmt.event.EventReader;
import com.pelvemex.alertmgmt.event.EventType;
import com.pelvemex.alertmgmt.notification.NotificationParamProcessor;
import com.pelvemex.alertmgmt.notification.NotificationReader;
import com.pelvemex.alertmgmt.notification.SupportNotificationReader;
import com.pelvemex.util.Log;
import com.pelvemex.util.SingletonHolder;
import com.pelvemex.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * At server start time, loads alert policies into memory from json files.
 *
 */
@Component
public class AlertServiceInitializer {

    private static final Logger logger = Logger.getLogger("monitor");

    /**
     * The instance built by getInstance is wired by hand from Constants and the DAO and reader
     * getInstance calls, not by Spring injection.
     */
    private static AlertServiceInitializer instance = null;

    private ThreadFactoryBuilder threadFactoryBuilder = new ThreadFactoryBuilder().setNameFormat("AlertSvcInitializerNotificationProcessor-Pool-%d");

    /**
     * At most five restarted notification processors run at once; further submissions wait in the
     * pool's queue.
     */
    private ExecutorService notificationProcessorThreadPool = Executors.newFixedThreadPool(5, threadFactoryBuilder.build());

    @Value("${alert.policy.files.dir}")
    private String alertPolicyFilesDir;

    @Value("${alert.load.test.policies}")
    private boolean loadTestPolicies;

    @Autowired
    private AlertsDAO alertsDAO;

    @Autowired
    private UserMessagesDAO userMessagesDAO;

    @Autowired
    private SupportMessagesDAO supportMessagesDAO;

    @Autowired
    private EventReader eventReader;

    @Autowired
    private AlertStateChangeReader alertReader;

    @Autowired
    private NotificationReader notificationReader;

    @Autowired
    private SupportNotificationReader supportNotificationReader;

    protected AlertServiceInitializer() {
    }

    /**
     * Only the first call builds and wires the instance; later calls return it unchanged and
     * ignore their argument.
     */
    public static synchronized AlertServiceInitializer getInstance(Class applicationConfigClass) {

        if (instance == null) {
            instance = new AlertServiceInitializer();

            instance.alertPolicyFilesDir = Constants.get(Constants.ALERT_POLICY_FILES_DIR);
            instance.loadTestPolicies = Constants.getAsBoolean(Constants.ALERT_LOAD_TEST_POLICIES);

            instance.alertsDAO = AlertsDAOImpl.getInstance(applicationConfigClass);

            instance.userMessagesDAO = UserMessagesDAOImpl.getInstance(applicationConfigClass);
            instance.supportMessagesDAO = SupportMessagesDAOImpl.getInstance(applicationConfigClass);

            instance.eventReader = EventReader.getInstance(applicationConfigClass);
            instance.alertReader = AlertStateChangeReader.getInstance(applicationConfigClass);

            instance.notificationReader = NotificationReader.getInstance(applicationConfigClass);
            instance.supportNotificationReader = SupportNotificationReader.getInstance(applicationConfigClass);

            SingletonHolder.loadSingletons(applicationConfigClass);
        }

        return instance;
    }

    /**
     * On server start, loads policies from files
     */
    public void onServerStart() {
        // onServerStop shut the pool down, so a new one is built.
        if (notificationProcessorThreadPool.isShutdown()) {
            notificationProcessorThreadPool = Executors.newFixedThreadPool(5, threadFactoryBuilder.build());
        }
        // A failed policy load is only logged, so the readers below still start, possibly with
        // empty policy caches.
        try {
            loadPolicyFiles();
        }
        catch (Exception e) {
            Log.log(Log.Message.ALERT_SVC_LOAD_POLICY_FILES_FAILED, Log.backtrace(e));
        }

        //Start event reader and processor that read event changes from the user and support messages
        eventReader.start();
        //Start alert state change reader that read alert changes states
        alertReader.start();
        //Start notification readers for user and support messages
        notificationReader.start();
        supportNotificationReader.start();
    }

    /**
     * On server stop, stops all processors
     */
    public void onServerStop() {
        notificationProcessorThreadPool.shutdown();
        eventReader.destroy();
        alertReader.destroy();
        notificationReader.destroy();
        supportNotificationReader.destroy();
    }

    /**
     * Loads all alert policies into memory from json files
     *
     * @throws FileNotFoundException
     */
    public void loadPolicyFiles() throws Exception {
        // Clearing first means a reload rebuilds every cache from the files, so policies no longer
        // on disk or now disabled drop out.
        AlertCacheManager.clearAllCachedData();

        // A blank directory setting throws IllegalStateException after the caches were already
        // cleared.
        if (StringUtils.isNotBlank(alertPolicyFilesDir)) {
            File policyFilesDir = new File(alertPolicyFilesDir);

            //Fetch all json files from the specified directory
            String[] extensions = {"json"};
            // The third argument controls recursion: subdirectories are searched only when
            // loadTestPolicies is true, otherwise only top-level files ending in ".json" are
            // loaded.
            Collection<File> policyFiles = FileUtils.listFiles(policyFilesDir, extensions, loadTestPolicies);

            if (CollectionUtils.isNotEmpty(policyFiles)) {
                logger.debug("Loading " + policyFiles.size() + " alert policy files from directory " + alertPolicyFilesDir);

                // A JSON parse error skips just that file; any other exception, such as
                // FileNotFoundException, ends the loop and leaves the remaining files unloaded.
                for (File policyFile : policyFiles) {
                    try {
                        loadPolicyFile(policyFile);
                    }
                    catch (JsonParseException jpe) {
                        logger.error("Error parsing JSON from alert policy file " + policyFile.getName(), jpe);
                    }
                }
            }
        }
        else {
            throw new IllegalStateException("Directory location of alert policy files is not specified");
        }
    }

    /**
     * Loads one policy file
     *
     * @param policyFile
     */
    public void loadPolicyFile(File policyFile) throws FileNotFoundException, JsonParseException {
        JsonReader jsonReader = new JsonReader(new FileReader(policyFile));

        AlertPolicy alertPolicies[];
        try {
            // Each file must hold a JSON array of policies, even when it defines only one.
            alertPolicies = Utils.getGson().fromJson(jsonReader, AlertPolicy[].class);
        } finally {
            IOUtils.closeQuietly(jsonReader);
        }

        for (AlertPolicy alertPolicy : alertPolicies) {
            // Null array entries and disabled policies are skipped entirely: not cached, no alert
            // created, and not registered against any event ID.
            if (alertPolicy != null && alertPolicy.isEnabled()) {

                String policyName = alertPolicy.getName();
                String policyId = alertPolicy.getId();

                //Store the policy in cache
                AlertCacheManager.setAlertPolicyForPolicyId(policyId, alertPolicy);

                //Fetch all alerts from the DB (if any) corresponding to this policy ID
                logger.debug("Querying the database for an alert instance for policy ID = " + policyId);
                List<Alert> alerts = alertsDAO.getByPolicyId(policyId);

                //If "group by source object" is not set, create or load an Alert object corresponding
                //to this policy and store it against the policy ID in the cache
                //Else, load all alerts for each source object in a source object to alert map, and
                //also update the cache with each loaded alert instance for cached access by source
                //object ID

                if (!alertPolicy.getGroupBySourceObject()) {
                    // Without grouping a policy has a single alert: it is created and inserted
                    // when the database has none, otherwise the first one returned is used and any
                    // others are ignored.
                    Alert alert;

                    //Since groupBy source object is not set, there could only be one alert corresponding to a given policy id
                    if (CollectionUtils.isEmpty(alerts)) {
                        //Since no alert exists for the policy ID, create one
                        logger.debug("No existing alert instance found for policy ID = " + policyId);
                        // A newly created alert has no stored events or running timers, so the
                        // event cache and timer restart are skipped for it.
                        alert = new Alert(policyId, policyName);
                        alertsDAO.insert(alert);
                    }
                    else {
                        //Since alert(s) already exists for the policy ID, use it
                        logger.debug("Existing alert instances found for policy ID = " + policyId);
                        alert = alerts.get(0);
                        //Populate triggered & cleared state event cache for the loaded alert
                        populateEventCache(alert);

                        //Restart notification timers for this object
                        restartNotificationTimers(alert, alertPolicy);
                    }
                    //Cache alert against policy ID
                    AlertCacheManager.setAlertForPolicyId(policyId, alert);
                }
                else if(CollectionUtils.isNotEmpty(alerts)) {
                    // With grouping, no alert is created at load time; only alerts already stored
                    // are restored here, one per source object.
                    for (Alert alert : alerts) {
                        //Populate triggered & cleared state event cache for each of these loaded alerts
                        populateEventCache(alert);

                        //Restart notification timers for this alert object
                        restartNotificationTimers(alert, alertPolicy);

                        //Load the source object to alert map from cache for the policy
                        Map<String, Alert> srcObjAlertMap = AlertCacheManager.getSrcObjAlertsMapForPolicyId(policyId);
                        // The map is created only when the first stored alert is seen, so a
                        // grouped policy with no stored alerts has no map in the cache.
                        if (srcObjAlertMap == null) {
                            //It must be the first time we are loading/creating an alert for a
                            //source object corresponding to this policy. Hence create an empty map
                            //and cache it
                            srcObjAlertMap = new HashMap<String, Alert>();
                            AlertCacheManager.setSrcObjAlertsMapForPolicyId(policyId, srcObjAlertMap);
                        }
                        // An alert with a blank source object still gets its event cache and
                        // timers restored but is left out of the source-object map.
                        if (StringUtils.isNotBlank(alert.getSourceObject())) {
                            srcObjAlertMap.put(alert.getSourceObject(), alert);
                        }
                    }
                }

                // Runs for every enabled policy, grouped or not, so incoming events can be matched
                // to it.
                populateEventIdToAlertPolicyMap(alertPolicy);
            }
        }
    }

    /**
     * Load latest event from the alert to the cache
     *
     * @param alert
     */
    private void populateEventCache(Alert alert) {
        // Rebuilds both event caches from the stored event IDs; events no longer found in the
        // database are dropped, so a cache can be shorter than its info list.
        if (alert != null) {
            // Populate latest set of triggered state events for this alert object
            List<Alert.EventInfo> triggeredStateEventInfo = alert.getTriggeredStateEventInfoCache();
            List<Event> events = loadEventsFromDB(triggeredStateEventInfo);
            logger.debug("Setting " + events.size() + " events in the triggered state event cache for alert with id = " + alert.getId());
            alert.setTriggeredStateEventCache(events);

            // Populate latest set of cleared state events for this alert object
            List<Alert.EventInfo> clearedStateEventInfo = alert.getClearedStateEventInfoCache();
            events = loadEventsFromDB(clearedStateEventInfo);
            logger.debug("Setting " + events.size() + " events in the cleared state event cache for alert with id = " + alert.getId());
            alert.setClearedStateEventCache(events);
        }
    }

    /**
     *
     * @param eventInfoList
     * @return List of events
     */
    private List<Event> loadEventsFromDB(List<Alert.EventInfo> eventInfoList) {
        // Never returns null; an empty or null info list gives an empty list.
        List<Event> events = new ArrayList<>();
        try {
            if (CollectionUtils.isNotEmpty(eventInfoList)) {
                for (Alert.EventInfo eventInfo : eventInfoList) {
                    //Fetch each event from DB using the type information
                    if (eventInfo.getType() == EventType.USER_ALERT || eventInfo.getType() == EventType.USER_NOTICE || eventInfo.getType() == EventType.USER_AUDIT) {
                        // User message
                        Event userEvent = userMessagesDAO.getByIdAndType(eventInfo.getId(), eventInfo.getType());
                        if (userEvent != null) {
                            events.add(userEvent);
                        }
                    }
                    else {
                        //Support message
                        Event supportEvent = supportMessagesDAO.getByIdAndType(eventInfo.getId(), eventInfo.getType());
                        if (supportEvent != null) {
                            events.add(supportEvent);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // Any failure stops loading and returns the events collected so far, so a cache may be
            // only partly filled.
            logger.error("Exception while loading events from the DB", e);
        }
        return events;
    }

    private void restartNotificationTimers(Alert alert, AlertPolicy alertPolicy) {

        if (alert != null && alertPolicy != null) {
            //Restart notification timers
            if (alert.isInitialDelayTimerStarted() || alert.isRepeatNotificationTimerStarted()) {
                NotificationParamProcessor notificationProcessor = new NotificationParamProcessor(alert, alertPolicy);
                notificationProcessorThreadPool.submit(notificationProcessor);
            }
        }
    }

    protected void populateEventIdToAlertPolicyMap(AlertPolicy alertPolicy) {
        if (alertPolicy != null) {

            StateExpression triggeredStateExpr = alertPolicy.getTriggeredStateExpression();
            StateExpression clearedStateExpr = alertPolicy.getClearedStateExpression();

            List<EventCondition> eventConditions = new ArrayList<>();

            if (triggeredStateExpr != null && triggeredStateExpr.getEventExpression() != null) {
                eventConditions.addAll(triggeredStateExpr.getEventExpression().getEventConditions());
            }
            if (clearedStateExpr != null && clearedStateExpr.getEventExpression() != null) {
                eventConditions.addAll(clearedStateExpr.getEventExpression().getEventConditions());
            }

            // Event IDs come from both the triggered and cleared expressions; because each ID maps
            // to a set, an ID used in both adds the policy only once.
            for (EventCondition eventCondition : eventConditions) {
                String eventId = eventCondition.getEventId();

                if (AlertCacheManager.getAlertPoliciesForEventId(eventId) == null) {
                    AlertCacheManager.setAlertPoliciesForEventId(eventId, new HashSet<AlertPolicy>());
                }

                AlertCacheManager.getAlertPoliciesForEventId(eventId).add(alertPolicy);
            }
        }
    }
}
