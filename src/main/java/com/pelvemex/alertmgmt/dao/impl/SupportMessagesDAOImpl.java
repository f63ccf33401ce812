/*
 * Stores and reads support-message events in the support_messages table through a
 * NamedParameterJdbcTemplate, turning each row into an Event with
 * UserMessagesDAOImpl.EventRowMapper. Each insert path first looks up every event by message id
 * and timestamp and skips those already stored, so that pair acts as the duplicate key. Reads page
 * forward by id or by timestamp with a LIMIT that defaults to 1000, and purge trims the table
 * either to a row cap or by age. Inside Spring the template is autowired; outside it, getInstance
 * builds an application context from a config class and sets the template by hand.
 */
package com.pelvemex.alertmgmt.dao.impl;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.alertmgmt.Constants;
import com.pelvemex.alertmgmt.dao.SupportMessagesDAO;
import com.pelvemex.alertmgmt.event.Event;
import com.pelvemex.alertmgmt.event.EventType;
import com.pelvemex.alertmgmt.exception.DAOException;
import com.pelvemex.util.PerformanceTimer;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * This class is used to insert and query the support_messages table.
 */

@Repository(value = "SupportMessagesDAO")
public class SupportMessagesDAOImpl implements SupportMessagesDAO {

    /**
     * Every query in this class goes through this template: named-parameter queries use it
     * directly, and positional batch inserts and sequence calls go through getJdbcOperations(). It
     * is injected when Spring creates the bean, or assigned by getInstance otherwise.
     */
    @Autowired
    protected NamedParameterJdbcTemplate jdbcTemplate;

    private static final Logger logger = Logger.getLogger("sql");

    /**
     * Lazily created singleton; only getInstance assigns it, under the class lock.
     */
    private static SupportMessagesDAOImpl instance = null;

    /**
     * LIMIT that getFromSeqNumber and getFromTimestamp use when the caller passes a null
     * maxRecords.
     */
    private static final int DEFAULT_MAX_RECORDS_TO_LOAD = 1000;

    private static final String TABLE_NAME = "support_messages";

    private static final String ID_COLUMN = "id";

    private static final String MESSAGE_ID_COLUMN = "message_id";

    /**
     * Together with message_id, this column forms the key that the insert methods use to detect
     * duplicates.
     */
    private static final String TIMESTAMP_COLUMN = "timestamp";

    private static final String TYPE_COLUMN = "type";

    private static final String MESSAGE_COLUMN = "message";

    private static final String ACTION_COLUMN = "action";

    private static final String AFFECTED_COLUMN = "affected";

    private static final String STATE_COLUMN = "state";

    private static final String SOURCE_OBJ_COLUMN = "source_object";

    private static final String SUBSYSTEM_COLUMN = "subsystem";

    private static final String CONTROLLER_COLUMN = "controller";

    /**
     * Sequence read and reset through the PostgreSQL nextval/setval functions in the queries
     * below.
     */
    private static final String SEQUENCE_NAME = "support_messages_id_seq";

    /**
     * The id column is left out, so the database assigns it; the map keys built in insert(Event)
     * must match these ten parameter names.
     */
    private static final String INSERT_QUERY = "insert into " + TABLE_NAME + " ("
            + MESSAGE_ID_COLUMN
            + ", " + TIMESTAMP_COLUMN
            + ", " + TYPE_COLUMN
            + ", " + MESSAGE_COLUMN
            + ", " + STATE_COLUMN
            + ", " + ACTION_COLUMN
            + ", " + AFFECTED_COLUMN
            + ", " + SOURCE_OBJ_COLUMN
            + ", " + SUBSYSTEM_COLUMN
            + ", " + CONTROLLER_COLUMN
            + ") values (:" + MESSAGE_ID_COLUMN
            + ", :" + TIMESTAMP_COLUMN
            + ", :" + TYPE_COLUMN
            + ", :" + MESSAGE_COLUMN
            + ", :" + STATE_COLUMN
            + ", :" + ACTION_COLUMN
            + ", :" + AFFECTED_COLUMN
            + ", :" + SOURCE_OBJ_COLUMN
            + ", :" + SUBSYSTEM_COLUMN
            + ", :" + CONTROLLER_COLUMN
            + ")";

    /**
     * Positional form for JdbcOperations.batchUpdate, which takes no named parameters; its ten
     * placeholders follow the column order, and setValues in insert(List) fills indexes 1 to 10 in
     * that same order.
     */
    private static final String INSERT_QUERY_POSITIONAL_PARAMS = "insert into " + TABLE_NAME + " ("
            + MESSAGE_ID_COLUMN
            + ", " + TIMESTAMP_COLUMN
            + ", " + TYPE_COLUMN
            + ", " + MESSAGE_COLUMN
            + ", " + STATE_COLUMN
            + ", " + ACTION_COLUMN
            + ", " + AFFECTED_COLUMN
            + ", " + SOURCE_OBJ_COLUMN
            + ", " + SUBSYSTEM_COLUMN
            + ", " + CONTROLLER_COLUMN
            + ") values (?"
            + ", ?"
            + ", ?"
            + ", ?"
            + ", ?"
            + ", ?"
            + ", ?"
            + ", ?"
            + ", ? ,?)";

    /**
     * Eleven placeholders with id first; insertWithId fills them in this order, so the ids
     * supplied by the caller are stored as given.
     */
    private static final String INSERT_WITH_ID_QUERY = "insert into " + TABLE_NAME + " ("
            + ID_COLUMN
            + ", " + MESSAGE_ID_COLUMN
            + ", " + TIMESTAMP_COLUMN
            + ", " + TYPE_COLUMN
            + ", " + MESSAGE_COLUMN
            + ", " + STATE_COLUMN
            + ", " + ACTION_COLUMN
            + ", " + AFFECTED_COLUMN
            + ", " + SOURCE_OBJ_COLUMN
            + ", " + SUBSYSTEM_COLUMN
            + ", " + CONTROLLER_COLUMN
            + ") values (?"
            + ", ?"
            + ", ?"
            + ", ?"
            + ", ?"
            + ", ?"
            + ", ?"
            + ", ?"
            + ", ?"
            + ", ?"
            + ", ?)";

    private static final String SELECT_COUNT_QUERY = "select count(*) from " + TABLE_NAME;

    private static final String SELECT_BY_ID_QUERY = "select * from " + TABLE_NAME
            + " where " + ID_COLUMN + " = :id";

    private static final String SELECT_BY_ID_TYPE_QUERY = "select * from " + TABLE_NAME
            + " where " + ID_COLUMN + " = :" + ID_COLUMN
            + " AND " + TYPE_COLUMN + " = :" + TYPE_COLUMN;

    /**
     * Duplicate lookup used by every insert path; it is run with queryForObject, which expects
     * zero or one matching row.
     */
    private static final String SELECT_BY_MSGID_TIMESTAMP_QUERY = "select * from " + TABLE_NAME
            + " where " + MESSAGE_ID_COLUMN + " = :" + MESSAGE_ID_COLUMN
            + " AND " + TIMESTAMP_COLUMN + " = :" + TIMESTAMP_COLUMN;

    /**
     * Keyset paging: only ids strictly above :id, in ascending order. A caller passes the last id
     * it has seen to get the next page, for example 200 with limit 50 returns up to 50 rows
     * starting from id 201.
     */
    private static final String SELECT_FROM_SEQ_NUM_QUERY =
            "select * from " + TABLE_NAME
                    + " where " + ID_COLUMN + " > :id ORDER BY id ASC"
                    + " LIMIT :limit";

    /**
     * Strictly greater than the given timestamp, so rows that share the boundary timestamp are not
     * returned again.
     */
    private static final String SELECT_FROM_TIMESTAMP_QUERY =
            "select * from " + TABLE_NAME
                    + " where " + TIMESTAMP_COLUMN + " > :" + TIMESTAMP_COLUMN
                    + " order by " + TIMESTAMP_COLUMN + " ASC"
                    + " LIMIT :limit";

    /**
     * A subquery picks the ids of the :num rows with the earliest timestamps, and the outer delete
     * removes those rows.
     */
    private static final String DELETE_BY_COUNT_THRESHOLD_QUERY =
            "delete from " + TABLE_NAME + " where " + ID_COLUMN + " in ("
                    + " select " + ID_COLUMN + " from " + TABLE_NAME
                    + " order by " + TIMESTAMP_COLUMN + " ASC limit :num)";

    /**
     * Strict comparison: a row whose timestamp equals the threshold is kept.
     */
    private static final String DELETE_BY_TS_THRESHOLD_QUERY =
            "delete from " + TABLE_NAME + " where " + TIMESTAMP_COLUMN
                    + " < :" + TIMESTAMP_COLUMN;

    /**
     * Sets the sequence's current value to the :id parameter.
     */
    private static final String SET_SEQ_QUERY
            = "select setval('" + SEQUENCE_NAME + "'," + " :id)";

    private static final String SEQ_NEXTVAL_QUERY
            = "select nextval('" + SEQUENCE_NAME + "')";

    /**
     * Three-argument setval with is_called = (MAX(id) IS NOT NULL). If the table holds rows up to
     * id 57, the sequence is set to 57 and marked called, so nextval gives 58. If the table is
     * empty, it is set to 1 and marked uncalled, so nextval gives 1.
     */
    private static final String SEQ_SETVAL_MAX_ID_QUERY
            = "select setval('" + SEQUENCE_NAME + "', COALESCE(MAX(" + ID_COLUMN +
            ")" + ", 1), MAX(" + ID_COLUMN + ") IS NOT NULL) from " + TABLE_NAME;

    /**
     * Retention in days for the age-based purge; 8 is passed to Constants.getAsInt as the fallback
     * value.
     */
    private final int DAYS_TO_KEEP = Constants.getAsInt(Constants.DAYS_TO_KEEP_STR, 8);
    /**
     * With the default of 8 days this is 8 * 86,400 * 1000 = 691,200,000 ms.
     */
    private final long MILLIS_TO_KEEP = DAYS_TO_KEEP * Constants.ONE_DAY_IN_MS;

    /**
     * Row cap checked by purge(); the initializer reads it from Constants with a fallback of
     * 50000, and the annotation names the property events.max.records with the same default.
     */
    @Value("${events.max.records:50000}")
    private final long MAX_RECORDS_TO_KEEP =
            Constants.getAsInt(Constants.MAX_RECORDS_TO_KEEP_STR, 50000);

    //Don't allow instantiation - this is a singleton
    protected SupportMessagesDAOImpl() {
    }

    /**
     * Synchronized so that at most one instance is built. The first call creates a context from
     * the given config class; later calls ignore the argument and return that same instance.
     */
    public static synchronized SupportMessagesDAOImpl getInstance(Class applicationConfigClass) {

        if (instance == null) {

            // Since we are not running inside Spring runtime container, we need to instantiate the context and get
            // the JDBCtemplate bean manually.
            AnnotationConfigApplicationContext context =
                    new AnnotationConfigApplicationContext(applicationConfigClass);
            // The instance is created with new rather than taken from the context, so Spring does
            // not inject the template; it has to be assigned on the next step.
            instance = new SupportMessagesDAOImpl();

            instance.jdbcTemplate = context.getBean(NamedParameterJdbcTemplate.class);

            // Closes the context when the JVM shuts down, releasing the beans it created.
            context.registerShutdownHook();

        }

        return instance;

    }

    @Override
    @Transactional
    public void insert(Event supportMessage) throws DAOException {
        // A null event, a blank message id or description, or a null timestamp or type causes an
        // IllegalArgumentException rather than a DAOException.
        if (!validateSupportMessage(supportMessage)) {
            throw new IllegalArgumentException("Support message " + supportMessage + " is missing required fields, "
                    + "hence it cannot be persisted");
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Persisting support message with message ID = " + supportMessage.getMessageId() +
                    " and timestamp = " + supportMessage.getTimestamp());
        }

        //dont persist duplicate events
        Event existingEvent = getByMessageIdAndTimestamp(supportMessage.getMessageId(),
                supportMessage.getTimestamp());

        // If a matching row already exists, the method returns without error, so a caller cannot
        // tell a skipped duplicate from a new insert. The lookup and the insert run as separate
        // statements.
        if (existingEvent == null) {
            try {
                Map<String, Object> namedParameters = new HashMap<>();
                namedParameters.put(MESSAGE_ID_COLUMN, supportMessage.getMessageId());
                namedParameters.put(TIMESTAMP_COLUMN, supportMessage.getTimestamp());
                // The type is stored as its toString() form; getByIdAndType matches on that same
                // form.
                namedParameters.put(TYPE_COLUMN, supportMessage.getType().toString());
                namedParameters.put(MESSAGE_COLUMN, supportMessage.getDesc());
                namedParameters.put(STATE_COLUMN, supportMessage.getState());
                namedParameters.put(ACTION_COLUMN, supportMessage.getAction());
                namedParameters.put(AFFECTED_COLUMN, supportMessage.getAffected());
                namedParameters.put(SOURCE_OBJ_COLUMN, supportMessage.getObjId());
                namedParameters.put(SUBSYSTEM_COLUMN, supportMessage.getSubsystem());
                namedParameters.put(CONTROLLER_COLUMN, supportMessage.getController());

                // Any failure from the insert is logged and rethrown wrapped in a DAOException.
                jdbcTemplate.update(INSERT_QUERY, namedParameters);
            } catch (Exception e) {
                logger.error("Error inserting event " + supportMessage + ""
                        + " in support_messages table, Cause: " + e.toString());
                throw new DAOException(e);
            }
        }
    }

    @Override
    public void insert(final List<Event> supportMessages) throws DAOException {
        // A null or empty list is a no-op.
        if (!CollectionUtils.isNotEmpty(supportMessages)) {
            return;
        }

        logger.trace("Inserting " + supportMessages.size() + "events in the support messages table");

        final long startTime = System.currentTimeMillis();

        //dont persist duplicate events
        for (Iterator<Event> iterator = supportMessages.iterator(); iterator.hasNext();) {
            Event supportMessage = iterator.next();
            Event existingEvent = getByMessageIdAndTimestamp(supportMessage.getMessageId(),
                    supportMessage.getTimestamp());

            if (existingEvent != null) {
                // Only rows already in the table count as duplicates; two equal events within the
                // same list are both kept.
                iterator.remove();
            }

        }

        // If every event was a duplicate, the method returns before any batch is built.
        if (!CollectionUtils.isNotEmpty(supportMessages)) {
            return;
        }

        try {
            // The batch size equals the list size after duplicates are removed, and setValues maps
            // batch index i to list entry i.
            jdbcTemplate.getJdbcOperations().batchUpdate(INSERT_QUERY_POSITIONAL_PARAMS, new BatchPreparedStatementSetter() {
                public void setValues(PreparedStatement ps, int i) throws SQLException {
                    ps.setString(1, supportMessages.get(i).getMessageId());
                    ps.setTimestamp(2, supportMessages.get(i).getTimestamp());
                    ps.setString(3, supportMessages.get(i).getType().toString());
                    ps.setString(4, supportMessages.get(i).getDesc());
                    ps.setString(5, supportMessages.get(i).getState());
                    ps.setString(6, supportMessages.get(i).getAction());
                    ps.setString(7, supportMessages.get(i).getAffected());
                    ps.setString(8, supportMessages.get(i).getObjId());
                    ps.setString(9, supportMessages.get(i).getSubsystem());
                    ps.setString(10, supportMessages.get(i).getController());
                }

                public int getBatchSize() {
                    return supportMessages.size();
                }
            });

            // The elapsed time includes the duplicate lookups, because startTime was taken before
            // the loop.
            long timeTaken = System.currentTimeMillis() - startTime;
            logger.debug("Batch insert of " + supportMessages.size() + " events took " +
                    timeTaken + " milliseconds");
        } catch (Exception e) {
            throw new DAOException(e);
        }

    }

    @Override
    @Transactional
    public int insertWithId(final List<Event> supportMessages) throws DAOException {
        if (CollectionUtils.isNotEmpty(supportMessages)) {

            logger.trace("Inserting " + supportMessages.size() + "events in the support messages table");

            final long startTime = System.currentTimeMillis();

            //dont persist duplicate events
            for (Iterator<Event> iterator = supportMessages.iterator(); iterator.hasNext(); ) {
                Event supportMessage = iterator.next();
                Event existingEvent = getByMessageIdAndTimestamp(supportMessage.getMessageId(),
                        supportMessage.getTimestamp());

                if (existingEvent != null) {
                    iterator.remove();
                }

            }

            if (!CollectionUtils.isNotEmpty(supportMessages)) {
                return 0;
            }

            try {
                // After this batch the sequence is moved up to the highest id in the table, so
                // that later inserts that let the database assign ids do not collide with the ids
                // written here.
                jdbcTemplate.getJdbcOperations().batchUpdate(INSERT_WITH_ID_QUERY, new BatchPreparedStatementSetter() {
                    public void setValues(PreparedStatement ps, int i) throws SQLException {
                        ps.setLong(1, supportMessages.get(i).getId());
                        ps.setString(2, supportMessages.get(i).getMessageId());
                        ps.setTimestamp(3, supportMessages.get(i).getTimestamp());
                        ps.setString(4, supportMessages.get(i).getType().toString());
                        ps.setString(5, supportMessages.get(i).getDesc());
                        ps.setString(6, supportMessages.get(i).getState());
                        ps.setString(7, supportMessages.get(i).getAction());
                        ps.setString(8, supportMessages.get(i).getAffected());
                        ps.setString(9, supportMessages.get(i).getObjId());
                        ps.setString(10, supportMessages.get(i).getSubsystem());
                        ps.setString(11, supportMessages.get(i).getController());
                    }

                    public int getBatchSize() {
                        return supportMessages.size();
                    }
                });

                //the ids were inserted explicitly, so move the id sequence up to the highest id
                jdbcTemplate.getJdbcOperations().queryForObject(SEQ_SETVAL_MAX_ID_QUERY, Integer.class);
                // This count is taken after duplicates were removed, so it reflects the rows
                // actually sent in the batch.
                int size = supportMessages.size();
                long timeTaken = System.currentTimeMillis() - startTime;
                logger.debug("Batch insert of " + size + " events took " +
                        timeTaken + " milliseconds");
                return size;
            } catch (Exception e) {
                throw new DAOException(e);
            }
        }
        return 0;
    }

    @Override
    public Long getCount() throws DAOException {
        Long count;

        try {
            // The null argument means no positional parameters. Any failure is logged and rethrown
            // wrapped in a DAOException.
            count = jdbcTemplate.getJdbcOperations().queryForObject(SELECT_COUNT_QUERY, null, Long.class);
        } catch (Exception e) {
            logger.error("Error getting count of records in support_messages table, Cause: " +
                    e.toString());
            throw new DAOException(e);
        }

        return count;
    }

    @Override
    public Event getByMessageIdAndTimestamp(String messageId, Timestamp timestamp) throws DAOException {
        // Rejects a blank message id or a null timestamp with IllegalArgumentException before
        // querying.
        if (StringUtils.isBlank(messageId) || timestamp == null) {
            throw new IllegalArgumentException("getByIdAndTimestamp: Message ID or timestamp is null");
        }

        Event event;

        try {
            Map<String, Object> namedParameters = new HashMap<>();
            namedParameters.put(MESSAGE_ID_COLUMN, messageId);
            namedParameters.put(TIMESTAMP_COLUMN, timestamp);

            // No matching row raises EmptyResultDataAccessException, which is turned into a null
            // return. More than one match raises a different Spring exception, which falls into
            // the general catch and becomes a DAOException.
            event = jdbcTemplate.queryForObject(SELECT_BY_MSGID_TIMESTAMP_QUERY, namedParameters,
                    new UserMessagesDAOImpl.EventRowMapper());

            if (logger.isTraceEnabled()) {
                logger.trace("Found event with id = " + event.getId() +
                        " for given message id = " + messageId + " and timestamp = " + timestamp);
            }
        } catch (EmptyResultDataAccessException e) {
            return null;
        } catch (Exception e) {
            logger.error("Error getting support message by id and timestamp, Cause: " +
                    e.toString());
            throw new DAOException(e);
        }

        return event;
    }

    @Override
    public List<Event> getFromSeqNumber(Long minSeqNumber, Integer maxRecords) throws DAOException {
        List<Event> supportMessages;

        // if no minSeqNumber is specified, start from the beginning; if no maxRecords is specified, return up to
        // DEFAULT_MAX_RECORDS_TO_LOAD records.
        minSeqNumber = (minSeqNumber == null) ? -1L : minSeqNumber;
        maxRecords = (maxRecords == null) ? DEFAULT_MAX_RECORDS_TO_LOAD : maxRecords;

        if (logger.isTraceEnabled()) {
            logger.trace("Getting support messages with id greater than " + minSeqNumber);
        }

        try {
            Map<String, Object> namedParameters = new HashMap<>();
            namedParameters.put(ID_COLUMN, minSeqNumber);
            namedParameters.put("limit", maxRecords);

            // query() returns an empty list when no row matches, so a caller normally receives an
            // empty list rather than null.
            supportMessages =
                    jdbcTemplate.query(SELECT_FROM_SEQ_NUM_QUERY, namedParameters, new UserMessagesDAOImpl.EventRowMapper());

            if (CollectionUtils.isNotEmpty(supportMessages)) {
                logger.debug("Got " + supportMessages.size() + " support messages with id greater than " + minSeqNumber);
            }

        } catch (EmptyResultDataAccessException e) {
            return null;
        } catch (Exception e) {
            logger.error("Error getting records with id greater than " + minSeqNumber +
                    " from support_messages table, Cause: " + e.toString());
            throw new DAOException(e);
        }

        return supportMessages;
    }

    @Override
    public Event getById(Long id) throws DAOException {
        // A null id causes an IllegalArgumentException; an id with no row returns null.
        if (id == null) {
            throw new IllegalArgumentException("Event Id cannot be null");
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Getting support messages with id = " + id);
        }

        try {
            Map<String, Object> namedParameters = new HashMap<>();
            namedParameters.put("id", id);

            return jdbcTemplate.queryForObject(SELECT_BY_ID_QUERY, namedParameters,
                    new UserMessagesDAOImpl.EventRowMapper());
        } catch (EmptyResultDataAccessException e) {
            return null;
        } catch (Exception e) {
            logger.error("Error getting records with id = " + id + ""
                    + " from support_messages table, Cause: " + e.toString());
            throw new DAOException(e);
        }
    }

    @Override
    public List<Event> getFromTimestamp(Timestamp timestamp, Integer maxRecords)
            throws DAOException {
        // The timer covers the query; its finally block stops it on every path once the try is
        // entered, including early returns and failures.
        PerformanceTimer timer = new PerformanceTimer("supportMsgs-getFromTs-timer");

        // The null check happens before the timer starts, so this exception skips the finally
        // block.
        if (timestamp == null) {
            throw new IllegalArgumentException("getFromTimestamp: Timestamp cannot be null");
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Getting support messages with timestamp greater than " + timestamp);
        }

        // if no maxRecords is specified, return up to DEFAULT_MAX_RECORDS_TO_LOAD records.
        // If the data set is empty, return a list with zero elements
        maxRecords = (maxRecords == null) ? DEFAULT_MAX_RECORDS_TO_LOAD : maxRecords;

        try {
            List<Event> supportMessages;

            try {
                timer.start();

                Map<String, Object> namedParameters = new HashMap<>();
                namedParameters.put(TIMESTAMP_COLUMN, timestamp);
                namedParameters.put("limit", maxRecords);

                supportMessages =
                        jdbcTemplate.query(SELECT_FROM_TIMESTAMP_QUERY, namedParameters, new UserMessagesDAOImpl.EventRowMapper());

                if (CollectionUtils.isNotEmpty(supportMessages)) {
                    logger.debug("Returning " + supportMessages.size() + " support messages with " +
                            "timestamp greater than " + timestamp);
                }

            } catch (EmptyResultDataAccessException e) {
                return null;
            } catch (Exception e) {
                logger.error("Error getting records with timestamp greater than " + timestamp +
                        " from support_messages table, Cause: " + e.toString());
                throw new DAOException(e);
            }

            return supportMessages;
        } finally {
            timer.stop();
        }
    }

    @Override
    public void purge() throws DAOException {
        PerformanceTimer timer = new PerformanceTimer("supportMsgs-purge-timer");
        timer.start();

        long totalRows = getCount();

        // The comparison is strict: a table holding exactly the cap goes to the age-based branch.
        if (totalRows > MAX_RECORDS_TO_KEEP) {
            //delete by count threshold
            long recordsToDelete = totalRows - MAX_RECORDS_TO_KEEP;

            logger.debug("Purging " + recordsToDelete + " oldeset records from the support messages table");

            try {
                Map<String, Object> namedParameters = new HashMap<>();
                namedParameters.put("num", recordsToDelete);

                int numRows = jdbcTemplate.update(DELETE_BY_COUNT_THRESHOLD_QUERY, namedParameters);
                logger.debug("Purged " + numRows + "events from the support_messages table");
            } catch (Exception e) {
                logger.error("Error purging oldest " + recordsToDelete + " records from support_messages " +
                        "table , Cause: " + e.toString());
                throw new DAOException(e);
            } finally {
                timer.stop();
            }
        } else {
            //delete by purge duration
            Timestamp thresholdTimestamp = new Timestamp(System.currentTimeMillis() - MILLIS_TO_KEEP);

            logger.debug("Purging events from support messages table that are older than = " +
                    thresholdTimestamp);


            try {
                Map<String, Object> namedParameters = new HashMap<>();
                namedParameters.put(TIMESTAMP_COLUMN, thresholdTimestamp);

                int numRows = jdbcTemplate.update(DELETE_BY_TS_THRESHOLD_QUERY, namedParameters);
                logger.debug("Purged " + numRows + "events from the support_messages table");

            } catch (Exception e) {
                logger.error("Error purging records older than " + thresholdTimestamp + " from support_messages " +
                        "table, Cause: " + e.toString());
                throw new DAOException(e);
            } finally {
                timer.stop();
            }
        }
    }

    @Override
    public void purge(Timestamp thresholdTimestamp) throws DAOException {
        if (thresholdTimestamp != null) {
            logger.debug("Purging events from support messages table that are older than = " +
                    thresholdTimestamp);


            try {
                Map<String, Object> namedParameters = new HashMap<>();
                namedParameters.put(TIMESTAMP_COLUMN, thresholdTimestamp);

                int numRows = jdbcTemplate.update(DELETE_BY_TS_THRESHOLD_QUERY, namedParameters);
                logger.debug("Purged " + numRows + "events from the support_messages table");

            } catch (Exception e) {
                logger.error("Error purging records older than " + thresholdTimestamp + " from support_messages " +
                        "table, Cause: " + e.toString());
                throw new DAOException(e);
            }
        }
    }

    /**
     * Validate that the required fields are set.
     */

    private boolean validateSupportMessage(Event supportMessage) {
        if (supportMessage == null) {
            return false;
        }

        // Message id and description must be non-blank, and timestamp and type must be non-null;
        // every other field may be null and is stored as given.
        if (StringUtils.isBlank(supportMessage.getMessageId()) ||
                supportMessage.getTimestamp() == null || supportMessage.getType() == null ||
                StringUtils.isBlank(supportMessage.getDesc())) {
            logger.warn("Support message " + supportMessage.toString() + " is missing required fields");
            return false;
        }

        return true;
    }

    @Override
    @VisibleForTesting
    public int getSeqNextVal() throws DAOException {
        int seq;

        try {
            // Each call advances the sequence permanently, consuming one id whether or not it is
            // used. The value is read as an Integer and unboxed into an int.
            seq = jdbcTemplate.getJdbcOperations().queryForObject(SEQ_NEXTVAL_QUERY, Integer.class);
        } catch (Exception e) {
            logger.error("Error getting next value of the DB sequence for support messages table, Cause: " +
                    e.toString());
            throw new DAOException(e);
        }

        return seq;
    }

    @Override
    public Event getByIdAndType(Long id, EventType type) throws DAOException {
        if (id == null) {
            throw new IllegalArgumentException("Event Id cannot be null");
        }

        if (type == null) {
            throw new IllegalArgumentException("Event type cannot be null");
        }

        if (logger.isTraceEnabled()) {
            logger.trace("Getting support messages with id = " + id + " and type = " + type.toString());
        }

        try {
            Map<String, Object> namedParameters = new HashMap<>();
            namedParameters.put("id", id);
            namedParameters.put("type", type.toString());

            // Uses query() instead of queryForObject(), so no match returns null through the
            // empty-list branch, and several matches return the first row in whatever order the
            // database yields.
            List<Event> supportMessages =
                    jdbcTemplate.query(SELECT_BY_ID_TYPE_QUERY, namedParameters, new UserMessagesDAOImpl.EventRowMapper());

            if (CollectionUtils.isNotEmpty(supportMessages)) {
                return supportMessages.get(0);
            } else {
                return null;
            }
        } catch (EmptyResultDataAccessException e) {
            return null;
        } catch (Exception e) {
            logger.error("Error getting records with id = " + id + " and type = " + type.toString() +
                    " from support_messages table, Cause: " + e.toString());
            throw new DAOException(e);
        }
    }
}
