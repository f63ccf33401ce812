/*
 * Persistence contract for notification policies, which are identified by UUID and can also be
 * found by an alert policy id or by an alert severity string. Update and delete by id return an
 * int, while insert, upsert and the delete that takes no arguments return nothing. getJson and
 * getFromLastModifiedTime return strings, while get returns policy objects.
 */
package com.pelvemex.alertmgmt.dao;

import com.pelvemex.alertmgmt.exception.DAOException;
import com.pelvemex.alertmgmt.notification.NotificationPolicy;

import java.util.List;
import java.util.UUID;

public interface NotificationPoliciesDAO {
    void insert(NotificationPolicy notificationPolicy) throws DAOException;

    int update(NotificationPolicy notificationPolicy) throws DAOException;

    void upsert(NotificationPolicy notificationPolicy) throws DAOException;

    int delete(UUID notificationPolicyId) throws DAOException;

    void delete() throws DAOException;

    NotificationPolicy getById(UUID notificationPolicyId) throws DAOException;

    NotificationPolicy getByAlertPolicyId(String alertPolicyId) throws DAOException;

    NotificationPolicy getByAlertSeverity(String alertSeverity) throws DAOException;

    List<String> getFromLastModifiedTime(long lastModifiedTime) throws DAOException;

    List<String> getJson() throws DAOException;

    List<NotificationPolicy> get() throws DAOException;
}
