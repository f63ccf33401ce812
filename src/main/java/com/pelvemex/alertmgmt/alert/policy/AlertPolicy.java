/*
 * Plain holder for one alert policy as Gson fills it from a policy file. The fields are set only
 * by deserialization, since there are no setters and no constructor. The two state expressions
 * describe how the alert enters the triggered state and the cleared state.
 */
package com.pelvemex.alertmgmt.alert.policy;

/**
 * An alert policy, read by Gson from an alert policy file: when its alert is triggered and
 * cleared, and how serious it is. A key left out of the file reads as false or null.
 */
public class AlertPolicy {
    private String id;
    private String name;
    private boolean enabled;
    private Severity severity;
    /**
     * The format test shows the split: a policy that does not group has its single alert in the
     * cache under its policy id after loading, while a grouping one has none there.
     */
    private boolean groupBySourceObject;
    private StateExpression triggeredStateExpression;
    private StateExpression clearedStateExpression;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Severity getSeverity() {
        return severity;
    }

    /**
     * When true, the policy keeps one alert per source object of its events.
     */
    public boolean getGroupBySourceObject() {
        return groupBySourceObject;
    }

    public StateExpression getTriggeredStateExpression() {
        return triggeredStateExpression;
    }

    public StateExpression getClearedStateExpression() {
        return clearedStateExpression;
    }
}
