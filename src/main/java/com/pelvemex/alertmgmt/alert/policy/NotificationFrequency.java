/*
 * Plain holder pairing a notification count with a span in minutes; both are set in the
 * constructor and can be changed through setters, with no check that ties or bounds them.
 */
package com.pelvemex.alertmgmt.alert.policy;

/**
 * The frequency defines how often the notifications are send out per alert
 */
public class NotificationFrequency {
    private int count;
    private int timeInMinutes;

    public NotificationFrequency(int count, int timeInMinutes) {
        this.count = count;
        this.timeInMinutes = timeInMinutes;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getTimeInMinutes() {
        return timeInMinutes;
    }

    public void setTimeInMinutes(int timeInMinutes) {
        this.timeInMinutes = timeInMinutes;
    }
}
