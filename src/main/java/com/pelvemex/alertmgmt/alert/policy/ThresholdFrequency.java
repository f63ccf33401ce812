/*
 * Holds the bounds of an occurrence threshold: a minimum and a maximum event count within an
 * interval in minutes. toString serializes these three fields to JSON through Gson.
 */
package com.pelvemex.alertmgmt.alert.policy;

import com.google.gson.Gson;

/**
 * The frequency defines the threshold condition on eventCount per alert:
 * the events must occur at least minOccurrences and at most maxOccurrences times
 * within intervalInMinutes.
 */
public class ThresholdFrequency {
    /**
     * With the no-argument constructor, both counts start at -1 and the interval at 0. The
     * three-argument constructor stores its values as given, with no check that min is at most max
     * or that any value is non-negative.
     */
    private int minOccurrences = -1;
    private int maxOccurrences = -1;
    private long intervalInMinutes = 0;

    public ThresholdFrequency() {}

    public ThresholdFrequency(int minOccurrences, int maxOccurrences, long intervalInMinutes) {
        this.minOccurrences = minOccurrences;
        this.maxOccurrences = maxOccurrences;
        this.intervalInMinutes = intervalInMinutes;
    }

    public int getMinOccurrences() {
        return minOccurrences;
    }

    public void setMinOccurrences(int minOccurrences) {
        this.minOccurrences = minOccurrences;
    }

    public int getMaxOccurrences() {
        return maxOccurrences;
    }

    public void setMaxOccurrences(int maxOccurrences) {
        this.maxOccurrences = maxOccurrences;
    }

    public long getIntervalInMinutes() {
        return intervalInMinutes;
    }

    public void setIntervalInMinutes(long intervalInMinutes) {
        this.intervalInMinutes = intervalInMinutes;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
