/*
 * Reads and writes name/value settings in a single table through named-parameter JDBC, encrypting
 * password entries on write and decrypting them on read when the password helper reports that the
 * table is encrypted. Instances come either from Spring injection or from getInstance, which
 * builds its own annotation context on the first call and takes the JDBC template and password
 * helper from it. getValue is the only read path: getEmailConfig calls it once per mail setting
 * and turns blanks into defaults, while upsert encrypts first and then calls getValue to choose
 * between insert and update.
 */
package com.pelvemex.alertmgmt.dao.impl;

import com.pelvemex.alertmgmt.dao.SystemConfigDAO;
import com.pelvemex.alertmgmt.exception.DAOException;
import com.pelvemex.alertmgmt.mail.DefaultEmailConfig;
import com.pelvemex.util.DbPasswordUtil;
import com.pelvemex.util.SystemConfigKey;
import com.pelvemex.util.crypt.JceEncryption;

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
public class SystemConfigDAOImpl implements SystemConfigDAO
{
    private final static Logger logger = Logger.getLogger("sql");

    @Autowired
    protected NamedParameterJdbcTemplate jdbcTemplate;

    @Autowired
    private DbPasswordUtil dbPasswordUtil;

    /**
     * Lazily created by getInstance and shared by every caller of that method; it is a separate
     * object from any bean Spring creates by scanning this repository.
     */
    private static SystemConfigDAOImpl instance = null;

    private static final String TABLE_NAME = "system_config";
    private static final String NAME_COLUMN = "name";
    private static final String VALUE_COLUMN = "value";
    /**
     * The insert names no columns, so it depends on the table holding exactly the name and value
     * columns, in that order.
     */
    private static final String INSERT_QUERY = "insert into " + TABLE_NAME + " values (:" + NAME_COLUMN + ", :" +
            VALUE_COLUMN + ")";
    private static final String UPDATE_QUERY = "update " + TABLE_NAME +
            " set " + VALUE_COLUMN + " = :" + VALUE_COLUMN +
            " where " + NAME_COLUMN + " = :" + NAME_COLUMN;
    private static final String SELECT_BY_NAME = "select " + VALUE_COLUMN + " from " + TABLE_NAME +
            " where " + NAME_COLUMN + " = :" + NAME_COLUMN;

    /**
     * Instances are meant to come from Spring or getInstance; the protected access still lets
     * subclasses construct one.
     */
    protected SystemConfigDAOImpl()
    {
    }

    /**
     * Returns unique instance of the SystemConfigDAOImpl class
     *
     * @param applicationConfigClass Depending on the place where DAO code is used, this parameter
     *                               can be configuration class preferred by that application
     *
     * @return unique SystemConfigDAOImpl instance
     */
    public static synchronized SystemConfigDAOImpl getInstance(Class applicationConfigClass)
    {
        // Only the first call builds the instance, so the configuration class passed on that call
        // wins; later calls with a different class get the same object back.
        if (instance == null)
        {
            AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
                    applicationConfigClass);
            instance = new SystemConfigDAOImpl();
            // The password helper comes from its own getInstance with the same configuration
            // class, not from the context created above.
            instance.dbPasswordUtil = DbPasswordUtil.getInstance(applicationConfigClass);
            instance.jdbcTemplate = context.getBean(NamedParameterJdbcTemplate.class);
            // Make sure instance resources are closed when the JVM terminates
            context.registerShutdownHook();
        }
        return instance;
    }

    @Override
    public String getValue(String name) throws DAOException
    {
        // isBlank rejects null, empty and whitespace-only names alike.
        if (StringUtils.isBlank(name))
        {
            throw new IllegalArgumentException("getValue: Name cannot be blank");
        }

        Map<String, Object> namedParameters = new HashMap<String, Object>();
        namedParameters.put(NAME_COLUMN, name);

        // Starting from an empty string means a missing row returns "" rather than null.
        String value = "";
        try
        {
            // queryForObject throws EmptyResultDataAccessException when no row matches; any other
            // failure, such as more than one matching row, falls to the generic catch below.
            value = decryptValue(name,
                    jdbcTemplate.queryForObject(SELECT_BY_NAME, namedParameters, String.class));
            if (logger.isTraceEnabled())
            {
                // Never log password values
                String loggedValue = SystemConfigKey.isPasswordKey(name) ? "********" : value;
                logger.trace("getValue: Found value = " + loggedValue + " for name = " + name);
            }
        }
        catch (EmptyResultDataAccessException e)
        {
            // Caller can conclude that the value for name is ""
        }
        catch (Exception e)
        {
            logger.error("Error getting value for name " + name + " from " + TABLE_NAME + " table," +
                    " Cause: " + e.toString());
            // Every failure other than a missing row reaches callers as a DAOException, after the
            // error is logged.
            throw new DAOException(e);
        }

        return value;
    }
    
    @Override
    public DefaultEmailConfig getEmailConfig() throws DAOException
    {
    	String toAddresses = getValue(SystemConfigKey.ALERTS_EMAIL_TO.toString());
    	String fromAddresses = getValue(SystemConfigKey.ALERTS_EMAIL_FROM.toString());
    	String smtpHost = getValue(SystemConfigKey.ALERTS_EMAIL_SMTP_HOST.toString());
    	String smtpPortValue = getValue(SystemConfigKey.ALERTS_EMAIL_SMTP_PORT.toString());
    	// A stored "25" gives port 25, while a blank value gives -1. Non-numeric text makes
    	// parseInt throw NumberFormatException, which this method does not catch.
    	int smtpPort = StringUtils.isBlank(smtpPortValue) ? -1: Integer.parseInt(smtpPortValue);

        String smtpSslPortValue = getValue(SystemConfigKey.ALERTS_EMAIL_SMTP_SSL_PORT.toString());
        int smtpSslPort = StringUtils.isBlank(smtpSslPortValue) ? -1: Integer.parseInt(smtpSslPortValue);

    	// Some SMTP servers do not use SSL for security, hence can return blank.
    	String sslValue = getValue(SystemConfigKey.ALERTS_EMAIL_SMTP_SSL.toString());
		// parseBoolean is true only for "true" in any letter case, so "yes" or "1" turns SSL off,
		// just as a blank value does.
		boolean ssl = StringUtils.isBlank(sslValue) ? false : Boolean.parseBoolean(sslValue);
        String  tlsValue = getValue(SystemConfigKey.ALERTS_EMAIL_SMTP_TLS.toString());
        boolean tls = StringUtils.isBlank(tlsValue) ? false : Boolean.parseBoolean(tlsValue);

        // Some SMTP servers do not use authentication, hence can return blank.
    	String authValue = getValue(SystemConfigKey.ALERTS_EMAIL_SMTP_USE_AUTH.toString());
		boolean auth = StringUtils.isBlank(authValue) ? false : Boolean.parseBoolean(authValue);
    	String username = getValue(SystemConfigKey.ALERTS_EMAIL_SMTP_USERNAME.toString());
    	String password = getValue(SystemConfigKey.ALERTS_EMAIL_SMTP_PASSWORD.toString());

		String emailNoticeStr = getValue(SystemConfigKey.ALERTS_EMAIL_NOTICE_LEVEL.toString());
		// A missing notice level defaults to 0, whereas the missing ports above default to -1.
		int emailNoticeLevel = StringUtils.isBlank(emailNoticeStr) ? 0 : Integer.parseInt(emailNoticeStr);

    	return new DefaultEmailConfig(toAddresses, fromAddresses, smtpHost, ssl, tls, smtpPort, smtpSslPort, auth,
    			username, password, emailNoticeLevel);
    }

    @Override
    public void upsert(String key, String value) throws DAOException
    {
        // Blank values are rejected as well, so upsert cannot be used to clear a setting.
        if (StringUtils.isBlank(key) || StringUtils.isBlank(value))
        {
            throw new IllegalArgumentException("upsert: key-value pair cannot be blank");
        }

        try
        {
            // Encryption happens before both logging and storage, so the trace line for a
            // non-password key shows exactly what is written.
            value = encryptValue(key, value);
        }
        catch (IllegalStateException e)
        {
            // Only the IllegalStateException raised by encryptValue is converted here; the write
            // below has its own catch.
            throw new DAOException(e);
        }
        // Never log password values
        String loggedValue = SystemConfigKey.isPasswordKey(key) ? "********" : value;
        if (logger.isTraceEnabled())
        {
            logger.trace("upsert: Insert/Update value = " + loggedValue + " for name = " + key);
        }

        Map<String, Object> namedParameters = new HashMap<String, Object>();
        namedParameters.put(NAME_COLUMN, key);
        namedParameters.put(VALUE_COLUMN, value);
        // getValue decrypts the current entry, and both a missing row and a stored blank value
        // come back blank, so both take the insert branch.
        String existingValue = getValue(key);
        try
        {
            if (StringUtils.isBlank(existingValue))
            {
                jdbcTemplate.update(INSERT_QUERY, namedParameters);
                logger.debug("upsert: Inserted value = " + loggedValue + " for name = " + key);
            }
            else
            {
                jdbcTemplate.update(UPDATE_QUERY, namedParameters);
                logger.debug("upsert: Updated value = " + loggedValue + " for name = " + key);
            }
        }
        catch (Exception e)
        {
            logger.error("Error inserting/updating key-value pair in " + TABLE_NAME + " table," +
                    " Cause: " + e.toString());
            throw new DAOException(e);
        }
    }

    /**
     * Returns ciphertext only for password keys while the helper reports encryption on; every
     * other value is returned unchanged. Failures become IllegalStateException so that upsert can
     * wrap them in a DAOException.
     */
    private String encryptValue(String key, String value)
    {
        // Encrypt passwords only
        if (SystemConfigKey.isPasswordKey(key) && dbPasswordUtil.isSysConfigEncrypted())
        {
            try
            {
                return JceEncryption.encrypt(value);
            }
            catch (Exception e)
            {
                // fail rather than store the password unencrypted
                logger.error("Unable to encrypt key " + key.toString(), e);
                // Throwing here stops upsert before any row is written.
                throw new IllegalStateException("Unable to encrypt key " + key.toString(), e);
            }
        }
        // else return as is
        return value;
    }

    /**
     * Applies the same password-key and encryption test as encryptValue, so only values that
     * encryptValue would have encrypted are passed to decrypt.
     */
    private String decryptValue(String name, String value)
    {
        if (SystemConfigKey.isPasswordKey(name) && dbPasswordUtil.isSysConfigEncrypted())
        {
            try
            {
                return JceEncryption.decrypt(value);
            }
            catch (Exception e)
            {
                // return as is instead of failing
                logger.error("Unable to decrypt key " + name.toString(), e);
                // On failure the stored text is returned as read, so getValue yields it instead of
                // throwing and only the error log shows the problem.
                return value;
            }
        }
        return value;
    }
}
