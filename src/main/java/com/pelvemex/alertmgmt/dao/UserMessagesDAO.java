/*
 * Persistence contract for user messages stored as Event objects, with the same methods and
 * signatures as the support-message contract. These cover single and batch inserts, an int result
 * from insertWithId, and lookups by message id and timestamp or by a Long id with an optional
 * EventType. Paged reads use an Integer limit, and purge runs with or without a Timestamp.
 */
package com.pelvemex.alertmgmt.dao;

import com.pelvemex.alertmgmt.event.Event;
import com.pelvemex.alertmgmt.event.EventType;
import com.pelvemex.alertmgmt.exception.DAOException;

import java.sql.Timestamp;
import java.util.List;

public interface UserMessagesDAO {
    void insert(Event userMessage) throws DAOException;

    void insert(List<Event> userMessages) throws DAOException;

    int insertWithId(List<Event> userMessages) throws DAOException;

    Event getByMessageIdAndTimestamp(String messageId, Timestamp timestamp) throws DAOException;

    Long getCount() throws DAOException;

    List<Event> getFromSeqNumber(Long seqNumber, Integer limit) throws DAOException;

    List<Event> getFromTimestamp(Timestamp timestamp, Integer limit) throws DAOException;

    void purge() throws DAOException;

    Event getById(Long id) throws DAOException;

    Event getByIdAndType(Long id, EventType type) throws DAOException;

    void purge(Timestamp since) throws DAOException;

    int getSeqNextVal() throws DAOException;
}
