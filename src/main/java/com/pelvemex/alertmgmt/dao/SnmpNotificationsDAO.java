/*
 * Persistence contract for SNMP notification records, which are queried by a
 * SnmpNotification.State value rather than by a boolean flag. updateState works on a batch,
 * getLatestByAlert needs both an alert id and an AlertState, and purge comes in two forms: one
 * with a Timestamp and one with no argument. Every method reports a storage failure as
 * DAOException.
 */
package com.pelvemex.alertmgmt.dao;

import com.pelvemex.alertmgmt.alert.policy.AlertState;
import com.pelvemex.alertmgmt.exception.DAOException;
import com.pelvemex.alertmgmt.notification.SnmpNotification;

import java.sql.Timestamp;
import java.util.List;

public interface SnmpNotificationsDAO {
    void insert(SnmpNotification snmpNotification) throws DAOException;

    void insert(List<SnmpNotification> snmpNotifications) throws DAOException;

    void update(SnmpNotification snmpNotification) throws DAOException;

    void updateState(List<SnmpNotification> snmpNotifications) throws DAOException;

    SnmpNotification getByMessageIdAndTimestamp(String messageId, Timestamp timestamp) throws DAOException;

    List<SnmpNotification> getByState(SnmpNotification.State state) throws DAOException;

    List<SnmpNotification> getFromSeqNumber(Long seqNumber, Integer limit) throws DAOException;

    void purge(Timestamp since) throws DAOException;

    int getByAlertFromTimestamp(int alertId, AlertState state, Timestamp fromTime) throws DAOException;

    SnmpNotification getLatestByAlert(int alertId, AlertState state) throws DAOException;

    void purge() throws DAOException;
}
