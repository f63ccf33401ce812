/*
 * Describes an error by severity, code and message text, with a runtime template and any nested
 * severities.
 */
package com.pelvemex.util;

import java.util.List;

public interface ErrorCode {
    public SeverityType getSeverityType();
    public String getCode();
    public String getMessage();
    public String getRuntimeMessageTemplate();
    public String getAnnotaion();
    public List<SeverityType> getNestedSeverities();
}
