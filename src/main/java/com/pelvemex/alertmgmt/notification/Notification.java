/*
 * Holds one notification: its text, source, severity, workflow state, email delivery state,
 * timestamps and links to a policy and an alert. Three nested enums map each constant to a short
 * code, strings for State and Severity and integers for EmailState, and back through a static
 * lookup table filled once when the enum loads. Both constructors require a non-null
 * notifiedtimestamp because they read its nanosecond part at once. EmailServiceImpl reads the
 * timestamp, source, severity and message to build its email text.
 */
package com.pelvemex.alertmgmt.notification;

import com.pelvemex.alertmgmt.alert.policy.AlertState;
import com.pelvemex.util.Utils;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Model class for Notification information.
 */
public class Notification {

    private long id;
    private UUID notificationPolicyId;
    private int alertId;

    /**
     * Workflow state of a notification; new objects start as NEW unless the full constructor
     * supplies another.
     */
    public enum State {

        NEW("n"),
        ACKNOWLEDGED("ak"),
        ARCHIVED("ac");

        /**
         * Filled by the static block after all constants exist and keyed by code, so fromValue is
         * a single map lookup.
         */
        private static final Map<String, State> valueStateMap = new HashMap<>();

        static {
            for (State state : State.values()) {
                valueStateMap.put(state.getValue(), state);
            }
        }

        private State(String value) {
            this.value = value;
        }

        private String value;

        public String getValue() {
            return value;
        }

        /**
         * Returns null rather than throwing for an unknown or null code.
         */
        public static State fromValue(String value) {
            return valueStateMap.get(value);
        }
    }

    /**
     * An ALERT in any notification of a batch turns the email subject into an Alert.
     */
    public enum Severity {

        NOTICE("n"),
        ALERT("a");
        private String value;

        Severity(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        private static final Map<String, Severity> map = new HashMap<>();

        static {
            for (Severity o : Severity.values()) {
                map.put(o.getValue(), o);
            }
        }

        /**
         * Codes match case-sensitively, so "A" does not give ALERT; unknown codes return null.
         */
        public static Severity fromValue(String value) {
            return map.get(value);
        }
    }

    /**
     * Delivery state, stored as an integer code; new notifications start as NOT_SENT.
     */
    public enum EmailState {

        NOT_SENT(0),
        SENT_TO_SUPPORT(1),
        SENT_TO_CUST(2);
        private int value;

        EmailState(int value) {
            this.value = value;
        }

        /**
         * Returns the boxed value so it can key the Integer map directly.
         */
        public Integer getValue() {
            return value;
        }

        private static final Map<Integer, EmailState> map = new HashMap<>();

        static {
            for (EmailState o : EmailState.values()) {
                map.put(o.getValue(), o);
            }
        }

        /**
         * The int argument is boxed for the lookup; any code other than 0, 1 or 2 returns null.
         */
        public static EmailState fromValue(int value) {
            return map.get(value);
        }
    }

    /**
     * Starts false for every new object; the setter accepts null.
     */
    private Boolean processed = new Boolean(false);

    private String message;

    private String source;

    private Severity severity;
    private State state = State.NEW;

    private String comment;
    private Timestamp notifiedtimestamp;

    // nanosecond part of notifiedtimestamp, captured at construction
    private int timestampNano;
    private Timestamp updatedtimestamp;
    private EmailState emailState = EmailState.NOT_SENT;
    private AlertState alertState;

    /**
     * Short form for freshly raised notifications: id stays 0, state NEW and email state NOT_SENT,
     * while comment, policy id and alert fields stay unset.
     */
    public Notification(final String message, final String source, final Severity severity, final Timestamp notifiedtimestamp, final Timestamp updatedtimestamp) {
        this.message = message;
        this.source = source;
        this.severity = severity;
        this.notifiedtimestamp = notifiedtimestamp;
        // Throws NullPointerException when notifiedtimestamp is null.
        timestampNano = notifiedtimestamp.getNanos();
        this.updatedtimestamp = updatedtimestamp;
    }

    /**
     * Full form, with each listed field taken from the caller; a null state or email state is
     * stored as given, replacing the defaults.
     */
    public Notification(final long id, final String message, final String source, final Severity severity, final State state, final String comment, final Timestamp notifiedtimestamp, final Timestamp updatedtimestamp, EmailState emaiState) {
        this.id = id;
        this.message = message;
        this.source = source;
        this.severity = severity;
        this.state = state;
        this.comment = comment;
        this.notifiedtimestamp = notifiedtimestamp;
        timestampNano = notifiedtimestamp.getNanos();
        this.updatedtimestamp = updatedtimestamp;
        this.emailState = emaiState;
    }

    public long getId() {
        return id;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public UUID getNotificationPolicyId() {
        return notificationPolicyId;
    }

    public void setNotificationPolicyId(UUID notificationPolicyId) {
        this.notificationPolicyId = notificationPolicyId;
    }

    public Boolean getProcessed() {
        return processed;
    }

    public void setProcessed(final Boolean processed) {
        this.processed = processed;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public String getSource() {
        return source;
    }

    public void setSource(final String source) {
        this.source = source;
    }

    public Severity getSeverity() {
        return severity;
    }

    public void setSeverity(final Severity severity) {
        this.severity = severity;
    }

    public State getState() {
        return state;
    }

    public void setState(final State state) {
        this.state = state;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(final String comment) {
        this.comment = comment;
    }

    public Timestamp getNotifiedtimestamp() {
        return notifiedtimestamp;
    }

    /**
     * Does not refresh timestampNano, which keeps the nanos of the timestamp passed to the
     * constructor.
     */
    public void setNotifiedtimestamp(final Timestamp notifiedtimestamp) {
        this.notifiedtimestamp = notifiedtimestamp;
    }

    public int getTimestampNano() {
        return timestampNano;
    }

    public Timestamp getUpdatedtimestamp() {
        return updatedtimestamp;
    }

    public void setUpdatedtimestamp(final Timestamp updatedtimestamp) {
        this.updatedtimestamp = updatedtimestamp;
    }

    public EmailState getEmailState() {
        return emailState;
    }

    public void setEmailState(EmailState emailState) {
        this.emailState = emailState;
    }

    public int getAlertId() {
        return alertId;
    }

    public void setAlertId(int alertId) {
        this.alertId = alertId;
    }

    public AlertState getAlertState() {
        return alertState;
    }

    public void setAlertState(AlertState alertState) {
        this.alertState = alertState;
    }

    @Override
    public String toString() {
        // Renders the object as JSON with the Gson instance from Utils.
        return Utils.getGson().toJson(this);
    }
}
