/*
 * Value for one log event row, as the message DAOs insert it and the service reads it back. It has
 * no setters. Besides the getters it only offers equivalent, which compares content while ignoring
 * the row id and the timestamp.
 */
package com.pelvemex.alertmgmt.event;

import java.sql.Timestamp;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * One log event, a row of the user_messages or support_messages table. An alert policy's threshold
 * value names one of these fields as its eventProperty, e.g. "state" or "objId".
 */
public class Event {
    /**
     * Database row id. AlertServiceTest builds events with 0 here before inserting them.
     */
    private long id;
    private String messageId;
    private EventType type;
    private Timestamp timestamp;
    private String state;
    private String objId;
    private String desc;
    private String affected;
    private String action;
    private String subsystem;
    private String controller;

    /**
     * The arguments follow the field order. The tests pass null for state, affected and action, so
     * those must be allowed to be null.
     */
    public Event(long id, String messageId, EventType type, Timestamp timestamp, String state, String objId,
            String desc, String affected, String action, String subsystem, String controller) {
        this.id = id;
        this.messageId = messageId;
        this.type = type;
        this.timestamp = timestamp;
        this.state = state;
        this.objId = objId;
        this.desc = desc;
        this.affected = affected;
        this.action = action;
        this.subsystem = subsystem;
        this.controller = controller;
    }

    public long getId() {
        return id;
    }

    public String getMessageId() {
        return messageId;
    }

    public EventType getType() {
        return type;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public String getState() {
        return state;
    }

    public String getObjId() {
        return objId;
    }

    public String getDesc() {
        return desc;
    }

    public String getAffected() {
        return affected;
    }

    public String getAction() {
        return action;
    }

    public String getSubsystem() {
        return subsystem;
    }

    public String getController() {
        return controller;
    }

    /**
     * True when both events say the same thing: same message id, object id, type, description,
     * state, controller, action and affected object. The id and timestamp may differ.
     */
    public boolean equivalent(Event event) {
        // A null argument gives false. subsystem is not compared, so events that differ only in
        // subsystem are still equivalent. StringUtils.equals and ObjectUtils.equals treat two
        // nulls as equal, so two events whose states are both null match on state.
        return event != null
                && StringUtils.equals(messageId, event.messageId)
                && StringUtils.equals(objId, event.objId)
                && ObjectUtils.equals(type, event.type)
                && StringUtils.equals(desc, event.desc)
                && StringUtils.equals(state, event.state)
                && StringUtils.equals(controller, event.controller)
                && StringUtils.equals(action, event.action)
                && StringUtils.equals(affected, event.affected);
    }
}
