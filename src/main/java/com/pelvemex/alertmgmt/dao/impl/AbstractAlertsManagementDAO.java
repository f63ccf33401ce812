package com.pelvemex.alertmgmt.dao.impl;

import com.pelvemex.util.Log;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractAlertsManagementDAO {

    /**
     * Truncate the source field if it exceeds the max length allowed in the database
     * 
     * @param source
     *            which could be a host ID, a host group ID, or a VMStore
     * @param maxLength
     *            allowed in the database for the given column
     * @param tableName
     *            table name
     * @return Truncated source field if length > allowable maxLength
     */
    protected String truncateSourceField(String source, int maxLength, String tableName) {
        if (source == null) {
            return source;
        }

        // StringUtils.substring returns null-safe and never throws when maxLength exceeds the
        // length. For example, a 10-character source with maxLength 8 keeps the first 8
        // characters.
        String newSource = StringUtils.substring(source, 0, maxLength);

        // The log is written only when characters were actually cut.
        if (newSource.length() < source.length()) {
            Log.log(Log.Message.INSERT_SOURCE_FIELD_TRUNCATED, tableName, source, maxLength);
        }

        return newSource;
    }
}
