/*
 * Stores notification policies in a PostgreSQL table, one jsonb document per row keyed by a UUID
 * id. It serializes with the Gson instance from Utils and reads rows back through
 * NotificationPolicyRowMapper. Every write first runs validateNotificationPolicy, then refuses a
 * policy if another stored policy already claims the same alert severity or any of the same alert
 * ids; getByAlertSeverity and getByAlertPolicyId find these claims with jsonb containment queries.
 * Insert paths stamp creation and last-modified times, update stamps only last-modified, and
 * serialization runs after those stamps are set. The DAO is either managed by Spring or built once
 * through getInstance, which hands every caller one shared static instance.
 */
package com.pelvemex.alertmgmt.dao.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelvemex.alertmgmt.Constants;
import com.pelvemex.alertmgmt.dao.NotificationPoliciesDAO;
import com.pelvemex.alertmgmt.exception.DAOException;
import com.pelvemex.alertmgmt.notification.NotificationPolicy;
import com.pelvemex.util.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.postgresql.util.PGobject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * DAO with all methods to perform CRUD operations on notification policies
 */
@Repository
public class NotificationPoliciesDAOImpl implements NotificationPoliciesDAO {
    /**
     * Fetched by the name "sql" rather than by class, so this DAO's messages go to that logger
     * category.
     */
    private static final Logger logger = Logger.getLogger("sql");

    /**
     * Injected when Spring manages this bean; getInstance instead assigns it from its own context,
     * because that path creates the object with new.
     */
    @Autowired
    protected NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * Alert ids that validateNotificationPolicy refuses to accept in any policy; bound from the
     * property for Spring-managed beans, or passed into getInstance otherwise.
     */
    @Value("${notification.policy.black.list}")
    private String[] notificationPolicyBlackList;

    private static NotificationPoliciesDAOImpl instance = null;

    // Constants used only by this class
    private static final String TABLE_NAME = "notification_policies";
    private static final String SEQUENCE_NAME = "notification_policies_id_seq";

    /**
     * Primary key column holding the policy UUID; the row mapper copies its value into each
     * deserialized policy.
     */
    private static final String ID_COLUMN = "id";
    /**
     * Column holding the whole serialized policy as jsonb; every filter and read in this class
     * goes through it.
     */
    private static final String JSON_COLUMN_NAME = "data";
    /**
     * Type name set on each PGobject so the driver sends the string as jsonb rather than text,
     * which the @> containment filters need in order to compare documents.
     */
    private static final String JSON_COLUMN_TYPE = "jsonb";
    /**
     * Key inside the jsonb document that SELECT_FROM_LAST_MODIFIED_TIME reads with ->> and casts
     * to BIGINT; a document without this key gives null there and so never satisfies the >= test.
     */
    private static final String LAST_MODIFIED_TIME_IN_MILLIS = "lastModifiedTimeInMs";

    private static final String SEQ_NEXTVAL_QUERY = "select nextval('" + SEQUENCE_NAME + "')";

    /**
     * Replaces the entire jsonb document of one row with no partial merge, so the serialized
     * object must carry every field that should survive.
     */
    private static final String UPDATE_QUERY =
            "update " + TABLE_NAME + " set " + JSON_COLUMN_NAME + " = :" + JSON_COLUMN_NAME +
                    " where id = :" + ID_COLUMN;

    /**
     * Uses positional parameters because it runs through a PreparedStatementCreator on the plain
     * JdbcOperations, not through the named-parameter template.
     */
    private static final String INSERT_QUERY = "insert into " + TABLE_NAME + " (" + ID_COLUMN + ", "
            + JSON_COLUMN_NAME + ") values (?, ?)";

    private static final String DELETE_QUERY = "delete from " + TABLE_NAME +" where " + ID_COLUMN + " = :" + ID_COLUMN;

    /**
     * Unconditional delete of every row; used only by the no-argument delete().
     */
    private static final String DELETE_ALL_QUERY = "delete from " + TABLE_NAME;

    private static final String SELECT_ALL_QUERY = "select * from " + TABLE_NAME;

    /**
     * Selects only the jsonb column so getJson can map each row straight to its String form
     * without the id.
     */
    private static final String SELECT_ALL_JSON_QUERY = "select " + JSON_COLUMN_NAME + " from " + TABLE_NAME;

    private static final String SELECT_BY_ID = SELECT_ALL_QUERY + " where " + ID_COLUMN + " = :" + ID_COLUMN;

    // The jsonb containment filter is bound as a parameter
    private static final String SELECT_BY_SEVERITY =
            SELECT_ALL_QUERY + " where " + JSON_COLUMN_NAME + " @> ?";

    /**
     * Casts the text value at the lastModifiedTimeInMs key to BIGINT for a numeric >= against
     * :fromTime, and orders by that key's ->> text value. Example: fromTime 1000 matches documents
     * holding 1000 or 2500 but not 999.
     */
    private static final String SELECT_FROM_LAST_MODIFIED_TIME = "select " + JSON_COLUMN_NAME + " from " + TABLE_NAME +
            " where CAST(" + JSON_COLUMN_NAME + "->> '" + LAST_MODIFIED_TIME_IN_MILLIS + "' as BIGINT " + ") >= :fromTime" +
            " ORDER BY " + JSON_COLUMN_NAME + "->> '" + LAST_MODIFIED_TIME_IN_MILLIS + "' ASC";

    // The jsonb containment filter is bound as a parameter
    private static final String SELECT_BY_ALERT_ID =
            SELECT_ALL_QUERY + " where " + JSON_COLUMN_NAME + " @> ?";

    // Protected constructor
    protected NotificationPoliciesDAOImpl() {
    }

    /**
     * Supplies the blacklist read from Constants; once the instance exists, both the config class
     * and that list are ignored.
     */
    public static synchronized NotificationPoliciesDAOImpl getInstance(Class applicationConfigClass) {
        return getInstance(applicationConfigClass, Constants.getAsArray(Constants.NOTIFICATION_POLICY_BLACK_LIST));
    }

    /**
     * Creates the singleton only on the first call; each later call returns the same object
     * whatever arguments it passes, so the first caller's config class and blacklist stay in
     * force. Synchronizing on the class stops two threads from each building a context.
     */
    public static synchronized NotificationPoliciesDAOImpl getInstance(Class applicationConfigClass, String[] notificationPolicyBlackList) {
        if (instance == null) {
            // Create the application context
            AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(applicationConfigClass);
            // Created with new, so no field injection runs; both dependencies are assigned by hand
            // on the next lines.
            instance = new NotificationPoliciesDAOImpl();
            instance.jdbcTemplate = context.getBean(NamedParameterJdbcTemplate.class);
            instance.notificationPolicyBlackList = notificationPolicyBlackList;

            // Keeps the context open for the life of the JVM and closes it, with its beans, when
            // the JVM shuts down.
            context.registerShutdownHook();
        }
        return instance;
    }

    /**
     * Always creates a new row: a fresh random UUID overwrites any id the caller set, so callers
     * that must keep an id go through upsert instead.
     */
    @Override
    public void insert(final NotificationPolicy notificationPolicy) throws DAOException {
        // Runs before the uniqueness checks because it rejects null and blacklisted input and
        // deduplicates alertIds in place, so the loop below walks each id once.
        validateNotificationPolicy(notificationPolicy);


        String alertSeverity = notificationPolicy.getAlertSeverity();
        // At most one stored policy may claim a given severity, so any match rejects the insert
        // before anything is written.
        if (StringUtils.isNotBlank(alertSeverity)) {
            NotificationPolicy existingPolicy = getByAlertSeverity(alertSeverity);
            if (existingPolicy != null) {
                logger.warn("Existing notification policy with ID " + existingPolicy.getId() + " found for alert severity = " + alertSeverity);
                throw new IllegalArgumentException("Existing notification policy found for alert severity = " + alertSeverity);
            }
        }

        // Each alert id may belong to only one policy; the first id already claimed by a stored
        // policy stops the insert.
        if (CollectionUtils.isNotEmpty(notificationPolicy.getAlertIds())) {
            for (String alertId : notificationPolicy.getAlertIds()) {
                NotificationPolicy existingPolicy = getByAlertPolicyId(alertId);
                if (existingPolicy != null) {
                    logger.warn("Existing notification policy with ID " + existingPolicy.getId() + " found for alert ID = " + alertId);
                    throw new IllegalArgumentException("Existing notification policy found for alert ID = " + alertId);
                }
            }
        }

        // One timestamp feeds both fields, so a new policy's creation and last-modified times are
        // equal.
        long currentTimeInMs = System.currentTimeMillis();
        notificationPolicy.setCreationTimeInMs(currentTimeInMs);
        notificationPolicy.setLastModifiedTimeInMs(currentTimeInMs);

        notificationPolicy.setId(UUID.randomUUID());

        try {
            // A PreparedStatementCreator lets the UUID and the jsonb PGobject be bound
            // positionally with setObject; the policy is serialized inside it, after the id and
            // timestamps above are set.
            jdbcTemplate.getJdbcOperations().update(new PreparedStatementCreator() {
                public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                    PreparedStatement ps = connection.prepareStatement(INSERT_QUERY);
                    String policyJson = Utils.getGson().toJson(notificationPolicy);

                    PGobject jsonObject = new PGobject();
                    jsonObject.setType(JSON_COLUMN_TYPE);
                    jsonObject.setValue(policyJson);

                    ps.setObject(1, notificationPolicy.getId());
                    ps.setObject(2, jsonObject);
                    return ps;
                }
            });
            logger.debug("Successfully inserted notification policy with ID = " + notificationPolicy.getId());
        } catch(Exception e) {
            // Any failure, including a key clash, is logged with the id and rethrown as
            // DAOException; the caller's object keeps the id and timestamps assigned above.
            logger.error("Error inserting a notification policy with ID " + notificationPolicy.getId() + " in the DB", e);
            throw new DAOException(e);
        }
    }

    @Override
    public int update(final NotificationPolicy notificationPolicy) throws DAOException {
        validateNotificationPolicy(notificationPolicy);

        // An id is required because the row to overwrite is located by it alone.
        if ((notificationPolicy.getId() == null) || (StringUtils.isBlank(notificationPolicy.getId().toString()))) {
            throw new IllegalArgumentException("Notification policy object has an invalid ID");
        }

        String alertSeverity = notificationPolicy.getAlertSeverity();
        if (StringUtils.isNotBlank(alertSeverity)) {
            NotificationPolicy existingPolicy = getByAlertSeverity(alertSeverity);
            // A match is a conflict only when it is a different policy. Example: policy A keeps
            // severity S that is already stored on A, so getByAlertSeverity returns A, the ids are
            // equal, and the update passes.
            if ((existingPolicy != null) && !existingPolicy.getId().equals(notificationPolicy.getId())) {
                throw new IllegalArgumentException("Existing notification policy found for alert severity = " + alertSeverity);
            }
        }

        if (CollectionUtils.isNotEmpty(notificationPolicy.getAlertIds())) {
            for (String alertId : notificationPolicy.getAlertIds()) {
                NotificationPolicy existingPolicy = getByAlertPolicyId(alertId);
                // Same rule per alert id: an id still owned by this policy passes, an id owned by
                // any other policy rejects the whole update.
                if ((existingPolicy != null) && !existingPolicy.getId().equals(notificationPolicy.getId())) {
                    throw new IllegalArgumentException("Existing notification policy found for alert ID = " + alertId);
                }
            }
        }

        // Only last-modified is refreshed; creation time is whatever the caller's object carries,
        // because the whole stored document is overwritten with it.
        notificationPolicy.setLastModifiedTimeInMs(System.currentTimeMillis());

        try {
            Map<String, Object> namedParameters = new HashMap<>();
            // The id is bound in its string form as the named :id parameter.
            namedParameters.put(ID_COLUMN, notificationPolicy.getId().toString());

            String alertJson = Utils.getGson().toJson(notificationPolicy);

            PGobject jsonObject = new PGobject();
            jsonObject.setType(JSON_COLUMN_TYPE);
            jsonObject.setValue(alertJson);

            namedParameters.put(JSON_COLUMN_NAME, jsonObject);
            int numRows = jdbcTemplate.update(UPDATE_QUERY, namedParameters);
            if (numRows > 0) {
                logger.debug("Successfully updated notification policy with ID " + notificationPolicy.getId());
            }

            return numRows;
        } catch (Exception e) {
            logger.error("Error updating notification policy in the DB", e);
            throw new DAOException(e);
        }
    }

    @Override
    public void upsert(final NotificationPolicy policy) throws DAOException {
        // Null is rejected here because getId below would otherwise dereference it before any
        // validation runs.
        if (policy == null) {
            throw new IllegalArgumentException("Notification policy object is null");
        }
        // No id means insert with a generated UUID; an id that getById finds means update; an id
        // not in the table means insert keeping that id.
        if (policy.getId() == null) {
            insert(policy);
        } else if (getById(policy.getId()) != null) {
            update(policy);
        } else {
            // The policy has an ID and it does not exist in the DB, so insert it with that ID
            insertWithExistingId(policy);
        }
    }

    /**
     * Same validation, uniqueness checks and timestamping as insert, but keeps the caller's id
     * instead of generating one; its only caller is upsert.
     */
    private void insertWithExistingId(final NotificationPolicy policy) {
        validateNotificationPolicy(policy);

        // No self-match exemption as in update, since upsert takes this path only after getById
        // found no row with this id.
        String alertSeverity = policy.getAlertSeverity();
        if (StringUtils.isNotBlank(alertSeverity)) {
            NotificationPolicy existingPolicy = getByAlertSeverity(alertSeverity);
            if (existingPolicy != null) {
                throw new IllegalArgumentException("Existing notification policy found for alert severity = " + alertSeverity);
            }
        }

        if (CollectionUtils.isNotEmpty(policy.getAlertIds())) {
            for (String alertId : policy.getAlertIds()) {
                NotificationPolicy existingPolicy = getByAlertPolicyId(alertId);
                if (existingPolicy != null) {
                    throw new IllegalArgumentException("Existing notification policy found for alert ID = " + alertId);
                }
            }
        }

        long currentTimeInMs = System.currentTimeMillis();
        policy.setCreationTimeInMs(currentTimeInMs);
        policy.setLastModifiedTimeInMs(currentTimeInMs);

        try {
            jdbcTemplate.getJdbcOperations().update(new PreparedStatementCreator() {
                public PreparedStatement createPreparedStatement(Connection connection) throws SQLException {
                    PreparedStatement ps = connection.prepareStatement(INSERT_QUERY);
                    String policyJson = Utils.getGson().toJson(policy);

                    PGobject jsonObject = new PGobject();
                    jsonObject.setType(JSON_COLUMN_TYPE);
                    jsonObject.setValue(policyJson);

                    ps.setObject(1, policy.getId());
                    ps.setObject(2, jsonObject);
                    return ps;
                }
            });
            logger.debug("Successfully inserted notification policy with ID = " + policy.getId());
        } catch(Exception e) {
            logger.error("Error inserting a notification policy in the DB", e);
            throw new DAOException(e);
        }
    }

    @Override
    public int delete(UUID policyId) throws DAOException {
        try {
            Map<String, Object> namedParameters = new HashMap<>();
            namedParameters.put(ID_COLUMN, policyId.toString());
            int numRows = jdbcTemplate.update(DELETE_QUERY, namedParameters);
            if (numRows > 0) {
                logger.debug("Successfully deleted notification policy with ID " + policyId);
            }
            return numRows;
        } catch (Exception e) {
            logger.error("Error deleting notification policy from the DB, Cause: " + e.toString());
            throw new DAOException(e);
        }
    }

    @Override
    public void delete() throws DAOException {
        try {
            jdbcTemplate.getJdbcOperations().update(DELETE_ALL_QUERY);
        } catch (Exception e) {
            logger.error("Error deleting all notification policies from the DB, Cause: " + e.toString());
            throw new DAOException(e);
        }
    }

    @Override
    public NotificationPolicy getByAlertPolicyId(String alertPolicyId) throws DAOException {
        // Blank input returns null rather than throwing, which the write paths treat as no
        // conflict.
        if (StringUtils.isBlank(alertPolicyId)) {
            logger.debug("getByAlertId: Alert ID is blank");
            return null;
        }

        try {
            JsonArray alertIds = new JsonArray();
            alertIds.add(alertPolicyId);
            JsonObject filter = new JsonObject();
            filter.add("alertIds", alertIds);

            PGobject jsonFilter = new PGobject();
            jsonFilter.setType(JSON_COLUMN_TYPE);
            jsonFilter.setValue(filter.toString());

            // queryForObject expects exactly one row: none becomes null below, while two or more
            // raise a Spring result-size exception that is wrapped as DAOException.
            NotificationPolicy policy = jdbcTemplate.getJdbcOperations().queryForObject(SELECT_BY_ALERT_ID,
                                                           new NotificationPolicyRowMapper(), jsonFilter);
            if (logger.isTraceEnabled() && (policy != null)) {
                logger.trace("getByAlertId: Found notification policy with ID = " + policy.getId() + " for alert policy ID = " + alertPolicyId);
            }
            return policy;
        } catch (EmptyResultDataAccessException e) {
            return null;
        } catch (Exception e) {
            throw new DAOException(e);
        }
    }

    @Override
    public NotificationPolicy getByAlertSeverity(String severity) throws DAOException {
        if (StringUtils.isBlank(severity)) {
            logger.debug("getByAlertSeverity: Alert severity is blank");
            return null;
        }

        try {
            JsonObject filter = new JsonObject();
            filter.addProperty("alertSeverity", severity);

            PGobject jsonFilter = new PGobject();
            jsonFilter.setType(JSON_COLUMN_TYPE);
            jsonFilter.setValue(filter.toString());

            NotificationPolicy policy = jdbcTemplate.getJdbcOperations().queryForObject(SELECT_BY_SEVERITY,
                                                           new NotificationPolicyRowMapper(), jsonFilter);
            if (logger.isTraceEnabled() && (policy != null)) {
                logger.trace("getByAlertSeverity: Found notification policy with ID = " + policy.getId() + " for alert severity = " + severity);
            }
            return policy;
        } catch (EmptyResultDataAccessException e) {
            return null;
        } catch (Exception e) {
            throw new DAOException(e);
        }
    }

    @Override
    public NotificationPolicy getById(UUID policyId) throws DAOException {
        if ((policyId == null) || (StringUtils.isBlank(policyId.toString()))) {
            throw new IllegalArgumentException("getById: Invalid policy ID");
        }

        try {
            Map<String, Object> namedParameters = new HashMap<>();
            namedParameters.put(ID_COLUMN, policyId.toString());
            NotificationPolicy policy = jdbcTemplate.queryForObject(SELECT_BY_ID, namedParameters,
                    new NotificationPolicyRowMapper());
            logger.debug("Returning notification policy with ID " + policyId);
            return policy;
        } catch (EmptyResultDataAccessException e) {
            return null;
        } catch (Exception e) {
            throw new DAOException(e);
        }
    }

    @Override
    public List<String> getFromLastModifiedTime(long timeInMillis) throws DAOException {
        if (logger.isTraceEnabled()) {
            logger.trace("Getting notification policies with timestamp greater than " + timeInMillis);
        }

        try {
            Map<String, Object> namedParameters = new HashMap<>();
            // Bound as a long so it compares with the BIGINT cast in the query.
            namedParameters.put("fromTime", timeInMillis);

            List<String> policies = jdbcTemplate.queryForList(SELECT_FROM_LAST_MODIFIED_TIME, namedParameters, String.class);

            logger.debug("Returning " + policies.size() + " notification policies with last modified " +
                    "time greater than " + timeInMillis);

            return policies;
        } catch (EmptyResultDataAccessException e) {
            return null;
        } catch (Exception e) {
            logger.error("Error getting notification policies with last modified time greater than " +
                    timeInMillis + ", Cause: " + e.toString());
            throw new DAOException(e);
        }
    }

    @Override
    public List<String> getJson() throws DAOException {
        try {
            List<String> policies = jdbcTemplate.getJdbcOperations().queryForList(SELECT_ALL_JSON_QUERY, String.class);
            logger.debug("Returning " + policies.size() + " notification policies ");

            return policies;
        } catch (EmptyResultDataAccessException e) {
            return null;
        } catch (Exception e) {
            logger.error("Error getting all notification policies, Cause: " + e.toString());
            throw new DAOException(e);
        }
    }

    @Override
    public List<NotificationPolicy> get() throws DAOException {
        try {
            List<NotificationPolicy> policies = jdbcTemplate.query(SELECT_ALL_QUERY, new NotificationPolicyRowMapper());
            logger.debug("Returning " + policies.size() + " notification policies ");
            return policies;
        } catch (EmptyResultDataAccessException e) {
            return null;
        } catch (Exception e) {
            logger.error("Error getting all notification policies, Cause: " + e.toString());
            throw new DAOException(e);
        }
    }

    /**
     * Besides checking, it changes the policy: alertIds is replaced by a deduplicated list whose
     * order follows the HashSet, not the input. Example: ["a","b","a"] becomes two entries, a and
     * b, in unspecified order.
     */
    private void validateNotificationPolicy(final NotificationPolicy notificationPolicy) {
        if (notificationPolicy == null) {
            throw new IllegalArgumentException("Notification policy cannot be null");
        }

        if (StringUtils.isBlank(notificationPolicy.getName())) {
            throw new IllegalArgumentException("Notification policy is missing required 'name' field");
        }

        // A policy must target something: a non-null severity, at least one alert id, or both.
        if (notificationPolicy.getAlertSeverity() == null && CollectionUtils.isEmpty(notificationPolicy.getAlertIds())) {
            throw new IllegalArgumentException("Notification policy must specify either alert severity or alert ids");
        }

        if (CollectionUtils.isNotEmpty(notificationPolicy.getAlertIds())) {
            Set<String> alertIdSet = new HashSet<>(notificationPolicy.getAlertIds());
            for (String alertId : alertIdSet) {
                // The blacklist is checked once per distinct id, and a single listed id rejects
                // the whole policy before any write.
                if (Utils.contains(notificationPolicyBlackList, alertId)) {
                    throw new IllegalArgumentException("Notification policy creation for alert ID =  " + alertId + " is not allowed");
                }
            }
            notificationPolicy.setAlertIds(new ArrayList<>(alertIdSet));
        }
    }

    // ********************************************************************************************
    // RowMapper class to map the database result set to Java Object
    // ********************************************************************************************
    static class NotificationPolicyRowMapper implements RowMapper<NotificationPolicy>
    {
        @Override
        public NotificationPolicy mapRow(ResultSet rs, int rowNumber) throws SQLException
        {
            // The id column is authoritative: it overwrites whatever id Gson read from the JSON
            // document.
            String id = rs.getString(ID_COLUMN);
            String policyJson = rs.getString(JSON_COLUMN_NAME);
            // Only the data column is parsed; every other field comes from the stored document as
            // written at the last insert or update.
            NotificationPolicy policy = Utils.getGson().fromJson(policyJson, NotificationPolicy.class);
            policy.setId(UUID.fromString(id));
            return policy;
        }
    }
}
