/*
 * Reads and writes named configuration properties as strings, and returns the default email
 * settings as one DefaultEmailConfig.
 */
package com.pelvemex.alertmgmt.dao;

import com.pelvemex.alertmgmt.exception.DAOException;
import com.pelvemex.alertmgmt.mail.DefaultEmailConfig;

public interface SystemConfigDAO {
    String getValue(String propertyName) throws DAOException;

    DefaultEmailConfig getEmailConfig() throws DAOException;

    void upsert(String propertyName, String propertyValue) throws DAOException;
}
