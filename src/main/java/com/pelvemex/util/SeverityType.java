/*
 * Two severities; Log maps ERROR to the log4j ERROR level and WARNING to WARN.
 */
package com.pelvemex.util;

/**
 * How serious a logged message or an error is.
 */
public enum SeverityType {
    ERROR,
    WARNING
}
