package com.pelvemex.alertmgmt.dao.impl;

import com.pelvemex.alertmgmt.alert.Alert;
import com.pelvemex.alertmgmt.dao.AlertsDAO;
import com.pelvemex.alertmgmt.exception.DAOException;
import com.pelvemex.util.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.postgresql.util.PGobject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Each alert is stored as one jsonb document in the data column, keyed by an integer id column.
 * Lookups filter on JSON fields through the ->> operator.
 */
@Repository
public class AlertsDAOImpl implements AlertsDAO {

    private static final Logger logger = Logger.getLogger("sql");

    /**
     * This lock serializes reading the next id with the insert in both insert paths. It is per
     * object, so it orders callers of this object only.
     */
    private Lock insertLock = new ReentrantLock();

    @Autowired
    protected NamedParameterJdbcTemplate jdbcTemplate;

    private static AlertsDAOImpl instance;

    private static final String TABLE_NAME = "alerts";

    private static final String SEQUENCE_NAME = TABLE_NAME + "_id_seq";

    private static final String ID_COLUMN = "id";

    private static final String JSON_COLUMN_NAME = "data";

    private static final String JSON_COLUMN_TYPE = "jsonb";

    private static final String LAST_MODIFIED_TIME_IN_MS = "lastModifiedTimeInMs";

    private static final String LAST_STATE_COND_MET_TIME_IN_MS = "lastStateCondMetTimeInMs";

    private static final String UPDATE_QUERY = "update " + TABLE_NAME + " set " + JSON_COLUMN_NAME + " = :"
            + JSON_COLUMN_NAME + " where " + ID_COLUMN + " = :" + ID_COLUMN;

    private static final String INSERT_QUERY = "insert into " + TABLE_NAME + " (" + ID_COLUMN + ", "
            + JSON_COLUMN_NAME + ") values (?, ?)";

    private static final String SELECT_QUERY = "select " + JSON_COLUMN_NAME + " from " + TABLE_NAME;

    private static final String SELECT_BY_ID_QUERY = "select " + JSON_COLUMN_NAME + " from " + TABLE_NAME + " where "
            + ID_COLUMN + " = :" + ID_COLUMN;

    /**
     * Uses select * so that AlertRowMapper can read both the id and data columns.
     */
    private static final String SELECT_BY_POLICY_ID_QUERY = "select * from " + TABLE_NAME + " where " + JSON_COLUMN_NAME
            + " ->> 'policyId' = :policyId";

    private static final String SELECT_BY_POLICY_OBJ_ID_QUERY = "select * from " + TABLE_NAME + " where " + JSON_COLUMN_NAME
            + " ->> 'policyId' = :policyId and " + JSON_COLUMN_NAME + " ->> 'sourceObject' = :sourceObject";

    /**
     * Returns only the data column, i.e. raw JSON strings. The cast to BIGINT makes the time
     * filter compare numerically.
     */
    private static final String SELECT_FROM_LAST_MODIFIED_TIME = "select " + JSON_COLUMN_NAME + " from " + TABLE_NAME
            + " where CAST(" + JSON_COLUMN_NAME + "->> 'lastModifiedTimeInMs' as BIGINT ) > :fromTime" + " ORDER BY "
            + JSON_COLUMN_NAME + "->> '" + LAST_MODIFIED_TIME_IN_MS + "' ASC";

    private static final String SELECT_FROM_LAST_STATE_COND_MET_TIME = "select * from " + TABLE_NAME + " where CAST("
            + JSON_COLUMN_NAME + "->> 'lastStateCondMetTimeInMs' as BIGINT ) > :fromTime" + " ORDER BY " + JSON_COLUMN_NAME
            + "->> '" + LAST_STATE_COND_MET_TIME_IN_MS + "' ASC";

    private static final String DELETE_QUERY = "delete from " + TABLE_NAME;

    // Query to reset the primary key sequence
    private static final String SEQ_SETVAL_MAX_ID_QUERY = "select setval('" + SEQUENCE_NAME
            + "', COALESCE(MAX(id), 1), MAX(id) IS NOT NULL) from " + TABLE_NAME;

    // Query to reset the primary key sequence
    private static final String SEQ_SETVAL_MAX_ID_PLUS_ONE_QUERY = "select setval('" + SEQUENCE_NAME
            + "', COALESCE(MAX(id) + 1, 1)) from " + TABLE_NAME;

    // Query to get the next value of the primary key sequence
    private static final String SEQ_NEXTVAL_QUERY = "select nextval('" + SEQUENCE_NAME + "')";

    protected AlertsDAOImpl() {
    }

    /**
     * The first call builds a private Spring context from the given config class. Later calls
     * ignore the argument and return the same object. The shutdown hook closes that context when
     * the JVM exits.
     */
    public synchronized static AlertsDAOImpl getInstance(Class applicationConfigClass) {
        if (instance == null) {
            AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(applicationConfigClass);
            instance = new AlertsDAOImpl();
            instance.jdbcTemplate = context.getBean(NamedParameterJdbcTemplate.class);
            context.registerShutdownHook();
        }

        return instance;
    }

    /**
     * Insert a new alert into the alerts table if one does not exist for the given policy and source object.
     * 
     * @param alert
     * @throws DAOException
     *             if there is an error inserting an alert
     */
    @Override
    public synchronized void insert(Alert alert) throws DAOException {
        // Alert object must have the mandatory parameters set
        if (alert == null || StringUtils.isBlank(alert.getPolicyId()) || StringUtils.isBlank(alert.getPolicyName())
                || alert.getCurrentState() == null) {
            throw new IllegalArgumentException(
                    "Alert object is missing required policy id, policy name, and current state parameters");
        }

        // Check if there is an existing alert for the same policy and source. The method is
        // synchronized, so two callers cannot both find none and insert one each.
        Alert existingAlert = getByPolicyAndObjId(alert.getPolicyId(), alert.getSourceObject());

        // If an alert already exists for this policy and source object, nothing is written and no
        // exception is thrown. The given alert's id is left unchanged.
        if (existingAlert == null) {
            // Declare entry creation and last modified time
            long currentTimeInMs = System.currentTimeMillis();
            // Both timestamps get the same value, so a fresh alert has creation time equal to last
            // modified time.
            alert.setCreationTimeInMs(currentTimeInMs);
            alert.setLastModifiedTimeInMs(currentTimeInMs);

            // Acquire the lock
            insertLock.lock();

            // The id comes from setval(MAX(id) + 1), which also moves the sequence. With ids 1..7
            // stored, the new row gets 8. An empty table gives 1. Because the value is derived
            // from MAX rather than consumed from the sequence, the lock must cover both this read
            // and the insert.
            try {
                // Get the next ID from the id sequence
                Integer nextId = jdbcTemplate.getJdbcOperations().queryForObject(SEQ_SETVAL_MAX_ID_PLUS_ONE_QUERY,
                        Integer.class);
                alert.setId(nextId);

                // The creator runs after setId, so the serialized JSON reflects the assigned id
                // and timestamps.
                jdbcTemplate.getJdbcOperations().update(new PreparedStatementCreator() {
                    @Override
                    public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                        PreparedStatement ps = connection.prepareStatement(INSERT_QUERY);
                        // Serialize the alert object to JSON
                        String alertJson = Utils.getGson().toJson(alert);
                        PGobject jsonObject = new PGobject();
                        jsonObject.setType(JSON_COLUMN_TYPE);
                        jsonObject.setValue(alertJson);

                        // The id column is filled from the alert. AlertRowMapper later treats this
                        // column, not the JSON, as the source of the id.
                        ps.setObject(1, alert.getId());
                        ps.setObject(2, jsonObject);
                        return ps;
                    }
                });

                logger.debug("Successfully inserted alert object with ID = " + alert.getId() + " for policy ID = "
                        + alert.getPolicyId());
            } catch (Exception e) {
                logger.error("Error inserting an alert in the DB, Cause: " + e.toString());
                throw new DAOException(e);
            } finally {
                // Always release the lock
                insertLock.unlock();
            }
        }
    }

    /**
     * Get all alerts for a given alert policy ID
     * 
     * @param policyId
     * @return a list of alerts for a given policy ID
     * @throws DAOException
     */
    @Override
    public List<Alert> getByPolicyId(String policyId) throws DAOException {
        List<Alert> alerts = null;

        try {
            Map<String, Object> namedParameters = new HashMap<String, Object>();
            namedParameters.put("policyId", policyId);

            alerts = jdbcTemplate.query(SELECT_BY_POLICY_ID_QUERY, namedParameters, new AlertRowMapper());

            if (logger.isTraceEnabled() && alerts != null) {
                logger.trace("getPolicyId: Found " + alerts.size() + " alert instances for given policy id = " + policyId);
            }
        } catch (EmptyResultDataAccessException e) {
            return null;
        } catch (Exception e) {
            throw new DAOException(e);
        }

        return alerts;
    }

    /**
     * Get an alert for the given policy and source object id
     * 
     * @param policyId
     * @param objId
     * @return an Alert object for the given policy and source object ID combination
     * @throws DAOException
     */
    @Override
    public Alert getByPolicyAndObjId(String policyId, String objId) throws DAOException {
        Alert alert = null;

        try {
            Map<String, Object> namedParameters = new HashMap<String, Object>();
            namedParameters.put("policyId", policyId);
            // A null objId binds SQL NULL, which equals nothing, so no row is found and null is
            // returned.
            namedParameters.put("sourceObject", objId);

            // No match returns null. More than one match makes Spring throw, which is wrapped as
            // DAOException.
            alert = jdbcTemplate.queryForObject(SELECT_BY_POLICY_OBJ_ID_QUERY, namedParameters, new AlertRowMapper());
        } catch (EmptyResultDataAccessException e) {
            return null;
        } catch (Exception e) {
            throw new DAOException(e);
        }

        return alert;
    }

    /**
     * Updates an existing row with the Alert object in the alerts table
     * 
     * @param alert
     *            A new alert object
     * @throws DAOException
     */
    @Override
    public void update(Alert alert) throws DAOException {
        update(alert, true);
    }

    /**
     * Updates an existing row with the Alert object in the alerts table
     * 
     * @param alert
     *            A new alert object
     * @throws DAOException
     */
    private void update(Alert alert, boolean updateLastModifiedTime) throws DAOException {

        // An id of 0 means no id has been assigned yet. Ids assigned by insert start at 1.
        if (alert == null || alert.getId() == 0) {
            throw new IllegalArgumentException("Alert object is null or has an invalid ID");
        }

        if (StringUtils.isBlank(alert.getPolicyId()) || StringUtils.isBlank(alert.getPolicyName())) {
            throw new IllegalArgumentException("Alert object is missing required policy ID/name field");
        }

        // When false, the stored last modified time is kept. getFromLastModifiedTime only sees
        // this alert again if the time changes.
        if (updateLastModifiedTime) {
            alert.setLastModifiedTimeInMs(System.currentTimeMillis());
        }

        try {
            Map<String, Object> namedParameters = new HashMap<String, Object>();
            namedParameters.put(ID_COLUMN, alert.getId());

            // Serialization must follow the timestamp update so the new time reaches the stored
            // JSON.
            String alertJson = Utils.getGson().toJson(alert);

            PGobject jsonObject = new PGobject();
            jsonObject.setType(JSON_COLUMN_TYPE);
            jsonObject.setValue(alertJson);

            namedParameters.put(JSON_COLUMN_NAME, jsonObject);

            // An id with no row updates zero rows without raising an error.
            jdbcTemplate.update(UPDATE_QUERY, namedParameters);

            logger.debug("Successfully updated alert object with ID " + alert.getId());
        } catch (Exception e) {
            logger.error("Error updating an alert in the alerts table, Cause: " + e.toString());
            throw new DAOException(e);
        }
    }

    /**
     * Get an alert with a given id
     * 
     * @param alertId
     * @return an Alert object for the given ID
     * @throws DAOException
     */
    @Override
    public Alert getById(int alertId) throws DAOException {
        // A missing row yields null rather than an exception.
        if (alertId == 0) {
            throw new IllegalArgumentException("getById: Alert id is not valid");
        }

        Alert alert = null;
        String alertJson = getAlertJsonById(alertId);

        if (StringUtils.isNotBlank(alertJson)) {
            alert = Utils.getGson().fromJson(alertJson, Alert.class);
        }

        return alert;
    }

    /**
     * Get a list of all alerts with last modified time greater than the given time
     * 
     * @param timeInMillis
     * @return list of alert JSON strings with last modified time > the given time in millis
     * @throws DAOException
     */
    @Override
    public List<String> getFromLastModifiedTime(long timeInMillis) throws DAOException {
        if (logger.isTraceEnabled()) {
            logger.trace("Getting alerts with last modified time greater than " + timeInMillis);
        }

        List<String> alerts;

        try {
            Map<String, Object> namedParameters = new HashMap<String, Object>();
            // The comparison is strict (>), so passing the last seen time returns only alerts
            // modified after it.
            namedParameters.put("fromTime", timeInMillis);

            // No match gives an empty list.
            alerts = jdbcTemplate.queryForList(SELECT_FROM_LAST_MODIFIED_TIME, namedParameters, String.class);

            logger.debug(
                    "Returning " + alerts.size() + " alerts with last modified time greater than " + timeInMillis);
        } catch (EmptyResultDataAccessException e) {
            return null;
        } catch (Exception e) {
            logger.error("Error getting alerts with last modified time greater than " + timeInMillis + ", Cause: "
                    + e.toString());
            throw new DAOException(e);
        }

        return alerts;
    }

    /**
     * Get a list of all alerts with last state condition met time greater than the given time
     * 
     * @param timeInMillis
     * @return list of alert objects with last state condition met time > the given time in millis
     * @throws DAOException
     */
    @Override
    public List<Alert> getFromLastStateCondMetTime(long timeInMillis) throws DAOException {
        if (logger.isTraceEnabled()) {
            logger.trace("Getting alerts with last state condition time greater than " + timeInMillis);
        }

        List<Alert> alerts;

        try {
            Map<String, Object> namedParameters = new HashMap<String, Object>();
            namedParameters.put("fromTime", timeInMillis);

            alerts = jdbcTemplate.query(SELECT_FROM_LAST_STATE_COND_MET_TIME, namedParameters, new AlertRowMapper());

            if (CollectionUtils.isNotEmpty(alerts)) {
                logger.debug("Returning " + alerts.size() + " alerts with last state condition met time greater than "
                        + timeInMillis);
            }
        } catch (EmptyResultDataAccessException e) {
            return null;
        } catch (Exception e) {
            logger.error("Error getting alerts with last state condition time greater than " + timeInMillis + ", Cause: "
                    + e.toString());
            throw new DAOException(e);
        }
        return alerts;
    }

    /**
     * Get a list of JSON representation of all alerts in the database
     * 
     * @return list of JSON strings of all alerts
     * @throws DAOException
     */
    @Override
    public List<String> getJson() throws DAOException {
        List<String> alerts;

        try {
            alerts = jdbcTemplate.getJdbcOperations().queryForList(SELECT_QUERY, String.class);
            if (CollectionUtils.isNotEmpty(alerts)) {
                logger.debug("Returning " + alerts.size() + " alerts.");
            }
        } catch (EmptyResultDataAccessException e) {
            return null;
        } catch (Exception e) {
            logger.error("Error getting all alerts, Cause: " + e.toString());
            throw new DAOException(e);
        }

        return alerts;
    }

    /**
     * AlertRowMapper to map the database row to the Alert object
     */
    static class AlertRowMapper implements RowMapper<Alert> {
        /**
         * Only usable with queries that return both the id and data columns.
         */
        @Override
        public Alert mapRow(ResultSet rs, int rowNumber) throws SQLException {
            int id = rs.getInt(ID_COLUMN);
            String alertJson = rs.getString(JSON_COLUMN_NAME);

            Alert alert = Utils.getGson().fromJson(alertJson, Alert.class);
            // The id column overrides whatever id the JSON carries.
            alert.setId(id);

            return alert;
        }
    }

    /**
     * Insert or update an alert object. If the alert exists, it updates the existing alert object in the database, otherwise inserts the
     * new alert object.
     * 
     * @param alert
     *            An Alert object
     * @throws DAOException
     *             if there is an error inserting/updating an existing alert
     */
    @Override
    public void upsert(Alert alert, boolean updateLastModifiedTime) throws DAOException {
        // Alert object must have the mandatory parameters set
        if (alert == null || StringUtils.isBlank(alert.getPolicyId()) || StringUtils.isBlank(alert.getPolicyName())
                || alert.getCurrentState() == null) {
            throw new IllegalArgumentException(
                    "Alert object is missing required policy id, policy name, and current state parameters");
        }

        // An id of 0 goes to insert, which skips silently if the policy and source already have an
        // alert. A nonzero id with a stored row is updated. A nonzero id without a row is inserted
        // under that same id.
        if (alert.getId() == 0) {
            insert(alert);
        } else {
            // Check if there is an alert with the alert id
            String alertJson = getAlertJsonById(alert.getId());

            if (StringUtils.isNotBlank(alertJson)) {
                update(alert, updateLastModifiedTime);
            } else {
                insertWithExistingId(alert, updateLastModifiedTime);
            }
        }
    }

    /**
     * Get the alert JSON for a given alert ID
     * 
     * @param alertId
     *            The ID of the alert
     * @return A json representation of the alert object
     */
    private String getAlertJsonById(int alertId) {
        String alertJson = null;

        try {
            Map<String, Object> namedParameters = new HashMap<String, Object>();
            namedParameters.put(ID_COLUMN, alertId);

            alertJson = jdbcTemplate.queryForObject(SELECT_BY_ID_QUERY, namedParameters, String.class);
        } catch (EmptyResultDataAccessException e) {
            return null;
        } catch (Exception e) {
            throw new DAOException(e);
        }

        return alertJson;
    }

    /**
     * Insert an alert with an existing ID
     * 
     * @param alert
     *            An Alert object that has an ID
     */
    private void insertWithExistingId(Alert alert, boolean updateLastModifiedTime) {
        // Declare entry creation and last modified time
        if (updateLastModifiedTime) {
            // When false, the creation and modified times already on the alert are stored as
            // given.
            long currentTimeInMs = System.currentTimeMillis();
            alert.setCreationTimeInMs(currentTimeInMs);
            alert.setLastModifiedTimeInMs(currentTimeInMs);
        }

        // Acquire the lock
        insertLock.lock();

        try {
            // The caller's id is written as is, then the sequence is set to MAX(id) so the next
            // insert() continues past it. For example, inserting id 42 when the maximum was 7
            // makes the next insert() take 43.
            jdbcTemplate.getJdbcOperations().update(new PreparedStatementCreator() {
                @Override
                public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                    PreparedStatement ps = connection.prepareStatement(INSERT_QUERY);
                    // Serialize the alert object to JSON
                    String alertJson = Utils.getGson().toJson(alert);
                    PGobject jsonObject = new PGobject();
                    jsonObject.setType(JSON_COLUMN_TYPE);
                    jsonObject.setValue(alertJson);

                    ps.setObject(1, alert.getId());
                    ps.setObject(2, jsonObject);
                    return ps;
                }
            });

            // Reset the primary key sequence
            jdbcTemplate.getJdbcOperations().queryForObject(SEQ_SETVAL_MAX_ID_QUERY, Integer.class);

            logger.debug("Successfully inserted alert object with ID = " + alert.getId() + " for policy ID = "
                    + alert.getPolicyId());
        } catch (Exception e) {
            logger.error("Error inserting an alert in the alerts table, Cause: " + e.toString());
            throw new DAOException(e);
        } finally {
            insertLock.unlock();
        }
    }

    /**
     * Delete all rows in the table
     */
    @Override
    public void delete() throws DAOException {
        // The id sequence is not reset here. The next insert() still starts at 1, because MAX(id)
        // is null on an empty table and COALESCE turns it into 1.
        try {
            int numRows = jdbcTemplate.getJdbcOperations().update(DELETE_QUERY);
            logger.debug("Deleted " + numRows + "rows from the " + TABLE_NAME + " table");
        } catch (Exception e) {
            logger.error("Error deleting rows from the " + TABLE_NAME + " table, Cause: " + e.toString());
            throw new DAOException(e);
        }
    }
}
