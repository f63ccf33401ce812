/*
 * Key-value store of string pairs, with upsert and lookup by key.
 */
package com.pelvemex.alertmgmt.dao;

import com.pelvemex.alertmgmt.exception.DAOException;

public interface GlobalVarsDAO {
    void upsert(String key, String value) throws DAOException;

    String getValue(String key) throws DAOException;
}
