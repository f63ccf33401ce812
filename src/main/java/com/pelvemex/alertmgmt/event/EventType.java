/*
 * Five event kinds, split by user or support origin.
 */
package com.pelvemex.alertmgmt.event;

public enum EventType {
    USER_ALERT,
    USER_NOTICE,
    USER_AUDIT,
    SUPPORT_ALERT,
    SUPPORT_NOTICE
}
