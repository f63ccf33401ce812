/*
 * A field-wise equals and a matching hashCode let instances serve as hash keys. Two configs with
 * the same flag, the same subject and address lists with the same entries in the same order count
 * as one key.
 */
package com.pelvemex.alertmgmt.notification;

import java.util.List;

import org.apache.commons.lang.ObjectUtils;

/**
 * The email part of a notification policy. Equal configurations compare equal, so notifications
 * that share one are sent in one email.
 */
public class NotificationEmailConfig {
    private boolean enabled;
    private String subject;
    private List<String> toAddresses;
    private List<String> ccAddresses;

    public boolean getEnabled() {
        return enabled;
    }

    public String getSubject() {
        return subject;
    }

    public List<String> getToAddresses() {
        return toAddresses;
    }

    public List<String> getCcAddresses() {
        return ccAddresses;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof NotificationEmailConfig)) {
            return false;
        }
        NotificationEmailConfig other = (NotificationEmailConfig) obj;
        return enabled == other.enabled
                && ObjectUtils.equals(subject, other.subject)
                && ObjectUtils.equals(toAddresses, other.toAddresses)
                && ObjectUtils.equals(ccAddresses, other.ccAddresses);
    }

    @Override
    public int hashCode() {
        // Weights the three parts by powers of 31 (1, 31, 961) and adds 1 when enabled.
        // ObjectUtils.hashCode counts null as 0, so equal configs always hash alike; for example,
        // a disabled config with every part null hashes to 0.
        return ObjectUtils.hashCode(subject) + 31 * ObjectUtils.hashCode(toAddresses)
                + 961 * ObjectUtils.hashCode(ccAddresses) + (enabled ? 1 : 0);
    }
}
