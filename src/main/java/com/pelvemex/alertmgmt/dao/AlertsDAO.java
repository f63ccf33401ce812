/*
 * Persistence contract for alerts, which are found by an int id or by a policy id plus an object
 * id. Every operation reports a storage failure as DAOException.
 */
package com.pelvemex.alertmgmt.dao;

import com.pelvemex.alertmgmt.alert.Alert;
import com.pelvemex.alertmgmt.exception.DAOException;

import java.util.List;

public interface AlertsDAO {

    void insert(Alert alert) throws DAOException;

    List<Alert> getByPolicyId(String alertCategoryId) throws DAOException;

    Alert getByPolicyAndObjId(String alertCategoryId, String objId) throws DAOException;

    void update(Alert alert) throws DAOException;

    void upsert(Alert alert, boolean updateRaisedTime) throws DAOException;

    /**
     * getJson and getFromLastModifiedTime return alerts as strings, while
     * getFromLastStateCondMetTime and the other lookups return Alert objects.
     */
    List<String> getJson() throws DAOException;

    Alert getById(int id) throws DAOException;

    List<String> getFromLastModifiedTime(long lastModifiedTime) throws DAOException;

    List<Alert> getFromLastStateCondMetTime(long lastStateCondMetTime) throws DAOException;

    void delete() throws DAOException;
}
