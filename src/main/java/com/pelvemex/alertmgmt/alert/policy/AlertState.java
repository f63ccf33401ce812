/*
 * Two-valued state of an alert: either triggered or cleared.
 */
package com.pelvemex.alertmgmt.alert.policy;

public enum AlertState {
    TRIGGERED, CLEARED
}
