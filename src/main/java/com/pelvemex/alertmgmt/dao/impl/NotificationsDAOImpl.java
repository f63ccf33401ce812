/*
 * Stores and reads alert notifications in one relational table through Spring's
 * NamedParameterJdbcTemplate, and uses PostgreSQL sequence functions for the id column. Each write
 * builds its SQL from fixed column-name constants and binds values by name from a map. Optional
 * columns (id, policy id, alert id, alert state) are appended only when the notification carries a
 * value for them. Reads go through NotificationRowMapper, which turns each row back into a
 * Notification. Single inserts skip a notification whose message and notified timestamp are
 * already stored, and the batch insert drops such duplicates from the caller's list before
 * realigning the id sequence with the table's highest id. Most methods log failures and rethrow
 * them wrapped in DAOException, while single-row lookups return null when no row matches.
 */
package com.pelvemex.alertmgmt.dao.impl;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.alertmgmt.alert.policy.AlertState;
import com.pelvemex.alertmgmt.dao.NotificationsDAO;
import com.pelvemex.alertmgmt.exception.DAOException;
import com.pelvemex.alertmgmt.notification.Notification;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring repository bean. When built through getInstance instead, only jdbcTemplate is assigned by
 * hand.
 */
@Repository
public class NotificationsDAOImpl extends AbstractAlertsManagementDAO implements NotificationsDAO {

    /**
     * Logs go to the category named "sql" rather than one named after the class, so that
     * category's configuration sets their level.
     */
    private static final Logger logger = Logger.getLogger("sql");

    /**
     * Every query runs through this template. Named placeholders such as :message are bound from
     * the map each method builds, keyed by the column-name constants below.
     */
    @Autowired
    protected NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * Singleton created lazily by getInstance. It stays null until the first call, and access is
     * guarded by the class lock of that synchronized method.
     */
    private static NotificationsDAOImpl instance = null;

    private static final String TABLE_NAME = "notifications";

    /**
     * Caps the rows returned by getByProcessedState. The cap is baked into
     * SELECT_BY_PROCESSED_STATE when the class loads.
     */
    public static final int MAX_SIZE = 2000;

    /**
     * Page size getFromSeqNumber uses when the caller passes null for maxRecords.
     */
    private static final int DEFAULT_MAX_RECORDS_TO_LOAD = 1000;

    // DB table column names
    private static final String ID_COLUMN = "id";

    /**
     * Holds the text form of a UUID, which the row mapper parses back with UUID.fromString.
     */
    private static final String NOTIFICATION_POLICY_ID_COLUMN = "notification_policy_id";

    private static final String MESSAGE_COLUMN = "message";

    private static final String SOURCE_COLUMN = "source";

    private static final String STATE_COLUMN = "state";

    private static final String SEVERITY_COLUMN = "severity";

    /**
     * Read back with getInt, unlike state and severity, which are read as strings before their
     * fromValue conversion.
     */
    private static final String EMAIL_STATE_COLUMN = "email_state";

    /**
     * Used in several places: together with message it is the duplicate key checked before inserts
     * and the match key for updates, and on its own it is the cutoff for purge and the sort order
     * for processed-state reads.
     */
    private static final String NOTIFIED_TS_COLUMN = "notifiedtimestamp";

    /**
     * Decides which row counts as the latest one for an alert in the two latest-by-alert queries.
     */
    private static final String UPDATED_TS_COLUMN = "updatetimestamp";

    /**
     * Boolean flag. The row mapper's getBoolean reads SQL NULL as false.
     */
    private static final String PROCESSED_COLUMN = "processed";

    private static final String ALERT_ID_COLUMN = "alert_id";

    /**
     * Written with AlertState's toString and parsed back with AlertState.valueOf, so the two must
     * produce and accept the same text.
     */
    private static final String ALERT_STATE_COLUMN = "alert_state";

    // DB Sequence name for notifications table
    private static final String SEQUENCE_NAME = TABLE_NAME + "_" + ID_COLUMN + "_" + "seq";

    // SQL query strings
    private static final String INSERT_QUERY_PREFIX = "insert into " + TABLE_NAME + " (" + MESSAGE_COLUMN + ", "
            + SOURCE_COLUMN + ", " + SEVERITY_COLUMN + ", " + STATE_COLUMN + ", " + EMAIL_STATE_COLUMN + ", "
            + NOTIFIED_TS_COLUMN + ", " + UPDATED_TS_COLUMN + ", " + PROCESSED_COLUMN;

    /**
     * The prefix and suffix are both left open so insert can append the same optional columns to
     * each, in the same order, before closing the list. With only an id of 7 present, the result
     * ends "... processed, id ) values (... :processed, :id)".
     */
    private static final String INSERT_QUERY_SUFFIX = " ) values (:" + MESSAGE_COLUMN + ", :" + SOURCE_COLUMN + ", :"
            + SEVERITY_COLUMN + ", :" + STATE_COLUMN + ", :" + EMAIL_STATE_COLUMN + ", :" + NOTIFIED_TS_COLUMN + ", :"
            + UPDATED_TS_COLUMN + ", :" + PROCESSED_COLUMN;

    /**
     * These assignments are always part of an update. Optional assignments are appended after
     * processed and before UPDATE_QUERY_SUFFIX.
     */
    private static final String UPDATE_QUERY_PREFIX = " update " + TABLE_NAME + " set " + MESSAGE_COLUMN
            + " = :" + MESSAGE_COLUMN + " , " + SOURCE_COLUMN + " = :" + SOURCE_COLUMN
            + " , " + STATE_COLUMN + " = :" + STATE_COLUMN + " , " + SEVERITY_COLUMN + " = :"
            + SEVERITY_COLUMN + " , " + EMAIL_STATE_COLUMN + " = :" + EMAIL_STATE_COLUMN + " , "
            + NOTIFIED_TS_COLUMN + " = :" + NOTIFIED_TS_COLUMN + " , " + UPDATED_TS_COLUMN + " = :"
            + UPDATED_TS_COLUMN + " , " + PROCESSED_COLUMN + " = :" + PROCESSED_COLUMN;

    /**
     * The row to change is found by message and notified timestamp, the same pair insert treats as
     * unique. Both values are also written back to themselves in the set clause.
     */
    private static final String UPDATE_QUERY_SUFFIX = " where " + MESSAGE_COLUMN + " = :" + MESSAGE_COLUMN
            + " and " + NOTIFIED_TS_COLUMN + " = :" + NOTIFIED_TS_COLUMN;

    private static final String DELETE_QUERY = "delete from " + TABLE_NAME + " where " + ID_COLUMN + " = :" + ID_COLUMN;

    /**
     * Exact match on both columns. queryForObject expects at most one row here.
     */
    private static final String SELECT_BY_MSG_TIMESTAMP = "select * from " + TABLE_NAME + " where "
            + MESSAGE_COLUMN + " = :" + MESSAGE_COLUMN + " AND " + NOTIFIED_TS_COLUMN + " = :" + NOTIFIED_TS_COLUMN;

    /**
     * The bound message gets a trailing % added in getByMessagePrefixAndTs, so it matches any
     * stored message that starts with the given text.
     */
    private static final String SELECT_BY_MSGPREFIX_TIMESTAMP = "select * from " + TABLE_NAME + " where "
            + MESSAGE_COLUMN + " LIKE :" + MESSAGE_COLUMN + " AND " + NOTIFIED_TS_COLUMN + " = :" + NOTIFIED_TS_COLUMN;

    /**
     * Returns the oldest notified rows first, at most MAX_SIZE of them. With 2500 matching rows a
     * call returns the 2000 oldest, and the other 500 wait for a later call.
     */
    private static final String SELECT_BY_PROCESSED_STATE = "select * from " + TABLE_NAME + " where " + PROCESSED_COLUMN
            + " = :" + PROCESSED_COLUMN + " order by " + NOTIFIED_TS_COLUMN + " limit " + MAX_SIZE;

    /**
     * The comparison is strict, so a row whose timestamp equals the threshold survives the purge.
     */
    private static final String PURGE_QUERY = "delete from " + TABLE_NAME + " where " + NOTIFIED_TS_COLUMN + " < :"
            + NOTIFIED_TS_COLUMN;

    /**
     * Counts the notifications recorded for one alert in one state at or after the given time. The
     * bound is inclusive.
     */
    private static final String SELECT_BY_ALERT_FROM_TIMESTAMP = "select count(*) from " + TABLE_NAME + " where "
            + ALERT_ID_COLUMN + " = :" + ALERT_ID_COLUMN + " and " + ALERT_STATE_COLUMN + " = :" + ALERT_STATE_COLUMN
            + " and " + NOTIFIED_TS_COLUMN + " >= :" + NOTIFIED_TS_COLUMN;

    /**
     * Picks the single row with the newest update timestamp for the alert. If several rows share
     * that timestamp, SQL leaves the choice among them unspecified.
     */
    private static final String SELECT_LATEST_BY_ALERT = "select * from " + TABLE_NAME + " where "
            + ALERT_ID_COLUMN + " = :" + ALERT_ID_COLUMN + " order by " + UPDATED_TS_COLUMN
            + " desc limit " + 1;

    /**
     * Same as SELECT_LATEST_BY_ALERT, restricted to one alert state.
     */
    private static final String SELECT_LATEST_BY_ALERT_STATE = "select * from " + TABLE_NAME + " where "
            + ALERT_ID_COLUMN + " = :" + ALERT_ID_COLUMN + " and " + ALERT_STATE_COLUMN + " = :" + ALERT_STATE_COLUMN
            + " order by " + UPDATED_TS_COLUMN + " desc limit " + 1;

    /**
     * Keyset paging: callers pass the highest id they have already seen to get the next ascending
     * batch. With min 100 and limit 50 it returns the next 50 ids above 100, which need not be 101
     * to 150 if ids have gaps.
     */
    private static final String SELECT_FROM_SEQ_NUM_QUERY = "select * from " + TABLE_NAME + " where " + ID_COLUMN
            + " > :" + ID_COLUMN + " ORDER BY " + ID_COLUMN + " ASC LIMIT :limit";

    private static final String SET_SEQ_QUERY = "select setval('" + SEQUENCE_NAME + "', :" + ID_COLUMN + ")";

    /**
     * Targets notifications_id_seq, the name PostgreSQL gives a serial id column's sequence. Each
     * execution consumes a value.
     */
    private static final String SEQ_NEXTVAL_QUERY = "select nextval('" + SEQUENCE_NAME + "')";

    /**
     * Uses the three-argument setval. If the table's max id is 42, is_called is true and the next
     * nextval gives 43. If the table is empty, the sequence is set to 1 with is_called false, so
     * the next nextval gives 1. This keeps the sequence ahead of ids that were inserted
     * explicitly.
     */
    private static final String SEQ_SETVAL_MAX_ID_QUERY = "select setval('" + SEQUENCE_NAME + "', "
            + "COALESCE(MAX(" + ID_COLUMN + "), 1), MAX(" + ID_COLUMN + ") IS NOT NULL) from " + TABLE_NAME;

    /**
     * Used by getInstance and by Spring. jdbcTemplate stays null until it is injected or assigned.
     */
    protected NotificationsDAOImpl() {
    }

    /**
     * Builds a Spring context from the given config class on the first call only. Later calls
     * return the same instance whatever class they pass. The shutdown hook closes that context
     * when the JVM exits.
     */
    public static synchronized NotificationsDAOImpl getInstance(Class applicationConfigClass) {
        if (instance == null) {
            AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(applicationConfigClass);
            instance = new NotificationsDAOImpl();
            // Only the template comes from the context; the DAO itself is created with new.
            // Proxy-based container features, such as @Transactional on insert(List), therefore
            // don't wrap calls made on this instance.
            instance.jdbcTemplate = context.getBean(NamedParameterJdbcTemplate.class);
            context.registerShutdownHook();
        }
        return instance;
    }

    @Override
    public void insert(Notification notification) {
        // A null notification is rejected before any database work.
        if (notification == null) {
            throw new IllegalArgumentException("Notification object cannot be null");
        }
        try {
            // first check if a notification already exists with this message and timestamp
            Notification existingNotification = getByMessageAndTimestamp(notification.getMessage(),
                    notification.getNotifiedtimestamp());

            // A match means the notification is already stored. The method then returns quietly,
            // with no error and no update.
            if (existingNotification == null) {
                // Mutable buffers, so optional columns can be appended to the column list and the
                // values list side by side.
                StringBuffer insertQueryPrefix = new StringBuffer(INSERT_QUERY_PREFIX);
                StringBuffer insertQuerySuffix = new StringBuffer(INSERT_QUERY_SUFFIX);

                // Source is passed through the inherited truncateSourceField with a limit of 200
                // and the table name before binding. update does the same.
                String source = truncateSourceField(notification.getSource(), 200, TABLE_NAME);
                Map<String, Object> namedParameters = new HashMap<>();
                namedParameters.put(MESSAGE_COLUMN, notification.getMessage());
                namedParameters.put(SOURCE_COLUMN, source);
                // A null severity, state or email state throws a NullPointerException inside the
                // try, which the catch below rethrows as a DAOException.
                namedParameters.put(SEVERITY_COLUMN, notification.getSeverity().getValue());
                namedParameters.put(STATE_COLUMN, notification.getState().getValue());
                namedParameters.put(EMAIL_STATE_COLUMN, notification.getEmailState().getValue());
                namedParameters.put(NOTIFIED_TS_COLUMN, notification.getNotifiedtimestamp());
                namedParameters.put(UPDATED_TS_COLUMN, notification.getUpdatedtimestamp());
                namedParameters.put(PROCESSED_COLUMN, notification.getProcessed());

                // notification id is optional
                if (notification.getId() != 0L) {
                    insertQueryPrefix.append(", ").append(ID_COLUMN);
                    insertQuerySuffix.append(", :").append(ID_COLUMN);
                    namedParameters.put(ID_COLUMN, notification.getId());
                }

                // notification policy id is optional
                if (notification.getNotificationPolicyId() != null &&
                        StringUtils.isNotBlank(notification.getNotificationPolicyId().toString())) {
                    // Bound as the UUID's string form, matching the text the row mapper parses
                    // back.
                    insertQueryPrefix.append(", ").append(NOTIFICATION_POLICY_ID_COLUMN);
                    insertQuerySuffix.append(", :").append(NOTIFICATION_POLICY_ID_COLUMN);
                    namedParameters.put(NOTIFICATION_POLICY_ID_COLUMN, notification.getNotificationPolicyId().toString());
                }

                // An alert id of 0 means no alert, and the column is omitted. The mapper reads a
                // NULL alert_id back as 0 through getInt, so 0 round-trips.
                if (notification.getAlertId() != 0) {
                    insertQueryPrefix.append(", ").append(ALERT_ID_COLUMN);
                    insertQuerySuffix.append(", :").append(ALERT_ID_COLUMN);
                    namedParameters.put(ALERT_ID_COLUMN, notification.getAlertId());
                }

                // Stored via toString so that AlertState.valueOf in the mapper can read it back.
                if (notification.getAlertState() != null) {
                    insertQueryPrefix.append(", ").append(ALERT_STATE_COLUMN);
                    insertQuerySuffix.append(", :").append(ALERT_STATE_COLUMN);
                    namedParameters.put(ALERT_STATE_COLUMN, notification.getAlertState().toString());
                }

                // Joins the column list and values list and closes the parentheses. Both buffers
                // must have received the same optional columns in the same order, or the
                // placeholders would not line up with the columns.
                String insertQuery = insertQueryPrefix.append(insertQuerySuffix).append(")").toString();
                jdbcTemplate.update(insertQuery, namedParameters);
            }
        } catch (Exception e) {
            // Reached for any failure, including the IllegalArgumentException
            // getByMessageAndTimestamp throws for a blank message or null timestamp. That
            // exception is logged and rethrown here as a DAOException.
            logger.error("Error inserting notification in " + TABLE_NAME + " table, Cause: " + e.toString());
            throw new DAOException(e);
        }
    }

    @Override
    public Notification getByMessageAndTimestamp(String message, Timestamp timestamp) throws DAOException {
        // A blank message or null timestamp is rejected before querying.
        if (StringUtils.isBlank(message) || (timestamp == null)) {
            throw new IllegalArgumentException("getByMessageAndTimestamp: Message or timestamp is null");
        }

        try {
            Map<String, Object> namedParameters = new HashMap<>();
            namedParameters.put(MESSAGE_COLUMN, message);
            namedParameters.put(NOTIFIED_TS_COLUMN, timestamp);

            // No matching row raises EmptyResultDataAccessException, which becomes null below.
            // More than one row raises IncorrectResultSizeDataAccessException, which the generic
            // catch wraps in a DAOException.
            Notification notification = jdbcTemplate.queryForObject(SELECT_BY_MSG_TIMESTAMP, namedParameters, new NotificationRowMapper());
            if (logger.isTraceEnabled()) {
                logger.trace("Found notification with id = " + notification.getId() + " for given message = " + message +
                        " and timestamp = " + timestamp);
            }
            return notification;
        } catch (EmptyResultDataAccessException ex) {
            return null;
        } catch (Exception e) {
            logger.error("Error getting notification by message and timestamp, Cause: " + e.toString());
            throw new DAOException(e);
        }
    }

    @Override
    public Notification getByMessagePrefixAndTs(String message, Timestamp timestamp) throws DAOException {
        if (StringUtils.isBlank(message) || (timestamp == null)) {
            throw new IllegalArgumentException("getByMessagePrefixAndTs: Message or timestamp is null");
        }

        try {
            Map<String, Object> namedParameters = new HashMap<>();
            // Any % or _ already in the message also acts as a LIKE wildcard.
            namedParameters.put(MESSAGE_COLUMN, message + "%"); // message object is the desired prefix of the actual message, so append '%'
            namedParameters.put(NOTIFIED_TS_COLUMN, timestamp);

            // If several messages share the prefix at the same timestamp, more than one row comes
            // back and the call fails with a DAOException instead of picking one.
            Notification notification = jdbcTemplate.queryForObject(SELECT_BY_MSGPREFIX_TIMESTAMP, namedParameters, new NotificationRowMapper());
            if (logger.isTraceEnabled()) {
                logger.trace("Found notification with id = " + notification.getId() + " for given message prefix = " + message +
                        " and timestamp = " + timestamp);
            }
            return notification;
        } catch (EmptyResultDataAccessException ex) {
            return null;
        } catch (Exception e) {
            logger.error("Error getting notification by message prefix and timestamp", e);
            throw new DAOException(e);
        }
    }

    @Override
    public void purge(Timestamp thresholdTimestamp) throws DAOException {
        // A null threshold deletes nothing and raises no error.
        if (thresholdTimestamp != null) {
            logger.debug("Purging records from " + TABLE_NAME + " table that are older than = " + thresholdTimestamp);
            try {
                Map<String, Object> namedParameters = new HashMap<>();
                namedParameters.put(NOTIFIED_TS_COLUMN, thresholdTimestamp);

                // update returns the number of rows deleted. That count is only logged when it is
                // nonzero.
                int numRows = jdbcTemplate.update(PURGE_QUERY, namedParameters);
                if (numRows > 0) {
                    logger.debug("Purged " + numRows + " records from " + TABLE_NAME);
                }
            } catch (Exception e) {
                logger.error("Error purging records older than " + thresholdTimestamp + " from " + TABLE_NAME
                        + " table, Cause: " + e.toString());
                throw new DAOException(e);
            }
        }
    }

    @Override
    public List<Notification> getByProcessedState(boolean processed) throws DAOException {
        try {
            Map<String, Object> namedParameters = new HashMap<>();
            namedParameters.put(PROCESSED_COLUMN, processed);

            // query returns an empty list when nothing matches, so callers normally get an empty
            // list rather than null.
            List<Notification> notifications = jdbcTemplate.query(SELECT_BY_PROCESSED_STATE, namedParameters, new NotificationRowMapper());
            if (CollectionUtils.isNotEmpty(notifications)) {
                logger.debug("Found " + notifications.size() + " notifications with processed state = " + processed);
            }
            return notifications;
        } catch (EmptyResultDataAccessException ex) {
            return null;
        } catch (Exception e) {
            logger.error("Error getting notifications with processed state = " + processed
                    + ", Cause: " + e.toString());
            throw new DAOException(e);
        }
    }

    @Override
    public int getByAlertFromTimestamp(int alertId, AlertState alertState, Timestamp sinceTimestamp) throws DAOException {
        // An alert id of 0 counts as missing, in line with insert treating 0 as no alert.
        if (alertId == 0 || alertState == null || sinceTimestamp == null) {
            throw new IllegalArgumentException("getByAlertFromTimestamp: Missing required parameters");
        }

        try {
            Map<String, Object> namedParameters = new HashMap<>();
            namedParameters.put(ALERT_ID_COLUMN, alertId);
            namedParameters.put(ALERT_STATE_COLUMN, alertState.toString());
            namedParameters.put(NOTIFIED_TS_COLUMN, sinceTimestamp);

            // count(*) always yields exactly one row, so the boxed Integer is unboxed to int here.
            int count = jdbcTemplate.queryForObject(SELECT_BY_ALERT_FROM_TIMESTAMP, namedParameters, Integer.class);
            logger.debug("Found " + count + " notifications for alert id = " + alertId + " alert state = " + alertState +
                        " with timestamp >= " + sinceTimestamp);
            return count;
        } catch (EmptyResultDataAccessException ex) {
            return 0;
        } catch (Exception e) {
            logger.error("getByAlertFromTimestamp: Error getting notifications for alert id = " + alertId
                    + ", Cause: " + e.toString());
            throw new DAOException(e);
        }
    }

    @Override
    public void update(Notification notification) throws DAOException {
        if (notification == null) {
            throw new IllegalArgumentException("Notification object cannot be null");
        }

        // Zero is the value insert treats as no id, so it is rejected before any SQL is built.
        if (notification.getId() == 0L) {
            throw new IllegalArgumentException("Notification object has an invalid ID");
        }

        try {
            StringBuffer updateQueryPrefix = new StringBuffer(UPDATE_QUERY_PREFIX);
            Map<String, Object> namedParameters = new HashMap<>();

            namedParameters.put(MESSAGE_COLUMN, notification.getMessage());
            namedParameters.put(SOURCE_COLUMN, truncateSourceField(notification.getSource(), 200, TABLE_NAME));
            namedParameters.put(SEVERITY_COLUMN, notification.getSeverity().getValue());
            namedParameters.put(STATE_COLUMN, notification.getState().getValue());
            namedParameters.put(EMAIL_STATE_COLUMN, notification.getEmailState().getValue());
            namedParameters.put(NOTIFIED_TS_COLUMN, notification.getNotifiedtimestamp());
            namedParameters.put(UPDATED_TS_COLUMN, notification.getUpdatedtimestamp());
            namedParameters.put(PROCESSED_COLUMN, notification.getProcessed());

            // notification policy id is optional
            if (notification.getNotificationPolicyId() != null &&
                    StringUtils.isNotBlank(notification.getNotificationPolicyId().toString())) {
                // Optional assignments are added only when the notification carries a value. A
                // null policy id, zero alert id or null alert state leaves the stored column
                // unchanged instead of clearing it.
                updateQueryPrefix.append(", ").append(NOTIFICATION_POLICY_ID_COLUMN).append(" = :").append(NOTIFICATION_POLICY_ID_COLUMN);
                namedParameters.put(NOTIFICATION_POLICY_ID_COLUMN, notification.getNotificationPolicyId().toString());
            }

            if (notification.getAlertId() != 0) {
                updateQueryPrefix.append(" , ").append(ALERT_ID_COLUMN).append(" = :").append(ALERT_ID_COLUMN);
                namedParameters.put(ALERT_ID_COLUMN, notification.getAlertId());
            }

            if (notification.getAlertState() != null) {
                updateQueryPrefix.append(", ").append(ALERT_STATE_COLUMN).append(" = :").append(ALERT_STATE_COLUMN);
                namedParameters.put(ALERT_STATE_COLUMN, notification.getAlertState().toString());
            }

            // The where clause has to come after every optional assignment, so it is appended
            // last.
            String updateQuery = updateQueryPrefix.append(UPDATE_QUERY_SUFFIX).toString();
            jdbcTemplate.update(updateQuery, namedParameters);
            logger.debug("Successfully updated notification object with ID = " + notification.getId());
        } catch (Exception e) {
            logger.error("Error updating notification in " + TABLE_NAME + " table, Cause: " + e.toString());
            throw new DAOException(e);
        }
    }

    @Override
    public Notification getLatestByAlert(int alertId) throws DAOException {
        // Zero is treated as a missing alert id.
        if (alertId == 0) {
            throw new IllegalArgumentException("getLatestByAlert: Alert id is missing");
        }
        try {
            Map<String, Object> namedParameters = new HashMap<>();
            namedParameters.put(ALERT_ID_COLUMN, alertId);

            // No row for the alert gives EmptyResultDataAccessException, which becomes null below.
            Notification notification = jdbcTemplate.queryForObject(SELECT_LATEST_BY_ALERT, namedParameters, new NotificationRowMapper());
            logger.debug("Found latest notification with id " + notification.getId() + " for alert id = " + alertId);
            return notification;
        } catch (EmptyResultDataAccessException ex) {
            return null;
        } catch (Exception e) {
            logger.error("getLatestByAlert: Error getting latest notification for alert id = " + alertId +
                    ", Cause: " + e.toString());
            throw new DAOException(e);
        }
    }

    @Override
    public Notification getLatestByAlertAndState(int alertId, AlertState alertState) throws DAOException {
        // Both an alert id and a state are required, since both are bound into the where clause.
        if (alertId == 0 || alertState == null) {
            throw new IllegalArgumentException("getLatestByAlertAndState: Missing required parameters alert id and alert state");
        }
        try {
            Map<String, Object> namedParameters = new HashMap<>();
            namedParameters.put(ALERT_ID_COLUMN, alertId);
            namedParameters.put(ALERT_STATE_COLUMN, alertState.toString());

            // No row for this alert in this state gives null, through the catch below.
            Notification notification = jdbcTemplate.queryForObject(SELECT_LATEST_BY_ALERT_STATE, namedParameters, new NotificationRowMapper());
            logger.debug("Found latest notification with id " + notification.getId() + " for alert id = " + alertId +
                    " and alert state = " + alertState);
            return notification;
        } catch (EmptyResultDataAccessException ex) {
            return null;
        } catch (Exception e) {
            logger.error("getLatestByAlertAndState: Error getting latest notification for alert id = " + alertId +
                    " and alert state = " + alertState + ", Cause: " + e.toString());
            throw new DAOException(e);
        }
    }

    @Override
    @Transactional
    public void insert(List<Notification> notifications) throws DAOException {
        // A null or empty list is a no-op.
        if (CollectionUtils.isNotEmpty(notifications)) {
            logger.trace("Inserting " + notifications.size() + "notifications in the " + TABLE_NAME + " table");
            long startTime = System.currentTimeMillis();

            // An explicit iterator lets duplicates be removed during the walk. The caller's list
            // must be mutable, and afterwards it holds only the notifications this call inserted.
            Iterator<Notification> iterator = notifications.iterator();
            while (iterator.hasNext()) {
                Notification notification = iterator.next();
                // Duplicates inside the list are dropped too, because earlier inserts in the same
                // transaction are visible to this lookup. For a list of A, B, A2, where A2 has A's
                // message and timestamp, A and B are inserted and A2 is removed.
                if (getByMessageAndTimestamp(notification.getMessage(), notification.getNotifiedtimestamp()) == null) {
                    insert(notification);
                } else {
                    iterator.remove();
                }
            }

            // The sequence is realigned only when at least one notification was inserted.
            if (CollectionUtils.isNotEmpty(notifications)) {
                // Update sequence value
                jdbcTemplate.getJdbcOperations().queryForObject(SEQ_SETVAL_MAX_ID_QUERY, Integer.class);
                long timeTaken = System.currentTimeMillis() - startTime;
                logger.debug("Insert of " + notifications.size() + " notifications took " + timeTaken + " milliseconds");
            }
        }
    }

    @Override
    public List<Notification> getFromSeqNumber(Long minSeqNumber, Integer maxRecords) throws DAOException {
        // A null minimum becomes -1, so every id of 0 or more qualifies.
        minSeqNumber = (minSeqNumber == null) ? -1L : minSeqNumber;
        maxRecords = (maxRecords == null) ? DEFAULT_MAX_RECORDS_TO_LOAD : maxRecords;

        if (logger.isTraceEnabled()) {
            logger.trace("Getting " + TABLE_NAME + " with id greater than " + minSeqNumber);
        }
        try {
            Map<String, Object> namedParameters = new HashMap<>();
            namedParameters.put(ID_COLUMN, minSeqNumber);
            // Binds the LIMIT clause as a parameter, so one fixed SQL string serves every page
            // size.
            namedParameters.put("limit", maxRecords);

            List<Notification> notifications = jdbcTemplate.query(SELECT_FROM_SEQ_NUM_QUERY, namedParameters, new NotificationRowMapper());
            if (CollectionUtils.isNotEmpty(notifications)) {
                logger.debug("Returning " + notifications.size() + " notifications with id greater than " + minSeqNumber);
            }
            return notifications;
        } catch (EmptyResultDataAccessException ex) {
            return null;
        } catch (Exception e) {
            logger.error("Error getting records with id greater than " + minSeqNumber
                    + " from " + TABLE_NAME + " table, Cause: " + e.toString());
            throw new DAOException(e);
        }
    }

    /**
     * Stateless mapper, so every read method simply creates a new one for each call.
     */
    static class NotificationRowMapper implements RowMapper<Notification> {

        @Override
        public Notification mapRow(ResultSet rs, int rowNumber) throws SQLException {
            // getInt returns 0 for SQL NULL, which matches insert's use of 0 for no id.
            int id = rs.getInt(ID_COLUMN);
            String policyId = rs.getString(NOTIFICATION_POLICY_ID_COLUMN);
            int alertId = rs.getInt(ALERT_ID_COLUMN);
            boolean processed = rs.getBoolean(PROCESSED_COLUMN);
            String message = rs.getString(MESSAGE_COLUMN);
            String source = rs.getString(SOURCE_COLUMN);
            // There is no comment column, so every mapped notification gets an empty comment.
            String comment = "";
            Notification.State state = Notification.State.fromValue(rs.getString(STATE_COLUMN));
            Notification.Severity severity = Notification.Severity.fromValue(rs.getString(SEVERITY_COLUMN));
            // State and severity are decoded from strings, but email state is decoded from an int.
            Notification.EmailState emailState = Notification.EmailState.fromValue(rs.getInt(EMAIL_STATE_COLUMN));
            Timestamp notifiedTs = rs.getTimestamp(NOTIFIED_TS_COLUMN);
            Timestamp updatedTs = rs.getTimestamp(UPDATED_TS_COLUMN);

            Notification notification = new Notification(id, message, source, severity, state, comment,
                    notifiedTs, updatedTs, emailState);
            if (policyId != null) {
                // Text that is not a valid UUID makes UUID.fromString throw an
                // IllegalArgumentException. That fails the whole query, and the calling method
                // wraps it in a DAOException.
                notification.setNotificationPolicyId(UUID.fromString(policyId));
            }
            notification.setAlertId(alertId);
            notification.setProcessed(processed);
            // A NULL or blank alert_state leaves the alert state unset. Any other text must
            // exactly match an AlertState constant, or valueOf throws an IllegalArgumentException.
            if (StringUtils.isNotBlank(rs.getString(ALERT_STATE_COLUMN))) {
                AlertState alertState = AlertState.valueOf(rs.getString(ALERT_STATE_COLUMN));
                notification.setAlertState(alertState);
            }

            return notification;
        }
    }

    @Override
    @VisibleForTesting
    public int getSeqNextVal() throws DAOException {
        try {
            // Each call advances the sequence and returns the new value. In PostgreSQL that
            // advance is not undone by a transaction rollback.
            return jdbcTemplate.getJdbcOperations().queryForObject(SEQ_NEXTVAL_QUERY, Integer.class);
        } catch (Exception e) {
            logger.error("Error getting next value of the DB sequence for " + TABLE_NAME + " table, Cause: " + e.toString());
            throw new DAOException(e);
        }
    }
}
