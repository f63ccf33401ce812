/*
 * Holds one SNMP trap notification record: an alert id, message text and message id, a creation
 * timestamp with its nanosecond part, a delivery state and an alert state, plus trap text and
 * severity. The nested State enum maps each delivery outcome to a fixed integer code and back, so
 * a state can be stored as a number and restored from it.
 */
package com.pelvemex.alertmgmt.notification;

import com.pelvemex.alertmgmt.alert.policy.AlertState;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class SnmpNotification {

    /**
     * Codes 0 to 5 cover queueing and the ways a trap is dropped or fails, and TRAP_SENT uses 10,
     * so the codes are not contiguous.
     */
    public static enum State {
        QUEUED(0),
        TRAP_DROPPED_QUEUE_FULL(1),
        TRAP_DROPPED_NO_TARGET(2),
        TRAP_SENT_TIMEOUT(3),
        TRAP_SENT_ERROR(4),
        TRAP_DROPPED_EXPIRED(5),
        TRAP_SENT(10);

        private int value;

        State(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Filled once when the enum class is initialised, with one entry per constant keyed by its
         * code.
         */
        private static final Map<Integer, State> valueStateMap = new HashMap<Integer, State>();

        static {
            for (final State state : State.values()) {
                valueStateMap.put(state.getValue(), state);
            }
        }

        /**
         * Returns null for any code with no constant, such as 6 or 9, because HashMap.get finds no
         * entry.
         */
        public static State fromValue(final int value) {
            return valueStateMap.get(value);
        }
    }

    private long id;
    private int alertId;
    private Timestamp timestamp;
    private String message;
    private String messageId;
    private State state;
    private AlertState alertState;
    private int timestampNano;

    /**
     * Transient, so Java serialization skips trap and severity; trap starts null and severity
     * starts 0.
     */
    private transient String trap = null;
    private transient int severity;

    /**
     * The nanosecond part is copied from ts, so a null ts throws NullPointerException. The alert
     * id, alert state, id, trap and severity keep their defaults until their setters are called.
     */
    public SnmpNotification(String messageId, String message, Timestamp ts, State state) {
        this.message = message;
        this.messageId = messageId;
        this.timestamp = ts;
        this.timestampNano = ts.getNanos();
        this.state = state;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

    public int getTimestampNano() {
        return timestampNano;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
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

    public String getTrap() {
        return trap;
    }

    public void setTrap(String trap) {
        this.trap = trap;
    }

    public int getSeverity() {
        return severity;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }

}
