/*
 * Groups the timing settings of a notification policy: an optional NotificationFrequency, an
 * initial delay, a repeat delay and a cap on repeats. Each constructor fills only its own fields
 * and the rest keep their defaults. The frequency stays null unless the second constructor or its
 * setter is used, both delays stay 0, and the repeat cap stays Integer.MAX_VALUE unless the
 * three-argument constructor or its setter changes it.
 */
package com.pelvemex.alertmgmt.alert.policy;

/**
 * Notification parameters for a notification policy.
 */
public class NotificationParameters {
    private NotificationFrequency notificationFrequency;
    private int initialNotificationDelayInMin;   // default 0
    private int repeatNotificationDelayInMin;            // default 0
    private int repeatNotificationMaxCount = Integer.MAX_VALUE; // default count

    /**
     * Sets only the initial delay; the frequency stays null, the repeat delay stays 0 and the cap
     * stays Integer.MAX_VALUE.
     */
    public NotificationParameters(int notificationDelayInMinutes) {
        this.initialNotificationDelayInMin = notificationDelayInMinutes;
    }

    public NotificationParameters(NotificationFrequency notificationFrequency) {
        this.notificationFrequency = notificationFrequency;
    }

    /**
     * Sets both delays and the repeat cap exactly as given, with no range check, and leaves the
     * frequency null.
     */
    public NotificationParameters(int initialNotificationDelayInMin,
            int repeatNotificationDelayInMin, int repeatNotificationMaxCount) {
        this.initialNotificationDelayInMin = initialNotificationDelayInMin;
        this.repeatNotificationDelayInMin = repeatNotificationDelayInMin;
        this.repeatNotificationMaxCount = repeatNotificationMaxCount;
    }

    public NotificationFrequency getNotificationFrequency() {
        return notificationFrequency;
    }

    public void setNotificationFrequency(NotificationFrequency notificationFrequency) {
        this.notificationFrequency = notificationFrequency;
    }

    public int getInitialNotificationDelayInMin() {
        return initialNotificationDelayInMin;
    }

    public void setInitialNotificationDelayInMin(int initialNotificationDelayInMin) {
        this.initialNotificationDelayInMin = initialNotificationDelayInMin;
    }

    public int getRepeatNotificationDelayInMin() {
        return repeatNotificationDelayInMin;
    }

    public void setRepeatNotificationDelayInMin(int repeatNotificationDelayInMin) {
        this.repeatNotificationDelayInMin = repeatNotificationDelayInMin;
    }

    public int getRepeatNotificationMaxCount() {
        return repeatNotificationMaxCount;
    }

    public void setRepeatNotificationMaxCount(int repeatNotificationMaxCount) {
        this.repeatNotificationMaxCount = repeatNotificationMaxCount;
    }
}
