/*
 * Persistence contract for support messages stored as Event objects, inserted one at a time or in
 * batches. insertWithId also returns an int for a batch. Reads go by message id and timestamp, by
 * a Long id with or without an EventType, or forward from a sequence number or timestamp with an
 * Integer limit. The count is returned as a Long.
 */
package com.pelvemex.alertmgmt.dao;

import com.pelvemex.alertmgmt.event.Event;
import com.pelvemex.alertmgmt.event.EventType;
import com.pelvemex.alertmgmt.exception.DAOException;

import java.sql.Timestamp;
import java.util.List;

public interface SupportMessagesDAO {
    void insert(Event supportMessage) throws DAOException;

    void insert(List<Event> supportMessages) throws DAOException;

    int insertWithId(List<Event> supportMessages) throws DAOException;

    Event getByMessageIdAndTimestamp(String messageId, Timestamp timestamp) throws DAOException;

    Long getCount() throws DAOException;

    List<Event> getFromSeqNumber(Long seqNumber, Integer limit) throws DAOException;

    List<Event> getFromTimestamp(Timestamp timestamp, Integer limit) throws DAOException;

    Event getById(Long id) throws DAOException;

    Event getByIdAndType(Long id, EventType type) throws DAOException;

    void purge() throws DAOException;

    void purge(Timestamp since) throws DAOException;

    int getSeqNextVal() throws DAOException;
}
