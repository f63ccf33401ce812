/*
 * Five severity levels; ordinal() follows the declaration order, so CRITICAL is 0 and SUPPORT_ONLY
 * is 4.
 */
package com.pelvemex.alertmgmt.alert.policy;

public enum Severity {
    CRITICAL, ERROR, WARNING, INFORMATIONAL, SUPPORT_ONLY
}
