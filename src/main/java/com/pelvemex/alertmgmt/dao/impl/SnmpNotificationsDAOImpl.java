/*
 * Stores and reads SNMP notification rows in the snmp_notifications table through a Spring
 * NamedParameterJdbcTemplate, building SQL from column-name constants and binding every value by
 * name. Inserts look up the message id and timestamp pair first and skip pairs already stored; the
 * list insert then moves the id sequence up to the largest stored id. Every read maps rows through
 * the nested row mapper, which turns the integer state and the alert state text back into enums.
 * Purges delete rows older than a threshold, either passed in or derived from a configured number
 * of days. The template is either injected by Spring or copied in by getInstance from a context
 * built over a given configuration class.
 */
package com.pelvemex.alertmgmt.dao.impl;

import com.pelvemex.alertmgmt.Constants;
import com.pelvemex.alertmgmt.alert.policy.AlertState;
import com.pelvemex.alertmgmt.dao.SnmpNotificationsDAO;
import com.pelvemex.alertmgmt.exception.DAOException;
import com.pelvemex.alertmgmt.notification.SnmpNotification;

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
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class SnmpNotificationsDAOImpl implements SnmpNotificationsDAO {
	/**
	 * The logger is looked up by the name "sql" rather than by class, so its level comes from that
	 * logger's configuration.
	 */
	private static final Logger logger = Logger.getLogger("sql");

	/**
	 * Injected when Spring creates this bean, or assigned by hand in getInstance; every query
	 * method dereferences it, so it must be set before any call.
	 */
	@Autowired
	protected NamedParameterJdbcTemplate jdbcTemplate;

	/**
	 * Lazily created by getInstance and separate from any bean Spring builds itself.
	 */
	private static SnmpNotificationsDAOImpl instance = null;

	/**
	 * 8 is passed to Constants.getAsInt as the fallback value for the days-to-keep setting.
	 */
	private final int DAYS_TO_KEEP = Constants.getAsInt(
			Constants.DAYS_TO_KEEP_STR, 8);
	/**
	 * With the default 8 days this is 8 * 86,400,000 = 691,200,000 ms.
	 */
	private final long MILLIS_TO_KEEP = DAYS_TO_KEEP * Constants.ONE_DAY_IN_MS;

	/**
	 * Row cap used by getFromSeqNumber when the caller passes null for maxRecords.
	 */
	private static final int DEFAULT_MAX_RECORDS_TO_LOAD = 1000;

	private static final String TABLE_NAME = "snmp_notifications";
	private static final String ID_COLUMN = "id";
	private static final String MESSAGE_ID_COLUMN = "messageid";
	private static final String TIMESTAMP_COLUMN = "notifiedtimestamp";
	private static final String STATE_COLUMN = "state";
	private static final String MESSAGE_COLUMN = "message";
	private static final String ALERT_ID_COLUMN = "alert_id";
	private static final String ALERT_STATE_COLUMN = "alert_state";
	/**
	 * Named in the setval calls below, which are PostgreSQL sequence functions.
	 */
	private static final String SEQUENCE_NAME = "snmp_notifications_id_seq";

	/**
	 * The prefix and suffix are kept apart and left unclosed so insert can append optional columns
	 * to both in step, keeping names and placeholders aligned; with an id and alert id set the
	 * result is "... state, id, alert_id) values (:messageid, :message, :notifiedtimestamp,
	 * :state, :id, :alert_id)".
	 */
	private static final String INSERT_QUERY_PREFIX = "insert into " + TABLE_NAME + " (" + MESSAGE_ID_COLUMN
			+ ", " + MESSAGE_COLUMN + ", " + TIMESTAMP_COLUMN + ", " + STATE_COLUMN;

	private static final String INSERT_QUERY_SUFFIX = ") values (:"
			+ MESSAGE_ID_COLUMN + ", :" + MESSAGE_COLUMN + ", :" + TIMESTAMP_COLUMN + ", :" + STATE_COLUMN;

	/**
	 * Optional alert columns are appended after this SET list and before the WHERE suffix.
	 */
	private static final String UPDATE_QUERY_PREFIX = " update " + TABLE_NAME + " set "
			+ MESSAGE_ID_COLUMN + " = :" + MESSAGE_ID_COLUMN + " , "
			+ MESSAGE_COLUMN + " = :" + MESSAGE_COLUMN + " , "
			+ STATE_COLUMN + " = :" + STATE_COLUMN + " , "
			+ TIMESTAMP_COLUMN + " = :" + TIMESTAMP_COLUMN;

	/**
	 * Rows are matched by message id and timestamp, not by id, so every row holding that pair is
	 * updated and the SET of those two columns writes back the values they already have.
	 */
	private static final String UPDATE_QUERY_SUFFIX = " where "
			+ MESSAGE_ID_COLUMN + " = :" + MESSAGE_ID_COLUMN + " and "
			+ TIMESTAMP_COLUMN + " = :" + TIMESTAMP_COLUMN;

	/**
	 * Used with queryForObject: zero rows give EmptyResultDataAccessException, and more than one
	 * row makes Spring throw, which callers wrap in DAOException.
	 */
	private static final String SELECT_BY_MSGID_TIMESTAMP_QUERY =
			"select * from " + TABLE_NAME
			+ " where " + MESSAGE_ID_COLUMN + " = :" + MESSAGE_ID_COLUMN
			+ " AND " + TIMESTAMP_COLUMN + " = :" + TIMESTAMP_COLUMN;

	/**
	 * Counts rows for one alert in one alert state whose timestamp is at or after the bound, so a
	 * row stamped exactly at the bound is counted.
	 */
	private static final String SELECT_BY_ALERT_FROM_TIMESTAMP =
			"select count(*) from " + TABLE_NAME
			+ " where " + ALERT_ID_COLUMN + " = :" + ALERT_ID_COLUMN
			+ " and " + ALERT_STATE_COLUMN + " = :" + ALERT_STATE_COLUMN
			+ " and " + TIMESTAMP_COLUMN + " >= :" + TIMESTAMP_COLUMN;

	/**
	 * Sorting by timestamp descending with "limit 1" gives queryForObject at most one row, the
	 * newest.
	 */
	private static final String SELECT_LATEST_BY_ALERT =
			"select * from " + TABLE_NAME
			+ " where " + ALERT_ID_COLUMN + " = :" + ALERT_ID_COLUMN
			+ " and " + ALERT_STATE_COLUMN + " = :" + ALERT_STATE_COLUMN
			+ " order by " + TIMESTAMP_COLUMN
			+ " desc limit 1";

	private static final String SELECT_BY_STATE =
			"select * from " + TABLE_NAME
			+ " where " + STATE_COLUMN + " = :" + STATE_COLUMN;

	/**
	 * Pages by id: ids strictly greater than the bound in ascending order, so passing the last id
	 * seen returns the next page without repeats.
	 */
	private static final String SELECT_FROM_SEQ_NUM_QUERY =
			"select * from " + TABLE_NAME
			+ " where " + ID_COLUMN + " > :" + ID_COLUMN
			+ " ORDER BY " + ID_COLUMN + " ASC LIMIT :limit";

	private static final String DELETE_QUERY =
			"delete from " + TABLE_NAME
			+ " where " + ID_COLUMN + " = :" + ID_COLUMN;

	/**
	 * Strict less-than, so a row stamped exactly at the threshold survives the purge.
	 */
	private static final String PURGE_QUERY =
			"delete from " + TABLE_NAME
			+ " where " + TIMESTAMP_COLUMN + " < :" + TIMESTAMP_COLUMN;

	private static final String SET_SEQ_QUERY =
			"select setval('" + SEQUENCE_NAME + "', :" + ID_COLUMN + ")";

	/**
	 * Sets the sequence to the largest id and marks it used: with max id 42 this is setval(seq,
	 * 42, true), so the next nextval gives 43; on an empty table it is setval(seq, 1, false), so
	 * the next nextval gives 1.
	 */
	private static final String SEQ_SETVAL_MAX_ID_QUERY =
			"select setval('" + SEQUENCE_NAME
			+ "', COALESCE(MAX(" + ID_COLUMN + "), 1), "
			+ "MAX(" + ID_COLUMN + ") IS NOT NULL) from " + TABLE_NAME;

	/**
	 * Default constructor
	 */
	protected SnmpNotificationsDAOImpl() {
	}

	// Return instance
	public static synchronized SnmpNotificationsDAOImpl getInstance(Class applicationConfigClass) {
		// Runs under the class lock, so only the first call builds the context; configuration
		// classes passed to later calls are ignored.
		if (instance == null) {
			// Autowire
			AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
					applicationConfigClass);
			// The instance is built with new rather than taken from the context, so the template
			// has to be copied in from the context by hand.
			instance = new SnmpNotificationsDAOImpl();
			instance.jdbcTemplate = context.getBean(NamedParameterJdbcTemplate.class);
			// The context is never closed here; the hook closes it when the JVM shuts down.
			context.registerShutdownHook();
		}
		return instance;
	}

	@Override
	public void insert(SnmpNotification notification) throws DAOException {
		if (notification == null) {
			throw new IllegalArgumentException("Snmp notification object cannot be null");
		}

		// Everything inside this try, including the IllegalArgumentException the lookup throws for
		// a blank message id or null timestamp, ends up wrapped in DAOException.
		try {
			//Insert the message id and timestamp only if those values dont exist in the db already
			SnmpNotification existingObject = getByMessageIdAndTimestamp(notification.getMessageId(),
					notification.getTimestamp());
			// A pair already in the table is skipped silently: no error is raised and the stored
			// row is not updated.
			if (existingObject == null) {

				// Construct insert statement
				StringBuffer insertQueryPrefix = new StringBuffer(INSERT_QUERY_PREFIX);
				StringBuffer insertQuerySuffix = new StringBuffer(INSERT_QUERY_SUFFIX);

				Map<String, Object> namedParameters = new HashMap<String, Object>();
				namedParameters.put(MESSAGE_ID_COLUMN, notification.getMessageId());
				namedParameters.put(MESSAGE_COLUMN, notification.getMessage());
				namedParameters.put(TIMESTAMP_COLUMN, notification.getTimestamp());
				// The state must be set; a null state throws NullPointerException here, which the
				// catch wraps in DAOException.
				namedParameters.put(STATE_COLUMN, notification.getState().getValue());

				// An id of 0 leaves the id column out of the statement, so the table supplies it;
				// an explicit id does not advance the sequence, which is why the list insert
				// realigns it afterwards.
				if (notification.getId() != 0) {
					insertQueryPrefix.append(", ").append(ID_COLUMN);
					insertQuerySuffix.append(", :").append(ID_COLUMN);
					namedParameters.put(ID_COLUMN, notification.getId());
				}
				if (notification.getAlertId() != 0) {
					insertQueryPrefix.append(", ").append(ALERT_ID_COLUMN);
					insertQuerySuffix.append(", :").append(ALERT_ID_COLUMN);
					namedParameters.put(ALERT_ID_COLUMN, notification.getAlertId());
				}
				if (notification.getAlertState() != null) {
					insertQueryPrefix.append(", ").append(ALERT_STATE_COLUMN);
					insertQuerySuffix.append(", :").append(ALERT_STATE_COLUMN);
					// Stored as the enum's toString text, and the row mapper reads it back with
					// AlertState.valueOf, so the text must be the enum constant's name.
					namedParameters.put(ALERT_STATE_COLUMN, notification.getAlertState().toString());
				}

				// Joins the column list and the placeholder list and closes the values
				// parenthesis.
				String insertQuery = insertQueryPrefix
						.append(insertQuerySuffix)
						.append(")")
						.toString();

				jdbcTemplate.update(insertQuery, namedParameters);

				if (logger.isTraceEnabled()) {
					logger.trace("Successfully inserted snmp notification for message id = " + notification.getMessageId()
					+ " and timestamp = " + notification.getTimestamp());
				}
			}
		} catch (Exception e) {
			logger.error("Error inserting notification in " + TABLE_NAME + " table, Cause: " + e.toString());
			throw new DAOException(e);
		}
	}

	@Override
	public void update(SnmpNotification notification) throws DAOException {
		if (notification == null) {
			throw new IllegalArgumentException("Snmp notification object cannot be null");
		}
		// The id is only checked here; the statement itself locates rows by message id and
		// timestamp.
		if (notification.getId() == 0) {
			throw new IllegalArgumentException("Snmp notification object has an invalid ID");
		}
		try {

			final String updateQuery;

			// Construct update statement
			StringBuffer updateQueryPrefix = new StringBuffer(UPDATE_QUERY_PREFIX);

			Map<String, Object> namedParameters = new HashMap<String, Object>();
			namedParameters.put(MESSAGE_ID_COLUMN, notification.getMessageId());
			namedParameters.put(MESSAGE_COLUMN, notification.getMessage());
			namedParameters.put(TIMESTAMP_COLUMN, notification.getTimestamp());
			namedParameters.put(STATE_COLUMN, notification.getState().getValue());

			// An alert id of 0 or a null alert state leaves the columns out of the SET list, so
			// the stored values are kept.
			if (notification.getAlertId() != 0) {
				updateQueryPrefix.append(" , ").append(ALERT_ID_COLUMN).append(" = :").append(ALERT_ID_COLUMN);
				namedParameters.put(ALERT_ID_COLUMN, notification.getAlertId());
			}
			if (notification.getAlertState() != null) {
				updateQueryPrefix.append(", ").append(ALERT_STATE_COLUMN).append(" = :").append(ALERT_STATE_COLUMN);
				namedParameters.put(ALERT_STATE_COLUMN, notification.getAlertState().toString());
			}

			updateQuery = updateQueryPrefix
					.append(UPDATE_QUERY_SUFFIX)
					.toString();
			jdbcTemplate.update(updateQuery, namedParameters);
			logger.debug("Successfully updated snmp notification object with ID = " + notification.getId());

		} catch (Exception e) {
			logger.error("Error updating notification in " + TABLE_NAME + " table, Cause: " + e.toString());
			throw new DAOException(e);
		}
	}

	@Transactional
	@Override
	public void insert(List<SnmpNotification> notifications) throws DAOException {
		// The caller's list is changed: pairs already stored are removed through the iterator, so
		// afterwards it holds only the inserted notifications, and it must support removal
		// whenever a duplicate is present.
		if (CollectionUtils.isNotEmpty(notifications)) {
			logger.trace("Inserting " + notifications.size() + "notifications in the notifications table");
			
			long startTime = System.currentTimeMillis();

			// Insert generated notification if they don't exist yet
			Iterator<SnmpNotification> iterator = notifications.iterator();
			while (iterator.hasNext()) {
				SnmpNotification notification = iterator.next();
				// The same lookup runs again inside insert(notification); a null element throws
				// NullPointerException here.
				if (getByMessageIdAndTimestamp(notification.getMessageId(), notification.getTimestamp()) == null) {
					insert(notification);
				} else {
					iterator.remove();
				}
			}

			// Still non-empty only if at least one row was inserted, so the sequence is realigned
			// only when explicit ids may have been written.
			if (CollectionUtils.isNotEmpty(notifications)) {

				// Move the id sequence up to the max id present in the table
				jdbcTemplate.getJdbcOperations().queryForObject(
						SEQ_SETVAL_MAX_ID_QUERY,
						Integer.class);

				long timeTaken = System.currentTimeMillis() - startTime;
				logger.debug("Insert of " + notifications.size() + " SNMP notifications took " + timeTaken + " milliseconds");
			}
		}
	}

	@Override
	public List<SnmpNotification> getFromSeqNumber(Long minSeqNumber, Integer maxRecords) throws DAOException {
		// With no bound, -1 lets the "id > :id" filter include id 0 and up; getFromSeqNumber(500L,
		// null), for example, returns up to 1000 rows with ids from 501 in ascending order.
		minSeqNumber = (minSeqNumber == null) ? -1 : minSeqNumber;
		maxRecords = (maxRecords == null) ? DEFAULT_MAX_RECORDS_TO_LOAD : maxRecords;

		if (logger.isTraceEnabled()) {
			logger.trace("Getting SNMP notifications with id greater than " + minSeqNumber);
		}

		try {
			// Construct named parameters
			Map<String, Object> namedParameters = new HashMap<String, Object>();
			namedParameters.put(ID_COLUMN, minSeqNumber);
			namedParameters.put("limit", maxRecords);

			// A query that matches nothing returns an empty list.
			List<SnmpNotification> notifications = jdbcTemplate.query(SELECT_FROM_SEQ_NUM_QUERY,
					namedParameters,
					new SnmpNotificationRowMapper());

			if (CollectionUtils.isNotEmpty(notifications)) {
				logger.debug("Returning " + notifications.size() + " SNMP notifications with id greater than " + minSeqNumber);
			}
			return notifications;
		} catch (EmptyResultDataAccessException e) {
			// no records exist that match the criteria
			return null;
		} catch (Exception e) {
			logger.error("Error getting records with id greater than " + minSeqNumber + " from " + TABLE_NAME + " table, Cause: " + e.toString());
			throw new DAOException(e);
		}
	}

	@Override
	public SnmpNotification getByMessageIdAndTimestamp(String eventMessageId, Timestamp timestamp) throws DAOException {
		if (StringUtils.isBlank(eventMessageId) || timestamp == null) {
			throw new IllegalArgumentException("getByMessageIdAndTimestamp: Message ID or timestamp is null");
		}

		try {
			// Construct named parameters
			Map<String, Object> namedParameters = new HashMap<String, Object>();
			namedParameters.put(MESSAGE_ID_COLUMN, eventMessageId);
			namedParameters.put(TIMESTAMP_COLUMN, timestamp);

			// No match gives EmptyResultDataAccessException, turned into null below; two rows with
			// the same pair make queryForObject throw, and that is wrapped in DAOException.
			SnmpNotification notification = jdbcTemplate.queryForObject(SELECT_BY_MSGID_TIMESTAMP_QUERY,
					namedParameters,
					new SnmpNotificationRowMapper());

			if (logger.isTraceEnabled()) {
				logger.trace("Found snmp notification with id = " + notification.getId() + " for given message id = "
						+ eventMessageId + " and timestamp = " + timestamp);
			}

			return notification;

		} catch (EmptyResultDataAccessException noRecords) {
			// no records exist that match the criteria
			return null;
		} catch (Exception e) {
			logger.error("Error getting user message by id and timestamp, Cause: " + e.toString());
			throw new DAOException(e);
		}
	}

	@Override
	public void purge(Timestamp thresholdTimestamp) throws DAOException {
		// delete records older than thresholdTimestamp 
		if (thresholdTimestamp != null) {
			logger.debug("Purging records from " + TABLE_NAME + " table that are older than = " + thresholdTimestamp);

			try {
				Map<String, Object> namedParameters = new HashMap<String, Object>();
				namedParameters.put(TIMESTAMP_COLUMN, thresholdTimestamp);
				int numRows = jdbcTemplate.update(PURGE_QUERY, namedParameters);
				logger.debug("Purged " + numRows + "records from " + TABLE_NAME);
			}
			catch (Exception e) {
				logger.error("Error purging records older than " + thresholdTimestamp + " from " + TABLE_NAME + " table, Cause: " + e.toString());
				throw new DAOException(e);
			}
		}
	}

	@Override
	public void purge() throws DAOException {
		// The cutoff is now minus the retention window: with 8 days, a row stamped 9 days ago is
		// deleted and one stamped 7 days ago is kept.
		Timestamp thresholdTimestamp = new Timestamp(System.currentTimeMillis() - MILLIS_TO_KEEP);
		logger.debug("Purging snmp notifications that are older than = " + thresholdTimestamp);

		try {
			Map<String, Object> namedParameters = new HashMap<String, Object>();
			namedParameters.put(TIMESTAMP_COLUMN, thresholdTimestamp);
			int numRows = jdbcTemplate.update(PURGE_QUERY, namedParameters);
			if (numRows > 0) {
				logger.debug("Purged " + numRows + " records from the " + TABLE_NAME + " table");
			}
		}
		catch (Exception e) {
			logger.error("Error purging records older than " + thresholdTimestamp + " from " + TABLE_NAME + " table, Cause: " + e.toString());
			throw new DAOException(e);
		}
	}

	@Override
	public int getByAlertFromTimestamp(int alertId, AlertState alertState, Timestamp sinceTimestamp) throws DAOException {
		// An alert id of 0 counts as missing, the same convention insert and update use for "no
		// alert".
		if (alertId == 0 || alertState == null || sinceTimestamp == null) {
			throw new IllegalArgumentException("getByAlertFromTimestamp: Missing required parameters");
		}

		try {
			// Construct named parameters
			Map<String, Object> namedParameters = new HashMap<String, Object>();
			namedParameters.put(ALERT_ID_COLUMN, alertId);
			namedParameters.put(ALERT_STATE_COLUMN, alertState.toString());
			namedParameters.put(TIMESTAMP_COLUMN, sinceTimestamp);

			// count(*) returns a single row, and the Integer result is unboxed into the int count.
			int count = jdbcTemplate.queryForObject(SELECT_BY_ALERT_FROM_TIMESTAMP,
					namedParameters,
					Integer.class);

			logger.debug("Found " + count + " notifications for alert id = " + alertId
					+ " alert state = " + alertState + " with timestamp >= " + sinceTimestamp);
			return count;

		} catch (EmptyResultDataAccessException noRecords) {
			// no records exist that match the criteria
			return 0;

		} catch (Exception e) {
			logger.error("getByAlertFromTimestamp: Error getting notifications for alert id = " + alertId
					+ ", Cause: " + e.toString());
			throw new DAOException(e);
		}
	}

	@Override
	public SnmpNotification getLatestByAlert(int alertId, AlertState alertState) throws DAOException {
		// Both the alert id and the alert state are required because the query filters on both
		// columns.
		if (alertId == 0 || alertState == null) {
			throw new IllegalArgumentException("getLatestByAlert: Missing required parameters alert id and alert state");
		}

		try {
			// Construct named parameters
			Map<String, Object> namedParameters = new HashMap<String, Object>();
			namedParameters.put(ALERT_ID_COLUMN, alertId);
			namedParameters.put(ALERT_STATE_COLUMN, alertState.toString());

			SnmpNotification notification = jdbcTemplate.queryForObject(SELECT_LATEST_BY_ALERT,
					namedParameters,
					new SnmpNotificationRowMapper());

			logger.debug("Found latest snmp notification with id " + notification.getId() + " for alert id = " + alertId
					+ " and alert state = " + alertState);
			return notification;

		} catch (EmptyResultDataAccessException noRecords) {
			// no records exist that match the criteria
			return null;

		} catch (Exception e) {
			logger.error("getLatestByAlert: Error getting latest snmp notification for alert id = " + alertId
					+ " and alert state = " + alertState + ", Cause: " + e.toString());
			throw new DAOException(e);
		}
	}

	@Override
	public List<SnmpNotification> getByState(SnmpNotification.State state) throws DAOException {
		try {
			// Construct named parameters
			Map<String, Object> namedParameters = new HashMap<String, Object>();
			// The state must not be null; it is dereferenced to get the integer value stored in
			// the state column.
			namedParameters.put(STATE_COLUMN, state.getValue());

			List<SnmpNotification> notifications = jdbcTemplate.query(SELECT_BY_STATE,
					namedParameters,
					new SnmpNotificationRowMapper());

			if (CollectionUtils.isNotEmpty(notifications)) {
				logger.debug("Found " + notifications.size() + " snmp notifications with state = " + state.toString());
			}

			return notifications;

		} catch (EmptyResultDataAccessException noRecords) {
			// no records exist that match the criteria
			return null;

		} catch (Exception e) {
			logger.error("Error getting snmp notifications with state = " + state.toString() + ", Cause: " + e.toString());
			throw new DAOException(e);
		}
	}

	@Override
	public void updateState(List<SnmpNotification> notifications) throws DAOException {

		// Nothing here opens a transaction, so rows updated before a failing element stay updated
		// unless a caller's transaction rolls them back.
		if (CollectionUtils.isNotEmpty(notifications)) {

			for (SnmpNotification notification : notifications) {

				if (notification == null) {
					throw new IllegalArgumentException("Snmp notification object cannot be null");
				}
				// Each element is checked before its own update, so an invalid element stops the
				// loop after the earlier ones were already written.
				if (notification.getId() == 0) {
					throw new IllegalArgumentException("Snmp notification object has an invalid ID");
				}

				try {
					// update rewrites the message id, message, timestamp and state, and the alert
					// columns when set, not only the state; its DAOException is wrapped again
					// below.
					update(notification);

					logger.debug("Updated state of snmp notification with ID " + notification.getId() + " to " + notification.getState().toString());

				} catch (Exception e) {
					logger.error("Error updating state of snmp notification with ID = " + notification.getId() + ", Cause: " + e.toString());
					throw new DAOException(e);
				}
			}
		}
	}

	/**
	 * Row mapper.
	 */
	static class SnmpNotificationRowMapper implements RowMapper<SnmpNotification> {

		/**
		 * Maps a row to object.
		 */
		@Override
		public SnmpNotification mapRow(ResultSet rs, int rowNumber) throws SQLException {

			// getInt returns 0 for SQL NULL, so a row without an alert id maps to 0, the same
			// value the insert and update methods treat as "no alert".
			int id = rs.getInt(ID_COLUMN);
			int alertId = rs.getInt(ALERT_ID_COLUMN);
			String messageId = rs.getString(MESSAGE_ID_COLUMN);
			Timestamp ts = rs.getTimestamp(TIMESTAMP_COLUMN);
			String message = rs.getString(MESSAGE_COLUMN);
			SnmpNotification.State state = SnmpNotification.State.fromValue(rs.getInt(STATE_COLUMN));

			SnmpNotification notification = new SnmpNotification(messageId, message, ts, state);
			notification.setId(id);
			notification.setAlertId(alertId);

			// A null or blank alert state leaves the field unset; text that names no AlertState
			// makes valueOf throw IllegalArgumentException, which the calling query method wraps
			// in DAOException.
			if (StringUtils.isNotBlank(rs.getString(ALERT_STATE_COLUMN))) {
				AlertState alertState = AlertState.valueOf(rs.getString(ALERT_STATE_COLUMN));
				notification.setAlertState(alertState);
			}

			return notification;
		}
	}
}
