/*
 * Stores and reads support notifications in one relational table through Spring's
 * NamedParameterJdbcTemplate, using PostgreSQL sequence calls and LIMIT clauses. Every insert path
 * first looks each notification up by exact message and notified timestamp and skips any that
 * already exist. It then inserts singly with named parameters, or in a batch with positional ones;
 * the id-keeping batch also realigns the id sequence with the table's highest id. An update is a
 * delete by id followed by that id-keeping insert. Reads fetch one row by message or message
 * prefix plus timestamp, or lists by processed flag, id cursor or timestamp, all built by the
 * nested row mapper.
 */
package com.pelvemex.alertmgmt.dao.impl;

import com.pelvemex.alertmgmt.Constants;
import com.pelvemex.alertmgmt.dao.SupportNotificationsDAO;
import com.pelvemex.alertmgmt.exception.DAOException;
import com.pelvemex.alertmgmt.notification.Notification;
import com.pelvemex.util.PerformanceTimer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Runs either as a Spring-managed repository whose template is injected, or as the lazily built
 * object from getInstance, whose template is set by hand; jdbcTemplate must be non-null before any
 * method is called.
 */
@Repository
public class SupportNotificationsDAOImpl extends AbstractAlertsManagementDAO implements SupportNotificationsDAO
{
    /**
     * Logs to the logger named "sql", not to one named after this class.
     */
    private static final Logger logger = Logger.getLogger("sql");
    /**
     * Injected only when Spring creates the bean; getInstance builds its object with new, so it
     * copies the template from its own context instead.
     */
    @Autowired
    protected NamedParameterJdbcTemplate jdbcTemplate;
    /**
     * Read and written only inside getInstance, which holds the class lock.
     */
    private static SupportNotificationsDAOImpl instance = null;
    private static final String TABLE_NAME = "support_notifications";
    /**
     * Caps getByProcessedState at 2000 rows.
     */
    public static final int MAX_SIZE = 2000;
    /**
     * Row limit getFromSeqNumber uses when the caller passes null.
     */
    private static final int DEFAULT_MAX_RECORDS_TO_LOAD = 1000;
    /**
     * Read once per object from the DAYS_TO_KEEP_STR setting, with 8 passed to Constants.getAsInt
     * as the default; it sets the age cutoff of the no-argument purge.
     */
    private final int DAYS_TO_KEEP = Constants.getAsInt(Constants.DAYS_TO_KEEP_STR, 8);
    /**
     * With the default of 8 days: 8*86400 = 691200, then *1000 = 691,200,000 ms.
     */
    private final long MILLIS_TO_KEEP = DAYS_TO_KEEP * Constants.ONE_DAY_IN_MS; // milliseconds

    /**
     * Column names double as named-parameter keys: each map key the methods put must equal the
     * name after ':' in the query, e.g. MESSAGE_COLUMN "message" fills :message.
     */
    private static final String ID_COLUMN = "id";
    private static final String MESSAGE_COLUMN = "message";
    private static final String SOURCE_COLUMN = "source";
    private static final String SEVERITY_COLUMN = "severity";
    private static final String EMAIL_STATE_COLUMN = "email_state";
    private static final String NOTIFIED_TS_COLUMN = "notifiedtimestamp";
    private static final String UPDATED_TS_COLUMN = "updatetimestamp";
    private static final String PROCESSED_COLUMN = "processed";

    /**
     * Follows PostgreSQL's table_column_seq pattern, giving support_notifications_id_seq.
     */
    private static final String SEQUENCE_NAME = TABLE_NAME + "_" + ID_COLUMN + "_seq";
    /**
     * Named form used by the single insert; id is left out so the database assigns it.
     */
    private static final String INSERT_QUERY =
            "insert into " + TABLE_NAME + " (" + MESSAGE_COLUMN + ", " + SOURCE_COLUMN + ", " + SEVERITY_COLUMN + ", " + EMAIL_STATE_COLUMN + ", " + NOTIFIED_TS_COLUMN + ", " + UPDATED_TS_COLUMN + ", " + PROCESSED_COLUMN + ") values (:message, :source, :severity, :email_state, :notifiedtimestamp, :updatetimestamp, :processed)";

    /**
     * Same columns as INSERT_QUERY with ? markers for JDBC batches; the setter in insert(List)
     * must fill indexes 1 to 7 in exactly this column order.
     */
    private static final String INSERT_QUERY_POSITIONAL_PARAMS =
            "insert into " + TABLE_NAME + " (" + MESSAGE_COLUMN + ", " + SOURCE_COLUMN + ", " + SEVERITY_COLUMN + ", " + EMAIL_STATE_COLUMN + ", " + NOTIFIED_TS_COLUMN + ", " + UPDATED_TS_COLUMN + ", " + PROCESSED_COLUMN + ") values (?, ?, ?, ?, ?, ?, ?)";

    /**
     * Adds id as the first column, so every index in insertWithId's setter is one higher than in
     * insert(List).
     */
    private static final String INSERT_WITH_ID_QUERY =
            "insert into " + TABLE_NAME + " (" + ID_COLUMN + ", " + MESSAGE_COLUMN + ", " + SOURCE_COLUMN + ", " + SEVERITY_COLUMN + ", " + EMAIL_STATE_COLUMN + ", " + NOTIFIED_TS_COLUMN + ", " + UPDATED_TS_COLUMN + ", " + PROCESSED_COLUMN + ") values (?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Exact match on message and notified timestamp; every insert path runs this as its duplicate
     * test before writing.
     */
    private static final String SELECT_BY_MSG_TIMESTAMP =
            "select * from " + TABLE_NAME + " where " + MESSAGE_COLUMN + " = :message AND " + NOTIFIED_TS_COLUMN + " = :" + NOTIFIED_TS_COLUMN;

    /**
     * Compared with LIKE, so the value bound to :message carries its own trailing wildcard.
     */
    private static final String SELECT_BY_MSGPREFIX_TIMESTAMP =
            "select * from " + TABLE_NAME + " where " + MESSAGE_COLUMN + " LIKE :message AND " + NOTIFIED_TS_COLUMN + " = :" + NOTIFIED_TS_COLUMN;

    /**
     * Ordered oldest first by notified timestamp, so when more than MAX_SIZE rows match, the
     * newest are the ones left out.
     */
    private static final String SELECT_BY_PROCESSED_STATE =
            "select * from " + TABLE_NAME + " where " + PROCESSED_COLUMN + " = :processed order by " + NOTIFIED_TS_COLUMN + " limit " + MAX_SIZE;

    /**
     * Keyset page: ids strictly above :id, ascending, at most :limit rows, so passing the last id
     * of one page fetches the next.
     */
    private static final String SELECT_FROM_SEQ_NUM_QUERY =
            "select * from " + TABLE_NAME + " where " + ID_COLUMN + " > :id ORDER BY " + ID_COLUMN + " ASC LIMIT :limit";

    /**
     * Strictly later than the bound timestamp and with no row limit, unlike the id-based query.
     */
    private static final String SELECT_FROM_TIMESTAMP_QUERY =
            "select * from " + TABLE_NAME + " where " + NOTIFIED_TS_COLUMN + " > :notifiedtimestamp";

    /**
     * Strict less-than: a row stamped exactly at the threshold survives.
     */
    private static final String PURGE_QUERY =
            "delete from " + TABLE_NAME + " where " + NOTIFIED_TS_COLUMN + " < :notifiedtimestamp";

    private static final String DELETE_QUERY =
            "delete from " + TABLE_NAME + " where " + ID_COLUMN + " = :id";

    private static final String SET_SEQ_QUERY = "select setval('" + SEQUENCE_NAME + "', :id)";

    /**
     * With rows present this is setval(seq, max, true), so the next nextval returns max+1, e.g. 42
     * gives 43; on an empty table MAX is null, so it becomes setval(seq, 1, false) and nextval
     * returns 1.
     */
    private static final String SEQ_SETVAL_MAX_ID_QUERY =
            "select setval('" + SEQUENCE_NAME + "', COALESCE(MAX(" + ID_COLUMN + "), 1), MAX(" + ID_COLUMN + ") IS NOT NULL) from " + TABLE_NAME;

    protected SupportNotificationsDAOImpl()
    {
    }

    /**
     * On the first call, builds a Spring context from the given configuration class and takes its
     * NamedParameterJdbcTemplate bean; later calls return the same object and ignore their
     * argument. No reference to the context is kept, so the shutdown hook is what closes it when
     * the JVM exits.
     */
    public static synchronized SupportNotificationsDAOImpl getInstance(Class pApplicationConfigClass)
    {
        if (instance == null)
        {
            final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(pApplicationConfigClass);
            instance = new SupportNotificationsDAOImpl();
            instance.jdbcTemplate = context.getBean(NamedParameterJdbcTemplate.class);
            context.registerShutdownHook();
        }
        return instance;
    }

    /**
     * Inserts one row unless a row with the same message and notified timestamp already exists, in
     * which case it returns without writing. The lookup sits inside the try, so a blank message or
     * null timestamp surfaces as a DAOException wrapping the IllegalArgumentException.
     */
    @Override
    public void insert(Notification pNotification) throws DAOException
    {
        if (pNotification == null)
        {
            throw new IllegalArgumentException("Notification object cannot be null");
        }
        try
        {
            // Do not insert duplicates
            if (getByMessageAndTimestamp(pNotification.getMessage(), pNotification.getNotifiedtimestamp()) == null)
            {
                // Source is passed through the base class's truncateSourceField with a limit of
                // 200 and the table name before binding.
                String source = truncateSourceField(pNotification.getSource(), 200, TABLE_NAME);
                Map<String, Object> namedParameters = new HashMap<>();
                namedParameters.put(MESSAGE_COLUMN, pNotification.getMessage());
                namedParameters.put(SOURCE_COLUMN, source);
                // Enums are stored in their getValue form, which the row mapper turns back with
                // fromValue.
                namedParameters.put(SEVERITY_COLUMN, pNotification.getSeverity().getValue());
                namedParameters.put(EMAIL_STATE_COLUMN, pNotification.getEmailState().getValue());
                namedParameters.put(NOTIFIED_TS_COLUMN, pNotification.getNotifiedtimestamp());
                namedParameters.put(UPDATED_TS_COLUMN, pNotification.getUpdatedtimestamp());
                namedParameters.put(PROCESSED_COLUMN, pNotification.getProcessed());

                jdbcTemplate.update(INSERT_QUERY, namedParameters);
            }
        }
        catch (Exception e)
        {
            logger.error("Error inserting notification in " + TABLE_NAME + " table", e);
            throw new DAOException(e);
        }
    }

    /**
     * Batch-inserts notifications and lets the database assign ids; a null or empty list does
     * nothing. It removes every already-stored item from the caller's own list, so the list must
     * support Iterator.remove and afterward holds only what was written. The lookups run outside
     * the try, so a blank message or null timestamp throws IllegalArgumentException unwrapped
     * before anything is written.
     */
    @Override
    public void insert(final List<Notification> pNotifications) throws DAOException
    {
        if (CollectionUtils.isNotEmpty(pNotifications))
        {
            logger.trace("Inserting " + pNotifications.size() + "notifications in the " + TABLE_NAME + " table");
            // Timing starts before the duplicate lookups, so the logged duration covers them as
            // well as the batch.
            long start = System.currentTimeMillis();
            // Filter out duplicates first
            for (Iterator<Notification> iterator = pNotifications.iterator(); iterator.hasNext(); )
            {
                Notification notification = iterator.next();
                if (getByMessageAndTimestamp(notification.getMessage(), notification.getNotifiedtimestamp()) != null)
                {
                    iterator.remove();
                }
            }

            // Every item may have been a duplicate; the second check then skips the batch call
            // entirely.
            if (CollectionUtils.isNotEmpty(pNotifications))
            {
                try
                {
                    // getBatchSize and setValues both read the filtered list, so index i runs from
                    // 0 to its size minus one.
                    jdbcTemplate.getJdbcOperations().batchUpdate(INSERT_QUERY_POSITIONAL_PARAMS, new BatchPreparedStatementSetter()
                    {
                        @Override
                        public void setValues(PreparedStatement ps, int i) throws SQLException
                        {
                            ps.setString(1, pNotifications.get(i).getMessage());
                            // As in the single-row insert, source goes through
                            // truncateSourceField.
                            ps.setString(2, truncateSourceField(pNotifications.get(i).getSource(), 200, TABLE_NAME));
                            ps.setString(3, pNotifications.get(i).getSeverity().getValue());
                            ps.setInt(4, pNotifications.get(i).getEmailState().getValue());
                            ps.setTimestamp(5, pNotifications.get(i).getNotifiedtimestamp());
                            ps.setTimestamp(6, pNotifications.get(i).getUpdatedtimestamp());
                            ps.setBoolean(7, pNotifications.get(i).getProcessed());
                        }

                        @Override
                        public int getBatchSize()
                        {
                            return pNotifications.size();
                        }
                    });

                    long timeTaken = System.currentTimeMillis() - start;
                    logger.debug("Batch insert of " + pNotifications.size() + " support notifications took " + timeTaken + " milliseconds");
                }
                catch (Exception e)
                {
                    throw new DAOException(e);
                }
            }
        }
    }

    /**
     * Inserts Notifications with their IDs as passed into this method.
     *
     * @param pNotifications
     * @return Number of notifications inserted
     * @throws DAOException
     */
    @Override
    public int insertWithId(final List<Notification> pNotifications) throws DAOException
    {
        // Uses the same duplicate filtering and list mutation as insert(List). Returns the
        // filtered list's size, or 0 for a null or empty list or when every item was a duplicate.
        if (CollectionUtils.isNotEmpty(pNotifications))
        {
            logger.trace("Inserting " + pNotifications.size() + "notifications in the " + TABLE_NAME + " table");
            long start = System.currentTimeMillis();
            // Filter out duplicates first
            for (Iterator<Notification> iterator = pNotifications.iterator(); iterator.hasNext(); )
            {
                Notification notification = iterator.next();
                if (getByMessageAndTimestamp(notification.getMessage(), notification.getNotifiedtimestamp()) != null)
                {
                    iterator.remove();
                }
            }

            if (CollectionUtils.isNotEmpty(pNotifications))
            {
                try
                {
                    jdbcTemplate.getJdbcOperations().batchUpdate(INSERT_WITH_ID_QUERY, new BatchPreparedStatementSetter()
                    {
                        @Override
                        public void setValues(PreparedStatement ps, int i) throws SQLException
                        {
                            // Ids come from each Notification, bypassing the sequence, which is
                            // why the sequence is moved after the batch.
                            ps.setLong(1, pNotifications.get(i).getId());
                            ps.setString(2, pNotifications.get(i).getMessage());
                            ps.setString(3, truncateSourceField(pNotifications.get(i).getSource(), 200, TABLE_NAME));
                            ps.setString(4, pNotifications.get(i).getSeverity().getValue());
                            ps.setInt(5, pNotifications.get(i).getEmailState().getValue());
                            ps.setTimestamp(6, pNotifications.get(i).getNotifiedtimestamp());
                            ps.setTimestamp(7, pNotifications.get(i).getUpdatedtimestamp());
                            ps.setBoolean(8, pNotifications.get(i).getProcessed());
                        }

                        @Override
                        public int getBatchSize()
                        {
                            return pNotifications.size();
                        }
                    });

                    // Set the sequence to resume from the current max id of the records
                    jdbcTemplate.getJdbcOperations().queryForObject(SEQ_SETVAL_MAX_ID_QUERY, Integer.class);
                    // count is the filtered list's size, not the per-row update counts the batch
                    // returns.
                    int count = pNotifications.size();
                    long timeTaken = System.currentTimeMillis() - start;
                    logger.debug("Batch insert of " + count + " support notifications took " + timeTaken + " milliseconds");
                    return count;
                }
                catch (Exception e)
                {
                    throw new DAOException(e);
                }
            }
        }
        return 0;
    }

    /**
     * Replaces the stored notification with the given one, refreshing its update timestamp.
     */
    @Override
    public void update(Notification pNotification) throws DAOException
    {
        // A null object or an id of 0 is rejected before any SQL runs, so nothing is deleted.
        if (pNotification == null)
        {
            throw new IllegalArgumentException("Notification object cannot be null");
        }
        else if (pNotification.getId() == 0)
        {
            throw new IllegalArgumentException("Notification object has an invalid ID");
        }

        try
        {
            Map<String, Object> namedParameters = new HashMap<>();
            namedParameters.put(ID_COLUMN, pNotification.getId());

            // remove the notification from the table and re-insert it
            jdbcTemplate.update(DELETE_QUERY, namedParameters);
            // The new update time is written onto the caller's object, so it holds the stored
            // value. The single-element list is copied into an ArrayList because insertWithId
            // removes duplicates through its iterator, which Arrays.asList alone does not support.
            pNotification.setUpdatedtimestamp(new Timestamp(System.currentTimeMillis()));
            // The row is written back under pNotification's id, so a later update finds it again.
            insertWithId(new ArrayList<>(Arrays.asList(pNotification)));

            logger.debug("Successfully updated support notification object with ID = " + pNotification.getId());
        }
        catch (Exception e)
        {
            logger.error("Error updating notification in " + TABLE_NAME + " table", e);
            throw new DAOException(e);
        }
    }

    /**
     * Returns the row matching message and timestamp exactly, or null when none does. A blank
     * message or null timestamp throws IllegalArgumentException outside the try. Two or more
     * matches make queryForObject throw IncorrectResultSizeDataAccessException, which the general
     * catch wraps in DAOException; its zero-row subclass, EmptyResultDataAccessException, is
     * caught first.
     */
    @Override
    public Notification getByMessageAndTimestamp(String pMessage, Timestamp pNotifiedTs) throws DAOException
    {
        if (StringUtils.isBlank(pMessage) || pNotifiedTs == null)
        {
            throw new IllegalArgumentException("getByMessageAndTimestamp: Message or timestamp is null");
        }
        try
        {
            Map<String, Object> namedParameters = new HashMap<>();
            namedParameters.put(MESSAGE_COLUMN, pMessage);
            namedParameters.put(NOTIFIED_TS_COLUMN, pNotifiedTs);
            Notification notification = jdbcTemplate.queryForObject(SELECT_BY_MSG_TIMESTAMP, namedParameters, new SupportNotificationRowMapper());
            if (logger.isTraceEnabled())
            {
                logger.trace("Found support notification with id = " + notification.getId() + " for given message = " + pMessage + " and timestamp = " + pNotifiedTs);
            }
            return notification;
        }
        catch (EmptyResultDataAccessException e)
        {
            return null;
        }
        catch (Exception e)
        {
            logger.error("Error getting support notification by id and timestamp, Cause: " + e.toString());
            throw new DAOException(e);
        }
    }

    /**
     * Works like getByMessageAndTimestamp but matches any message that starts with the prefix. It
     * therefore also fails with DAOException when two messages sharing the prefix have that
     * timestamp.
     */
    @Override
    public Notification getByMessagePrefixAndTs(String pMessagePrefix, Timestamp pNotifiedTs) throws DAOException
    {
        if (StringUtils.isBlank(pMessagePrefix) || pNotifiedTs == null)
        {
            throw new IllegalArgumentException("getByMessagePrefixAndTs: Message or timestamp is null");
        }
        try
        {
            Map<String, Object> namedParameters = new HashMap<>();
            // Example: prefix "Disk full" binds "Disk full%", which matches "Disk full on node 3";
            // any % or _ inside the prefix also acts as a LIKE wildcard.
            namedParameters.put(MESSAGE_COLUMN, pMessagePrefix + "%");
            namedParameters.put(NOTIFIED_TS_COLUMN, pNotifiedTs);
            Notification notification = jdbcTemplate.queryForObject(SELECT_BY_MSGPREFIX_TIMESTAMP, namedParameters, new SupportNotificationRowMapper());
            if (logger.isTraceEnabled())
            {
                logger.trace("Found support notification with id = " + notification.getId() + " for given message prefix = " + pMessagePrefix + " and timestamp = " + pNotifiedTs);
            }
            return notification;
        }
        catch (EmptyResultDataAccessException e)
        {
            return null;
        }
        catch (Exception e)
        {
            logger.error("Error getting support notification by message prefix and timestamp, Cause: " + e.toString());
            throw new DAOException(e);
        }
    }

    /**
     * Returns notifications with the given processed flag, bounded and ordered by
     * SELECT_BY_PROCESSED_STATE; with no matches, query gives an empty list.
     */
    @Override
    public List<Notification> getByProcessedState(boolean pIsProcessed) throws DAOException
    {
        try
        {
            Map<String, Object> namedParameters = new HashMap<>();
            namedParameters.put(PROCESSED_COLUMN, pIsProcessed);
            List<Notification> notifications = jdbcTemplate.query(SELECT_BY_PROCESSED_STATE, namedParameters, new SupportNotificationRowMapper());
            if (CollectionUtils.isNotEmpty(notifications))
            {
                logger.debug("Found " + notifications.size() + " support notifications with processed state = " + pIsProcessed);
            }
            return notifications;
        }
        catch (EmptyResultDataAccessException e)
        {
            return null;
        }
        catch (Exception e)
        {
            logger.error("Error getting support notifications with processed state = " + pIsProcessed + ", Cause: " + e.toString());
            throw new DAOException(e);
        }
    }

    /**
     * Get all support notifications with id > minSeqNumber, up to a maximum of maxRecords
     *
     * @param pMinSeqNumber minimum sequence number (exclusive)
     * @param pMaxRecords   Optional parameter to filter the maximum number of records expected in the result, default is 1000
     * @return
     * @throws DAOException
     */
    @Override
    public List<Notification> getFromSeqNumber(Long pMinSeqNumber, Integer pMaxRecords) throws DAOException
    {
        // A null cursor becomes -1, so every non-negative id qualifies, and a null limit becomes
        // 1000; e.g. (500, 100) returns ids from 501 up, at most 100 of them, ascending.
        pMinSeqNumber = (pMinSeqNumber == null) ? -1L : pMinSeqNumber;
        pMaxRecords = (pMaxRecords == null) ? DEFAULT_MAX_RECORDS_TO_LOAD : pMaxRecords;
        if (logger.isTraceEnabled())
        {
            logger.trace("Getting support notifications with id greater than " + pMinSeqNumber);
        }

        try
        {
            Map<String, Object> namedParameters = new HashMap<>();
            namedParameters.put(ID_COLUMN, pMinSeqNumber);
            // The "limit" key has no column constant; it must match :limit in
            // SELECT_FROM_SEQ_NUM_QUERY.
            namedParameters.put("limit", pMaxRecords);
            List<Notification> notifications = jdbcTemplate.query(SELECT_FROM_SEQ_NUM_QUERY, namedParameters,
                    new SupportNotificationRowMapper());
            if (CollectionUtils.isNotEmpty(notifications))
            {
                logger.debug("Returning " + notifications.size() + " support notifications with id greater than " + pMinSeqNumber);
            }
            return notifications;
        }
        catch (EmptyResultDataAccessException e)
        {
            return null;
        }
        catch (Exception e)
        {
            logger.error("Error getting records with id greater than " + pMinSeqNumber + " from " + TABLE_NAME + " table, Cause: " + e.toString());
            throw new DAOException(e);
        }
    }

    @Override
    public List<Notification> getFromTimestamp(Timestamp pMinTimestamp) throws DAOException
    {
        PerformanceTimer timer = new PerformanceTimer("supportNotifications-getFromTimestamp-timer");
        // The null check runs before the try, so this IllegalArgumentException skips the finally
        // and the timer is neither started nor stopped.
        if (pMinTimestamp == null)
        {
            throw new IllegalArgumentException("getFromTimestamp: Timestamp cannot be null");
        }
        if (logger.isTraceEnabled())
        {
            logger.trace("Getting support notifications with timestamp greater than " + pMinTimestamp);
        }

        try
        {
            // The timer covers the query and logging, and the finally block stops it on every
            // outcome inside the try.
            timer.start();
            Map<String, Object> namedParameters = new HashMap<>();
            namedParameters.put(NOTIFIED_TS_COLUMN, pMinTimestamp);
            List<Notification> supportNotifications = jdbcTemplate.query(SELECT_FROM_TIMESTAMP_QUERY, namedParameters,
                    new SupportNotificationRowMapper());
            if (CollectionUtils.isNotEmpty(supportNotifications))
            {
                logger.debug("Returning " + supportNotifications.size() + " support notifications with timestamp greater than " + pMinTimestamp);
            }
            return supportNotifications;
        }
        catch (EmptyResultDataAccessException e)
        {
            return null;
        }
        catch (Exception e)
        {
            logger.error("Error getting records with timestamp greater than " + pMinTimestamp + " from " + TABLE_NAME + " table, Cause: " + e.toString());
            throw new DAOException(e);
        }
        finally
        {
            timer.stop();
        }
    }

    /**
     * Deletes rows notified strictly before the given time; a null threshold makes the call do
     * nothing rather than fail.
     */
    @Override
    public void purge(Timestamp pTthresholdTimestamp) throws DAOException
    {
        if (pTthresholdTimestamp != null)
        {
            logger.debug("Purging records from " + TABLE_NAME + " table that are older than = " + pTthresholdTimestamp);
            try
            {
                Map<String, Object> namedParameters = new HashMap<>();
                namedParameters.put(NOTIFIED_TS_COLUMN, pTthresholdTimestamp);
                int numRows = jdbcTemplate.update(PURGE_QUERY, namedParameters);
                logger.debug("Purged " + numRows + "records from " + TABLE_NAME);
            }
            catch (Exception e)
            {
                logger.error("Error purging records older than " + pTthresholdTimestamp + " from " + TABLE_NAME + " table " + ", Cause: " + e.toString());
                throw new DAOException(e);
            }
        }
    }

    @Override
    public void purge() throws DAOException
    {
        PerformanceTimer timer = new PerformanceTimer("supportNotifications-purge-timer");
        // The cutoff is now minus DAYS_TO_KEEP whole days; with DAYS_TO_KEEP set to 2, a run at
        // noon deletes rows notified before noon two days earlier.
        final Timestamp thresholdTimestamp = new Timestamp(System.currentTimeMillis() - MILLIS_TO_KEEP);
        logger.debug("Purging support notifications that are older than = " + thresholdTimestamp);
        try
        {
            timer.start();
            Map<String, Object> namedParameters = new HashMap<>();
            namedParameters.put(NOTIFIED_TS_COLUMN, thresholdTimestamp);
            int numRows = jdbcTemplate.update(PURGE_QUERY, namedParameters);
            // Logs only when rows were deleted, unlike purge(Timestamp), which logs the count
            // every time.
            if (numRows > 0)
            {
                logger.debug("Purged " + numRows + " records from the " + TABLE_NAME + " table");
            }
        }
        catch (Exception e)
        {
            logger.error("Error purging records older than " + thresholdTimestamp + " from " + TABLE_NAME + " table, Cause: " + e.toString());
            throw new DAOException(e);
        }
        finally
        {
            timer.stop();
        }
    }

    /**
     * Turns one result row into a Notification, reading every column by name, so the column order
     * of select * does not matter. Id, email state and processed are not constructor arguments, so
     * they are applied with setters after construction.
     */
    static class SupportNotificationRowMapper implements RowMapper<Notification>
    {
        @Override
        public Notification mapRow(ResultSet rs, int rowNumber) throws SQLException
        {
            int id = rs.getInt(ID_COLUMN);
            boolean processed = rs.getBoolean(PROCESSED_COLUMN);
            String message = rs.getString(MESSAGE_COLUMN);
            String source = rs.getString(SOURCE_COLUMN);
            // fromValue reverses the getValue forms the inserts write: severity as a string, email
            // state as an int.
            Notification.Severity severity = Notification.Severity.fromValue(rs.getString(SEVERITY_COLUMN));
            Notification.EmailState emailState = Notification.EmailState.fromValue(rs.getInt(EMAIL_STATE_COLUMN));
            Timestamp notifiedTs = rs.getTimestamp(NOTIFIED_TS_COLUMN);
            Timestamp updatedTs = rs.getTimestamp(UPDATED_TS_COLUMN);

            Notification notification = new Notification(message, source, severity, notifiedTs, updatedTs);
            notification.setId(id);
            notification.setEmailState(emailState);
            notification.setProcessed(processed);

            return notification;
        }
    }
}
