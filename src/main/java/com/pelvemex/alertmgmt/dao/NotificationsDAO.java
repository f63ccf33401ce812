/*
 * Persistence contract for notification records, which are read by a processed flag and a sequence
 * number and are tied to alerts by an int id. Paging goes forward through getFromSeqNumber, whose
 * start and limit are boxed Long and Integer values. getByAlertFromTimestamp returns an int rather
 * than records for a given alert, state and start time, and getSeqNextVal hands out the next
 * sequence value as an int.
 */
package com.pelvemex.alertmgmt.dao;

import com.pelvemex.alertmgmt.alert.policy.AlertState;
import com.pelvemex.alertmgmt.exception.DAOException;
import com.pelvemex.alertmgmt.notification.Notification;

import java.sql.Timestamp;
import java.util.List;

public interface NotificationsDAO {
    void insert(Notification notification) throws DAOException;

    void insert(List<Notification> notifications) throws DAOException;

    void update(Notification notification) throws DAOException;

    Notification getByMessageAndTimestamp(String subject, Timestamp timestamp) throws DAOException;

    Notification getByMessagePrefixAndTs(String subjectPrefix, Timestamp ts) throws DAOException;

    List<Notification> getByProcessedState(boolean processedState) throws DAOException;

    List<Notification> getFromSeqNumber(Long seqNumber, Integer limit) throws DAOException;

    void purge(Timestamp since) throws DAOException;

    int getByAlertFromTimestamp(int alertId, AlertState state, Timestamp fromTime) throws DAOException;

    Notification getLatestByAlert(int alertId) throws DAOException;

    Notification getLatestByAlertAndState(int alertId, AlertState state) throws DAOException;

    int getSeqNextVal() throws DAOException;
}
