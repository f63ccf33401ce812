/*
 * Gson-filled expression whose operator says whether all (AND) or any (OR) of its event conditions
 * must hold for the owning state expression.
 */
package com.pelvemex.alertmgmt.alert.policy;

import java.util.List;

/**
 * Event conditions joined by one logical operator.
 */
public class EventExpression {

    public enum LogicalOperator {
        AND, OR
    }

    private LogicalOperator logicalOperator;
    private List<EventCondition> eventConditions;

    public LogicalOperator getLogicalOperator() {
        return logicalOperator;
    }

    public List<EventCondition> getEventConditions() {
        return eventConditions;
    }
}
