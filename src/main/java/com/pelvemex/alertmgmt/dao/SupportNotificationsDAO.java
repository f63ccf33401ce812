/*
 * Persistence contract for support notifications stored as Notification objects, inserted one at a
 * time or in batches. insertWithId returns an int for a batch. Reads go by subject and timestamp,
 * by subject prefix, by a processed flag, or forward from a sequence number or a timestamp. Only
 * getFromSeqNumber takes a limit, and purge runs with or without a Timestamp.
 */
package com.pelvemex.alertmgmt.dao;

import com.pelvemex.alertmgmt.exception.DAOException;
import com.pelvemex.alertmgmt.notification.Notification;

import java.sql.Timestamp;
import java.util.List;

public interface SupportNotificationsDAO {
    void insert(Notification message) throws DAOException;

    void insert(List<Notification> messages) throws DAOException;

    int insertWithId(List<Notification> messages) throws DAOException;

    void update(Notification notification) throws DAOException;

    Notification getByMessageAndTimestamp(String subject, Timestamp timestamp) throws DAOException;

    Notification getByMessagePrefixAndTs(String subjectPrefix, Timestamp ts) throws DAOException;

    List<Notification> getByProcessedState(boolean processedState) throws DAOException;

    List<Notification> getFromSeqNumber(Long seqNumber, Integer limit) throws DAOException;

    List<Notification> getFromTimestamp(Timestamp timestamp) throws DAOException;

    void purge(Timestamp since) throws DAOException;

    void purge() throws DAOException;
}
