/*
 * Stores string key-value pairs in the global_vars table through a Spring
 * NamedParameterJdbcTemplate. upsert checks both arguments, looks the key up with getValue, then
 * runs an insert when no row is found and an update otherwise. getValue turns an empty result into
 * null and wraps other failures in DAOException. An instance gets its template either by Spring
 * injection or from getInstance, which builds a context once and caches the DAO in a static field.
 */
package com.pelvemex.alertmgmt.dao.impl;

import com.pelvemex.alertmgmt.dao.GlobalVarsDAO;
import com.pelvemex.alertmgmt.exception.DAOException;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class GlobalVarsDAOImpl implements GlobalVarsDAO {

    private static final Logger logger = Logger.getLogger("sql");

    @Autowired
    protected NamedParameterJdbcTemplate jdbcTemplate;

    /**
     * Set by the first getInstance call and returned by every later one.
     */
    private static GlobalVarsDAOImpl instance = null;

    private static final String TABLE_NAME = "global_vars";

    private static final String VARIABLE_COLUMN = "variable";

    private static final String VALUE_COLUMN = "value";

    /**
     * With no column list, the two values fill the table's columns in their declared order:
     * :variable goes into the first column and :value into the second.
     */
    private static final String INSERT_QUERY = "insert into " + TABLE_NAME + " values (:" + VARIABLE_COLUMN + ", :" + VALUE_COLUMN
            + ")";

    private static final String UPDATE_QUERY = "update " + TABLE_NAME + " set " + VALUE_COLUMN + " = :" + VALUE_COLUMN
            + " where " + VARIABLE_COLUMN + " = :" + VARIABLE_COLUMN;

    private static final String SELECT_BY_VARIABLE_QUERY = "select " + VALUE_COLUMN + " from " + TABLE_NAME + " where "
            + VARIABLE_COLUMN + " = :" + VARIABLE_COLUMN;

    protected GlobalVarsDAOImpl() {
    }

    /**
     * Synchronized so that only one context and one DAO are built; the config class passed on the
     * first call is used, and later arguments are ignored.
     */
    public synchronized static GlobalVarsDAOImpl getInstance(Class applicationConfigClass) {
        if (instance == null) {
            AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(applicationConfigClass);
            instance = new GlobalVarsDAOImpl();
            // The DAO is created with new rather than by Spring, so @Autowired does not apply and
            // the template is copied from the context by hand.
            instance.jdbcTemplate = context.getBean(NamedParameterJdbcTemplate.class);
            context.registerShutdownHook();
        }

        return instance;
    }

    /**
     * Insert or update the key-value pair in the global_vars table
     * 
     * @param key
     *            The name of the variable
     * @param value
     *            The value to be inserted
     */
    @Override
    public void upsert(String key, String value) throws DAOException {
        // Null, empty and whitespace-only strings are all rejected before any database access; for
        // example, a value of " " throws.
        if (StringUtils.isBlank(key) || StringUtils.isBlank(value)) {
            throw new IllegalArgumentException("upsert: key-value pair cannot be blank");
        }

        if (logger.isTraceEnabled()) {
            logger.trace("upsert: Insert/Update value = " + value + " for variable = " + key);
        }

        // The same map serves both statements, since both bind :variable and :value.
        Map<String, Object> namedParameters = new HashMap<String, Object>();
        namedParameters.put(VARIABLE_COLUMN, key);
        namedParameters.put(VALUE_COLUMN, value);

        // Check if there is an existing key-value mapping
        String existingValue = getValue(key);

        try {
            // getValue returns null when no row matches the key, which selects the insert; any
            // other result selects the update.
            if (existingValue == null) {
                jdbcTemplate.update(INSERT_QUERY, namedParameters);
                logger.debug("upsert: Inserted value = " + value + " for variable = " + key);
            } else {
                jdbcTemplate.update(UPDATE_QUERY, namedParameters);
                logger.debug("upsert: Updated value = " + value + " for variable = " + key);
            }
        } catch (Exception e) {
            logger.error("Error inserting/updating key-value pair in global_vars table, Cause: " + e.toString());
            throw new DAOException(e);
        }
    }

    /**
     * Get a global variable by key
     * 
     * @param key
     *            has to be a unique value in the table
     * @return Value corresponding to the given key, or null if no row exists
     */
    @Override
    public String getValue(String key) throws DAOException {
        String value;

        if (StringUtils.isBlank(key)) {
            throw new IllegalArgumentException("getValue: Key cannot be blank");
        }

        if (logger.isTraceEnabled()) {
            logger.trace("getValue: Looking up value for variable = " + key + " from global_vars table");
        }

        Map<String, Object> namedParameters = new HashMap<String, Object>();
        namedParameters.put(VARIABLE_COLUMN, key);

        try {
            // queryForObject expects exactly one row. With no row it throws
            // EmptyResultDataAccessException, which is handled below. With several rows the
            // exception reaches the generic catch and is wrapped in a DAOException.
            value = jdbcTemplate.queryForObject(SELECT_BY_VARIABLE_QUERY, namedParameters, String.class);

            if (logger.isTraceEnabled()) {
                logger.trace("getValue: Found value = " + value + " for variable = " + key);
            }
        } catch (EmptyResultDataAccessException e) {
            // An absent key is reported as null rather than an error, and upsert relies on this to
            // choose an insert.
            return null;
        } catch (Exception e) {
            logger.error("Error getting value for variable " + key + " from global_vars table, Cause: " + e.toString());
            throw new DAOException(e);
        }

        return value;
    }
}
