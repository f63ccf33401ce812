/*
 * Holds one event condition: an event identifier plus an optional threshold value and an optional
 * occurrence frequency, both null until set. The with-methods set a field and return the same
 * instance, so calls can be chained after either constructor; the plain setters change the same
 * fields without chaining. toString renders the whole object as JSON through Gson.
 */
package com.pelvemex.alertmgmt.alert.policy;

import com.google.gson.Gson;

public class EventCondition {
    private String eventId;
    private ThresholdPropertyValue thresholdValue;

    private ThresholdFrequency frequency;

    public EventCondition(String eventId) {
        this.eventId = eventId;
    }

    public EventCondition(String eventId, ThresholdPropertyValue thresholdValue) {
        this.eventId = eventId;
        this.thresholdValue = thresholdValue;
    }

    public EventCondition withThresholdValue(ThresholdPropertyValue thresholdValue) {
        this.thresholdValue = thresholdValue;
        return this;
    }

    public EventCondition withFrequency(ThresholdFrequency frequency) {
        this.frequency = frequency;
        return this;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public ThresholdPropertyValue getThresholdValue() {
        return thresholdValue;
    }

    public void setThresholdValue(ThresholdPropertyValue thresholdValue) {
        this.thresholdValue = thresholdValue;
    }

    public ThresholdFrequency getFrequency() {
        return frequency;
    }

    public void setFrequency(ThresholdFrequency frequency) {
        this.frequency = frequency;
    }

    @Override
    public String toString() {
        // A new Gson is built on each call; with Gson's default settings, null fields such as an
        // unset frequency are left out of the JSON.
        return new Gson().toJson(this);
    }
}
