/*
 * Gson-filled half of an alert policy, one for the triggered state and one for the cleared state.
 * Its message and action text go with that state's notifications, under the timing set by its
 * notification parameters.
 */
package com.pelvemex.alertmgmt.alert.policy;

/**
 * What puts an alert in one state: the event expression, the text and action of its
 * notifications and when they are sent.
 */
public class StateExpression {
    private EventExpression eventExpression;
    private NotificationParameters notificationParameters;
    private String message;
    private String action;

    public EventExpression getEventExpression() {
        return eventExpression;
    }

    public NotificationParameters getNotificationParameters() {
        return notificationParameters;
    }

    public String getMessage() {
        return message;
    }

    public String getAction() {
        return action;
    }
}
