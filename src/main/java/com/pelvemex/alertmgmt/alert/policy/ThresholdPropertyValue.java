/*
 * Gson-filled threshold of one event condition. The format test shows the typing of the untyped
 * value: a file's 5 arrives as the Double 5.0 and "ok" arrives as a String, so comparisons must
 * handle both types.
 */
package com.pelvemex.alertmgmt.alert.policy;

/**
 * Compares the event field named by eventProperty with value. A number in the policy file reads
 * as a Double, any other value as a String.
 */
public class ThresholdPropertyValue {

    public enum ComparisonOperator {
        EQUALS, NOT_EQUALS, GREATER_THAN, GREATER_THAN_EQUALS, LESS_THAN, LESS_THAN_EQUALS
    }

    private String eventProperty;
    private ComparisonOperator comparisonOperator;
    private Object value;

    public String getEventProperty() {
        return eventProperty;
    }

    public ComparisonOperator getComparisonOperator() {
        return comparisonOperator;
    }

    public Object getValue() {
        return value;
    }
}
