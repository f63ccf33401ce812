/*
 * Stores alert events in the user_messages table and reads them back, using Spring's
 * NamedParameterJdbcTemplate held in the jdbcTemplate field that every method shares. The insert
 * paths first look up each event by message ID and timestamp and skip any that already exist, then
 * write one row or a JDBC batch. Read methods turn rows into Event objects through the nested
 * EventRowMapper, and paged reads return rows after a given id or timestamp. purge() keeps the
 * table bounded, either by row count or by age. Most failures, other than an empty single-row
 * result, are logged and rethrown as DAOException.
 */
package com.pelvemex.alertmgmt.dao.impl;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.alertmgmt.Constants;
import com.pelvemex.alertmgmt.dao.UserMessagesDAO;
import com.pelvemex.alertmgmt.event.Event;
import com.pelvemex.alertmgmt.event.EventType;
import com.pelvemex.alertmgmt.exception.DAOException;
import com.pelvemex.util.PerformanceTimer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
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
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation for the UserMessagesDAO interface
 *
 */

@Repository("UserMessagesDAO")
public class UserMessagesDAOImpl implements UserMessagesDAO {

    /**
     * Uses the logger category "sql" rather than the class name, so its output follows whatever
     * logging configuration is set for that category.
     */
    private static final Logger logger = Logger.getLogger("sql");

    /**
     * Set by Spring autowiring when this class is a managed bean, or assigned directly by
     * getInstance. Every query goes through it, so it must be non-null before any other method is
     * called.
     */
    @Autowired
    protected NamedParameterJdbcTemplate jdbcTemplate;

    // Purge old events from USER_MESSAGES table.
    // Events older than DAYS_TO_KEEP days (eight by default) are deleted.
    private final int DAYS_TO_KEEP = Constants.getAsInt(Constants.DAYS_TO_KEEP_STR, 8);
    /**
     * With the default of 8 days this is 8 * 86,400,000 = 691,200,000 ms.
     */
    private final long MILLIS_TO_KEEP = DAYS_TO_KEEP * Constants.ONE_DAY_IN_MS;
    /**
     * Row-count ceiling used by purge(). When the table holds more rows than this, only the oldest
     * excess rows are deleted and the age rule is skipped for that run. The initializer falls back
     * to 50000.
     */
    @Value("${events.max.records:50000}")
    private final long MAX_RECORDS_TO_KEEP = Constants.getAsInt(Constants.MAX_RECORDS_TO_KEEP_STR, 50000);
    /**
     * LIMIT used by the paged reads when the caller passes a null maxRecords.
     */
    private static final int DEFAULT_MAX_RECORDS_TO_LOAD = 1000;

    /**
     * Lazily created shared instance for callers outside Spring. It is only read and written
     * inside the synchronized getInstance.
     */
    private static UserMessagesDAOImpl instance = null;
    /**
     * Table and column names shared by the query strings below and by EventRowMapper. A schema
     * rename must be made here so that both stay in step.
     */
    private static final String TABLE_NAME = "user_messages";
    private static final String ID_COLUMN = "id";
    private static final String MESSAGE_ID_COLUMN = "message_id";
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
     * Sequence that the setval and nextval queries act on.
     */
    private static final String SEQUENCE_NAME = "user_messages_id_seq";

    /**
     * Named-parameter insert used for a single event. The id column is left out of the list, so
     * the database decides its value.
     */
    private static final String INSERT_QUERY = "insert into " + TABLE_NAME + " ("
            + MESSAGE_ID_COLUMN + ", " + TIMESTAMP_COLUMN + ", " + TYPE_COLUMN + ", " + MESSAGE_COLUMN + ", " + STATE_COLUMN + ", "
            + ACTION_COLUMN + ", " + AFFECTED_COLUMN + ", " + SOURCE_OBJ_COLUMN + ", " + SUBSYSTEM_COLUMN + ", " + CONTROLLER_COLUMN + ")"
            + " values (" + ":message_id, :timestamp, :type, :message, :state, :action, :affected, :source_object, :subsystem, :controller)";
    /**
     * Same columns as INSERT_QUERY, with positional placeholders. The batch path binds by index
     * through a plain PreparedStatement, so the column order here must match setValues indices 1
     * to 10.
     */
    private static final String INSERT_QUERY_POSITIONAL_PARAMS = "insert into " + TABLE_NAME + " ("
            + MESSAGE_ID_COLUMN + ", " + TIMESTAMP_COLUMN + ", " + TYPE_COLUMN + ", " + MESSAGE_COLUMN + ", " + STATE_COLUMN + ", "
            + ACTION_COLUMN + ", " + AFFECTED_COLUMN + ", " + SOURCE_OBJ_COLUMN + ", " + SUBSYSTEM_COLUMN + ", " + CONTROLLER_COLUMN + ")"
            + " values (" + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Adds id as the first column. Its order must match the setValues indices 1 to 11 in
     * insertWithId.
     */
    private static final String INSERT_WITH_ID_QUERY = "insert into " + TABLE_NAME + " ("
            + ID_COLUMN + ", " + MESSAGE_ID_COLUMN + ", " + TIMESTAMP_COLUMN + ", " + TYPE_COLUMN + ", " + MESSAGE_COLUMN + ", " + STATE_COLUMN + ", "
            + ACTION_COLUMN + ", " + AFFECTED_COLUMN + ", " + SOURCE_OBJ_COLUMN + ", " + SUBSYSTEM_COLUMN + ", " + CONTROLLER_COLUMN + ")"
            + " values (" + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    private static final String SELECT_COUNT_QUERY = "select count(*) from " + TABLE_NAME;
    private static final String SELECT_BY_ID_QUERY = "select * from " + TABLE_NAME + " where " +  ID_COLUMN
            + " = :id";
    private static final String SELECT_BY_ID_TYPE_QUERY = "select * from " + TABLE_NAME + " where " +  ID_COLUMN
            + " = :id" + " AND " + TYPE_COLUMN + " = :type";
    /**
     * Duplicate-detection lookup. The timestamp must match exactly, so events that differ only in
     * sub-second precision count as distinct.
     */
    private static final String SELECT_BY_MSGID_TIMESTAMP_QUERY = "select * from " + TABLE_NAME + " where " + MESSAGE_ID_COLUMN
            + " = :message_id" + " AND " + TIMESTAMP_COLUMN + " = :timestamp";
    /**
     * Paging query: the caller passes the last id it has seen and gets the next ids in ascending
     * order, up to the limit.
     */
    private static final String SELECT_FROM_SEQ_NUM_QUERY = "select * from " + TABLE_NAME
            + " where " + ID_COLUMN + " > :id" + " ORDER BY " +  ID_COLUMN + " ASC LIMIT :limit";
    /**
     * Comparison is strictly greater, so rows whose timestamp equals the one passed in are left
     * out of the result.
     */
    private static final String SELECT_FROM_TIMESTAMP_QUERY = "select * from " + TABLE_NAME
            + " where " + TIMESTAMP_COLUMN + " > :timestamp" + " order by " + TIMESTAMP_COLUMN + " ASC LIMIT :limit";
    /**
     * The subquery selects the ids of the :num rows with the oldest timestamps. The outer delete
     * removes exactly those ids.
     */
    private static final String DELETE_BY_COUNT_THRESHOLD_QUERY = "delete from " + TABLE_NAME
            + " where " + ID_COLUMN + " in ( select " + ID_COLUMN + " from " + TABLE_NAME
            + " order by " +  TIMESTAMP_COLUMN + " ASC limit :num)";
    /**
     * Strictly older: a row stamped exactly at the threshold is kept.
     */
    private static final String DELETE_BY_TS_THRESHOLD_QUERY = "delete from " + TABLE_NAME + " where " + TIMESTAMP_COLUMN + " < " + ":timestamp";

    private static final String SET_SEQ_QUERY = "select setval('" + SEQUENCE_NAME + "', :id)";
    private static final String SEQ_NEXTVAL_QUERY = "select nextval('" + SEQUENCE_NAME + "')";
    /**
     * The third setval argument is is_called. If the max id is 40, the sequence is set to 40 with
     * is_called true, so nextval yields 41. On an empty table it is set to 1 with is_called false,
     * so nextval yields 1.
     */
    private static final String SEQ_SETVAL_MAX_ID_QUERY = "select setval('" + SEQUENCE_NAME + "', COALESCE(MAX(" + ID_COLUMN + "), 1), MAX(" + ID_COLUMN + ") IS NOT NULL) from " + TABLE_NAME;

    /**
     * Instances come only from Spring or from getInstance.
     */
    protected  UserMessagesDAOImpl () {
    }

    /**
     * The first call builds a Spring context from the given configuration class and copies its
     * NamedParameterJdbcTemplate bean into a new instance. Later calls ignore the argument and
     * return that same instance. The shutdown hook closes the context when the JVM exits.
     */
    public static synchronized UserMessagesDAOImpl getInstance(Class applicationConfigClass) {
        if (instance == null) {
            AnnotationConfigApplicationContext context =
                    new AnnotationConfigApplicationContext(applicationConfigClass);
            instance = new UserMessagesDAOImpl();
            instance.jdbcTemplate = context.getBean(NamedParameterJdbcTemplate.class);
            context.registerShutdownHook();
        }
        return instance;
    }

    /*
     * Insert a single event into the user_messages table
     */
    @Override
    @Transactional
    public void insert(Event userMessage) throws DAOException {
        // A null event or one missing required fields raises IllegalArgumentException, not
        // DAOException.
        if (!validateUserMessage(userMessage)) {
            throw new IllegalArgumentException("User message " + userMessage
                    + " is missing required fields, hence it cannot be persisted");
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Persisting user message with message ID = " + userMessage.getMessageId()
                    + " and timestamp = " + userMessage.getTimestamp());
        }
        // This lookup runs outside the try below, so its DAOException propagates unlogged here. An
        // existing match makes the call a silent no-op.
        Event existingEvent = getByMessageIdAndTimestamp(userMessage.getMessageId(), userMessage.getTimestamp());
        if (existingEvent == null) {
            try {
                Map<String, Object> namedParameters = new HashMap<>();
                namedParameters.put("message_id", userMessage.getMessageId());
                namedParameters.put("timestamp", userMessage.getTimestamp());
                // EventRowMapper parses this string back with EventType.valueOf, so the stored
                // text must be the enum constant's name.
                namedParameters.put("type", userMessage.getType().toString());
                namedParameters.put("message", userMessage.getDesc());
                namedParameters.put("state", userMessage.getState());
                namedParameters.put("action", userMessage.getAction());
                namedParameters.put("affected", userMessage.getAffected());
                namedParameters.put("source_object", userMessage.getObjId());
                namedParameters.put("subsystem", userMessage.getSubsystem());
                namedParameters.put("controller", userMessage.getController());
                jdbcTemplate.update(INSERT_QUERY, namedParameters);
            } catch (Exception e) {
                logger.error("Error inserting event " + userMessage + " in " +  TABLE_NAME + " table, Cause: " + e.toString());
                throw new DAOException(e);
            }
        }
    }

    /*
     * Insert a list of events into the user_messages table
     */
    @Override
    public void insert(final List<Event> userMessages) throws DAOException {
        // A null or empty list does nothing. No field validation is done here; a blank message ID
        // or null timestamp fails in the lookup below with IllegalArgumentException.
        if (CollectionUtils.isNotEmpty(userMessages)) {
            logger.trace("Inserting " + userMessages.size() + "events in the user messages table");
            long startTime = System.currentTimeMillis();

            // First remove duplicates from the events list
            for (Iterator<Event> iterator = userMessages.iterator(); iterator.hasNext();) {
                Event userMessage = iterator.next();
                Event existingEvent = getByMessageIdAndTimestamp(userMessage.getMessageId(), userMessage.getTimestamp());
                if (existingEvent != null) {
                    iterator.remove();
                }
            }
            // Checked again because every event may have been removed as a duplicate.
            if (CollectionUtils.isNotEmpty(userMessages)) {
                try {
                    // Spring calls setValues once per index i from 0 to getBatchSize() - 1.
                    // Reading userMessages by index ties each row to its list position, and the
                    // list must not change while the batch runs.
                    jdbcTemplate.getJdbcOperations().batchUpdate(INSERT_QUERY_POSITIONAL_PARAMS,
                            new BatchPreparedStatementSetter() {
                                public void setValues(PreparedStatement ps, int i) throws SQLException {
                                    ps.setString(1, userMessages.get(i).getMessageId());
                                    ps.setTimestamp(2, userMessages.get(i).getTimestamp());
                                    ps.setString(3, userMessages.get(i).getType().toString());
                                    ps.setString(4, userMessages.get(i).getDesc());
                                    ps.setString(5, userMessages.get(i).getState());
                                    ps.setString(6, userMessages.get(i).getAction());
                                    ps.setString(7, userMessages.get(i).getAffected());
                                    ps.setString(8, userMessages.get(i).getObjId());
                                    ps.setString(9, userMessages.get(i).getSubsystem());
                                    ps.setString(10, userMessages.get(i).getController());
                                }

                                public int getBatchSize() {
                                    return userMessages.size();
                                }
                            });
                    // startTime was taken before the duplicate loop, so the logged time includes
                    // those lookups as well as the batch itself.
                    long timeTaken = System.currentTimeMillis() - startTime;
                    logger.debug("Batch insert of " + userMessages.size() + " events took " + timeTaken + " milliseconds");
                } catch (Exception e) {
                    throw new DAOException(e);
                }
            }
        }
    }

    /*
     * Insert a list of events into the user_messages table, including the ID field.
     */
    @Override
    @Transactional
    public int insertWithId(final List<Event> userMessages) throws DAOException {
        // Returns the number of events submitted after duplicate removal, not the driver's update
        // counts. It returns 0 for a null or empty list, or when every event was already stored.
        if (CollectionUtils.isNotEmpty(userMessages)) {
            logger.trace("Inserting " + userMessages.size() + "events in the user messages table");
            long startTime = System.currentTimeMillis();

            // First remove duplicates from the events list
            for (Iterator<Event> iterator = userMessages.iterator(); iterator.hasNext();) {
                Event userMessage = iterator.next();
                Event existingEvent = getByMessageIdAndTimestamp(userMessage.getMessageId(), userMessage.getTimestamp());
                if (existingEvent != null) {
                    iterator.remove();
                }
            }
            if (CollectionUtils.isNotEmpty(userMessages)) {
                try {
                    jdbcTemplate.getJdbcOperations().batchUpdate(INSERT_WITH_ID_QUERY,
                            new BatchPreparedStatementSetter() {
                                public void setValues(PreparedStatement ps, int i) throws SQLException {
                                    // Caller-supplied ids are written as they are. Any clash with
                                    // an existing id fails the batch and surfaces as DAOException.
                                    ps.setLong(1, userMessages.get(i).getId());
                                    ps.setString(2, userMessages.get(i).getMessageId());
                                    ps.setTimestamp(3, userMessages.get(i).getTimestamp());
                                    ps.setString(4, userMessages.get(i).getType().toString());
                                    ps.setString(5, userMessages.get(i).getDesc());
                                    ps.setString(6, userMessages.get(i).getState());
                                    ps.setString(7, userMessages.get(i).getAction());
                                    ps.setString(8, userMessages.get(i).getAffected());
                                    ps.setString(9, userMessages.get(i).getObjId());
                                    ps.setString(10, userMessages.get(i).getSubsystem());
                                    ps.setString(11, userMessages.get(i).getController());
                                }

                                public int getBatchSize() {
                                    return userMessages.size();
                                }
                            });

                    // Make sure that the user messages DB sequence is in
                    // sync with the IDs that were inserted.
                    jdbcTemplate.getJdbcOperations().queryForObject(SEQ_SETVAL_MAX_ID_QUERY, Integer.class);

                    int count = userMessages.size();
                    long timeTaken = System.currentTimeMillis() - startTime;
                    logger.debug("Batch insert of " + count + " events took " + timeTaken + " milliseconds");
                    return count;
                } catch (Exception e) {
                    throw new DAOException(e);
                }
            }
        }
        return 0;
    }

    /*
     * Get the count of all the events in the USER_MESSAGES table
     */
    @Override
    public Long getCount() throws DAOException {
        try {
            // Passes null arguments because the query has no placeholders.
            return jdbcTemplate.getJdbcOperations().queryForObject(SELECT_COUNT_QUERY, null, Long.class);
        } catch (Exception e) {
            logger.error("Error getting count of records in " + TABLE_NAME + " table, Cause: " + e.toString());
            throw new DAOException(e);
        }
    }

    /*
     * Get an Event from the USER_MESSAGES table for a given message ID and timestamp
     */
    @Override
    public Event getByMessageIdAndTimestamp(String messageId, Timestamp timestamp) throws DAOException {
        // Every insert path relies on this check, so a blank message ID or null timestamp stops an
        // insert with IllegalArgumentException.
        if (StringUtils.isBlank(messageId) || (timestamp == null)) {
            throw new IllegalArgumentException("getByIdAndTimestamp: Message ID or timestamp is null");
        }
        try {
            Map<String, Object> namedParameters = new HashMap<>();
            namedParameters.put("message_id", messageId);
            namedParameters.put("timestamp", timestamp);
            // queryForObject needs exactly one row. Zero rows throws
            // EmptyResultDataAccessException, turned into null below. More than one row throws a
            // size-mismatch exception, which the generic catch wraps into DAOException.
            Event event = jdbcTemplate.queryForObject(SELECT_BY_MSGID_TIMESTAMP_QUERY, namedParameters, new EventRowMapper());
            if (logger.isTraceEnabled()) {
                logger.trace("Found event with id = " + event.getId() + " for given message id = " + messageId
                        + " and timestamp = " + timestamp);
            }
            return event;
        } catch (EmptyResultDataAccessException e) {
            return null;
        } catch (Exception e) {
            logger.error("Error getting user message by id and timestamp, Cause: " + e.toString());
            throw new DAOException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.pelvemex.alertmgmt.dao.UserMessagesDAO#getFromSeqNumber(java.lang.Long, java.lang.Integer)
     */
    @Override
    public List<Event> getFromSeqNumber(Long minSeqNumber, Integer maxRecords) throws DAOException {
        // With a null start the query asks for ids greater than -1, so it reads from the beginning
        // of the table as long as ids are non-negative.
        minSeqNumber = minSeqNumber == null ? -1 : minSeqNumber.longValue();
        // A null limit falls back to 1000 rows.
        maxRecords = maxRecords == null ? DEFAULT_MAX_RECORDS_TO_LOAD : maxRecords.intValue();
        if (logger.isTraceEnabled()) {
            logger.trace("Getting user messages with id greater than " + minSeqNumber);
        }
        try {
            Map<String, Object> namedParameters = new HashMap<>();
            namedParameters.put("id", minSeqNumber);
            namedParameters.put("limit", maxRecords);
            // query returns an empty list, not an exception, when nothing matches. Callers should
            // expect an empty list, not null.
            List<Event> userMessages = jdbcTemplate.query(SELECT_FROM_SEQ_NUM_QUERY, namedParameters, new EventRowMapper());
            if (CollectionUtils.isNotEmpty(userMessages)) {
                logger.debug("Returning " + userMessages.size() + " user messages with id greater than " + minSeqNumber);
            }
            return userMessages;
        } catch (EmptyResultDataAccessException e) {
            return null;
        } catch (Exception e) {
            logger.error("Error getting records with id greater than " + minSeqNumber + " from "
                    + TABLE_NAME + " table, Cause: " + e.toString());
            throw new DAOException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.pelvemex.alertmgmt.dao.UserMessagesDAO#getById(java.lang.Long)
     */
    @Override
    public Event getById(Long id) throws DAOException {
        // Rejected before any query, so a null id never reaches the database.
        if (id == null) {
            throw new IllegalArgumentException("Event Id cannot be null");
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Getting user messages with id = " + id);
        }
        try {
            Map<String, Object> namedParameters = new HashMap<>();
            namedParameters.put("id", id);
            // Like getByMessageIdAndTimestamp: no match gives null, and several matches give
            // DAOException.
            return jdbcTemplate.queryForObject(SELECT_BY_ID_QUERY, namedParameters, new EventRowMapper());
        } catch (EmptyResultDataAccessException e) {
            return null;
        } catch (Exception e) {
            logger.error("Error getting records with id = " + id + " from " + TABLE_NAME
                    + " table, Cause: " + e.toString());
            throw new DAOException(e);
        }
    }

    /* (non-Javadoc)
     * @see com.pelvemex.alertmgmt.dao.UserMessagesDAO#getFromTimestamp(java.sql.Timestamp, java.lang.Integer)
     */
    @Override
    public List<Event> getFromTimestamp(Timestamp timestamp, Integer maxRecords) throws DAOException {
        // The timer is created before validation but started only inside the try. A null timestamp
        // therefore throws before the timer is started or stopped.
        PerformanceTimer timer = new PerformanceTimer("userMsgs-getFromTs-timer");

        if (timestamp == null) {
            throw new IllegalArgumentException("getFromTimestamp: Timestamp cannot be null");
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Getting user messages with timestamp greater than " + timestamp);
        }

        // Same null-to-1000 default as getFromSeqNumber.
        maxRecords = maxRecords == null ? DEFAULT_MAX_RECORDS_TO_LOAD : maxRecords.intValue();
        try {
            timer.start();

            Map<String, Object> namedParameters = new HashMap<>();
            namedParameters.put("timestamp", timestamp);
            namedParameters.put("limit", maxRecords);
            List<Event> userMessages = jdbcTemplate.query(SELECT_FROM_TIMESTAMP_QUERY, namedParameters, new EventRowMapper());
            if (CollectionUtils.isNotEmpty(userMessages)) {
                logger.debug("Returning " + userMessages.size() + " user messages with timestamp greater than " + timestamp);
            }
            return userMessages;
        } catch (EmptyResultDataAccessException e) {
            return null;
        } catch (Exception e) {
            logger.error("Error getting records with timestamp greater than " + timestamp + " from "
                    + TABLE_NAME + " table, Cause: " + e.toString());
            throw new DAOException(e);
        } finally {
            timer.stop();
        }
    }

    /*
     * Purge old records from the user_messages table.
     */
    @Override
    public void purge() throws DAOException {
        // Count-based and age-based purging are exclusive on each call. Example with the default
        // ceiling: 50,300 rows deletes the 300 oldest and nothing else. At 50,000 rows or fewer,
        // only rows older than the keep window are removed.
        PerformanceTimer timer = new PerformanceTimer("userMsgs-purge-timer");
        timer.start();
        // getCount is called before the try, so its DAOException propagates without this method's
        // own log message.
        long totalRows = getCount();
        if (totalRows > MAX_RECORDS_TO_KEEP) {
            // Always positive here because totalRows exceeds the ceiling.
            long recordsToDelete = totalRows - MAX_RECORDS_TO_KEEP;
            logger.debug("Purging " + recordsToDelete + " oldeset records from the user messages table");
            try {
                Map<String, Object> namedParameters = new HashMap<>();
                namedParameters.put("num", recordsToDelete);
                int numRows = jdbcTemplate.update(DELETE_BY_COUNT_THRESHOLD_QUERY, namedParameters);
                logger.debug("Purged " + numRows + "events from the " + TABLE_NAME + " table");
            } catch (Exception e) {
                logger.error("Error purging oldest " + recordsToDelete + " records from " + TABLE_NAME
                        + " table, Cause: " + e.toString());
                throw new DAOException(e);
            } finally {
                timer.stop();
            }
        } else {
            // With the default eight days, a purge run at noon on some day deletes rows stamped
            // before noon eight days earlier, which is now minus 691,200,000 ms.
            Timestamp thresholdTimestamp = new Timestamp(System.currentTimeMillis() - MILLIS_TO_KEEP);
            logger.debug("Purging events from user messages table that are older than = " + thresholdTimestamp);
            try {
                Map<String, Object> namedParameters = new HashMap<>();
                namedParameters.put("timestamp", thresholdTimestamp);
                int numRows = jdbcTemplate.update(DELETE_BY_TS_THRESHOLD_QUERY, namedParameters);
                logger.debug("Purged " + numRows + "events from the " + TABLE_NAME + " table");
            } catch (Exception e) {
                logger.error("Error purging records older than " + thresholdTimestamp + " from "
                        + TABLE_NAME + " table, Cause: " + e.toString());
                throw new DAOException(e);
            } finally {
                timer.stop();
            }
        }
    }

    /*
     * Purge old records from the user_messages table. Delete records that are older than the given timestamp
     */
    @Override
    public void purge(Timestamp thresholdTimestamp) throws DAOException {
        // A null threshold is ignored and deletes nothing. Unlike purge(), no count ceiling is
        // applied.
        if (thresholdTimestamp != null) {
            logger.debug("Purging events from user messages table that are older than = " + thresholdTimestamp);
            try {
                Map<String, Object> namedParameters = new HashMap<>();
                namedParameters.put("timestamp", thresholdTimestamp);
                int numRows = jdbcTemplate.update(DELETE_BY_TS_THRESHOLD_QUERY, namedParameters);
                logger.debug("Purged " + numRows + "events from the " + TABLE_NAME + " table");
            } catch (Exception e) {
                logger.error("Error purging records older than " + thresholdTimestamp + " from "
                        + TABLE_NAME + " table, Cause: " + e.toString());
                throw new DAOException(e);
            }
        }
    }

    // validate user message
    private boolean validateUserMessage(Event userMessage) {
        // Required fields are a non-blank message ID and description, a timestamp and a type.
        // State, action, affected, source object, subsystem and controller may be null.
        if (userMessage == null) {
            return false;
        }
        if (StringUtils.isBlank(userMessage.getMessageId()) || userMessage.getTimestamp() == null
                 || userMessage.getType() == null || StringUtils.isBlank(userMessage.getDesc())) {
            logger.warn("User message " + userMessage.toString() + " is missing required fields");
            return false;
        }
        return true;
    }

    /**
     * Stateless, so a new instance per query is cheap. An unknown type string makes
     * EventType.valueOf throw IllegalArgumentException, which the calling method's generic catch
     * wraps into DAOException.
     */
    static class EventRowMapper implements RowMapper<Event> {
        @Override
        public Event mapRow(ResultSet rs, int rowNumber) throws SQLException {
            // The id is read as an int.
            int id = rs.getInt(ID_COLUMN);
            String messageId = rs.getString(MESSAGE_ID_COLUMN);
            EventType type = EventType.valueOf(rs.getString(TYPE_COLUMN));
            String state = rs.getString(STATE_COLUMN);
            Timestamp ts = rs.getTimestamp(TIMESTAMP_COLUMN);
            String message = rs.getString(MESSAGE_COLUMN);
            String objId = rs.getString(SOURCE_OBJ_COLUMN);
            String action = rs.getString(ACTION_COLUMN);
            String affected = rs.getString(AFFECTED_COLUMN);
            String subsystem = rs.getString(SUBSYSTEM_COLUMN);
            String controller = rs.getString(CONTROLLER_COLUMN);

            // Most arguments are Strings, so swapping two of them here would still compile but
            // would silently fill the wrong Event fields.
            return new Event(id, messageId, type, ts, state, objId, message, affected, action, subsystem, controller);
        }
    }

    /*
     * Get the next value of the user_messages table DB sequence
     */
    @Override
    @VisibleForTesting
    public int getSeqNextVal() throws DAOException {
        try {
            // nextval advances the sequence on every call, so each call consumes an id that no
            // insert will then receive from the sequence.
            return jdbcTemplate.getJdbcOperations().queryForObject(SEQ_NEXTVAL_QUERY, Integer.class);
        } catch (Exception e) {
            logger.error("Error getting next value of the DB sequence for user messages table, Cause: " + e.toString());
            throw new DAOException(e);
        }
    }


    /*
     * Get an Event from the USER_MESSAGES table for a given ID and type.
     */
    @Override
    public Event getByIdAndType(Long id, EventType type) throws DAOException {
        // Both arguments are checked before any query runs.
        if (id == null) {
            throw new IllegalArgumentException("Event Id cannot be null");
        }
        if (type == null) {
            throw new IllegalArgumentException("Event type cannot be null");
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Getting user messages with id = " + id + " and type = " + type.toString());
        }
        try {
            Map<String, Object> namedParameters = new HashMap<>();
            namedParameters.put("id", id);
            namedParameters.put("type", type.toString());
            // Uses query rather than queryForObject and takes the first row. Unlike getById,
            // several matching rows do not raise an error, and no match returns null.
            List<Event> userMessages = jdbcTemplate.query(SELECT_BY_ID_TYPE_QUERY, namedParameters, new EventRowMapper());
            if (CollectionUtils.isNotEmpty(userMessages)) {
                return userMessages.get(0);
            }
            return null;
        } catch (EmptyResultDataAccessException e) {
            return null;
        } catch (Exception e) {
            logger.error("Error getting records with id = " + id + " and type = " + type.toString() + " from " + TABLE_NAME
                    + " table, Cause: " + e.toString());
            throw new DAOException(e);
        }
    }
}
