/*
 * Models one alert raised by an alert policy: its identity, current state, timing and
 * acknowledgement fields, timer bookkeeping flags, and bounded histories of the events that drove
 * it into the TRIGGERED and CLEARED states. Each history is kept twice in 50-entry evicting
 * queues: full Event objects in transient fields, and EventInfo id/type pairs in serialized
 * fields. As a result, the JSON that toString builds with Gson carries the lightweight pairs but
 * not the Events. The add and empty methods update both copies of a history together, while the
 * list getters hand out snapshots rather than the live queues.
 */
package com.pelvemex.alertmgmt.alert;

import com.google.common.collect.EvictingQueue;
import com.google.gson.Gson;
import com.pelvemex.alertmgmt.Constants;
import com.pelvemex.alertmgmt.alert.policy.AlertState;
import com.pelvemex.alertmgmt.event.Event;
import com.pelvemex.alertmgmt.event.EventType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Alert {
    private int id;
    private String policyId;
    private String policyName;
    private String sourceObject;
    /**
     * New alerts start CLEARED unless a constructor or setter sets another state.
     */
    private AlertState currentState = AlertState.CLEARED;
    private long lastStateChangeTimeInMs;
    private boolean notificationForLastStateChange = true; /* by default, do not skip notifications for last state change */
    // lastStateCondMetTimeInMs is the timestamp when last state condition was
    // just met. If lastStateChangeTimeInMs > lastStateCondMetTimeInMs, then it
    // means last state condition was met, lasted for sometime and then got
    // interrupted by new event.
    private long lastStateCondMetTimeInMs;
    private String acknowledgedBy;
    private long acknowledgedTs;
    private long creationTimeInMs;
    private long lastModifiedTimeInMs;
    /*
     * Timer state flags used during alert processing.
     */
    private boolean initialDelayTimerStarted = false;
    private boolean repeatNotificationTimerStarted = false;
    /**
     * Counts the repeat notifications sent; resetTimerFlags sets it back to zero along with both
     * started flags.
     */
    private int repeatNotificationSentCount = 0;

    /*
     * Transient member fields.
     * Cached Event data.
     * Fixed size lists.
     */
    private transient EvictingQueue<Event> triggeredStateEventCache = EvictingQueue.create(Constants.ALERT_EVENT_CACHE_SIZE);
    /**
     * Transient like the triggered queue above, so these full Event objects are left out of the
     * JSON that toString produces. EvictingQueue.create(50) drops the oldest element when a 51st
     * is added.
     */
    private transient EvictingQueue<Event> clearedStateEventCache = EvictingQueue.create(Constants.ALERT_EVENT_CACHE_SIZE);
    
    /*
     * Event id and type of the cached events, serialized with the alert.
     */
    private EvictingQueue<EventInfo> triggeredStateEventInfoCache = EvictingQueue.create(Constants.ALERT_EVENT_CACHE_SIZE);
    /**
     * Serialized counterparts holding only id and type. The add methods fill them in step with the
     * Event queues, and the empty methods clear them together.
     */
    private EvictingQueue<EventInfo> clearedStateEventInfoCache = EvictingQueue.create(Constants.ALERT_EVENT_CACHE_SIZE);
    
    /**
     * A non-static inner class, so each instance is tied to an enclosing Alert. The no-argument
     * constructor leaves id 0 and type null, to be filled in through the setters.
     */
    public class EventInfo {
    	private long id;
    	private EventType type;
    	
    	public EventInfo() {
    		super();
    	}
    	
    	public EventInfo(long id, EventType type) {
    		this.id = id;
    		this.type = type;
    	}
    	
		public long getId() {
			return id;
		}
		public void setId(long id) {
			this.id = id;
		}
		public EventType getType() {
			return type;
		}
		public void setType(EventType type) {
			this.type = type;
		}
    }
    
    public Alert() {
    }
    
    /**
     * Leaves lastStateChangeTimeInMs at 0, unlike the two-argument constructor, which stamps the
     * current time.
     */
    public Alert(String policyId) {
    	this();
        this.policyId = policyId;
    }

    /**
     * Stamps lastStateChangeTimeInMs with System.currentTimeMillis at construction; the creation
     * and modification times stay 0.
     */
    public Alert(String policyId, String policyName) {
    	this();
        this.policyId = policyId;
        this.policyName = policyName;
        this.lastStateChangeTimeInMs = System.currentTimeMillis();
    }

    /**
     * Rebuilds an alert from stored values. The creation, modification and condition-met times,
     * the timer flags and all four caches keep their defaults.
     */
    public Alert(int id, String policyId, String policyName, String sourceObj, AlertState state,
            long tsLastStateChange, String ackBy, long tsAck) {
    	this();
        this.id = id;
        this.policyId = policyId;
        this.policyName = policyName;
        this.sourceObject = sourceObj;
        this.currentState = state;
        this.lastStateChangeTimeInMs = tsLastStateChange;
        this.acknowledgedBy = ackBy;
        this.acknowledgedTs = tsAck;
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPolicyId() {
        return this.policyId;
    }

    public void setPolicyId(String policyId) {
        this.policyId = policyId;
    }

    public String getPolicyName() {
        return this.policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public String getSourceObject() {
        return this.sourceObject;
    }

    public void setSourceObject(String sourceObject) {
        this.sourceObject = sourceObject;
    }

    public AlertState getCurrentState() {
        return this.currentState;
    }

    public void setCurrentState(AlertState currentState) {
        this.currentState = currentState;
    }

    public String getAcknowledgedBy() {
        return this.acknowledgedBy;
    }

    public void setAcknowledgedBy(String acknowledgedBy) {
        this.acknowledgedBy = acknowledgedBy;
    }

    public long getLastStateChangeTimeInMs() {
        return this.lastStateChangeTimeInMs;
    }
    
    public void setLastStateChangeTimeInMs(long lastStateChangeTimeInMs) {
        this.lastStateChangeTimeInMs = lastStateChangeTimeInMs;
    }

    /**
     * Returns the notificationForLastStateChange flag, which is true unless a setter changed it.
     */
    public boolean createNotificationForLastStateChange() {
        return this.notificationForLastStateChange;
    }

    public void setNotificationForLastStateChange(boolean notificationForLastStateChange) {
        this.notificationForLastStateChange = notificationForLastStateChange;
    }

    public long getAcknowledgedTs() {
        return this.acknowledgedTs;
    }

    public void setAcknowledgedTs(long acknowledgedTs) {
        this.acknowledgedTs = acknowledgedTs;
    }

    public long getLastStateCondMetTimeInMs() {
        return this.lastStateCondMetTimeInMs;
    }

    public void setLastStateCondMetTimeInMs(long lastStateCondMetTimeInMs) {
        this.lastStateCondMetTimeInMs = lastStateCondMetTimeInMs;
    }

    public long getCreationTimeInMs() {
        return this.creationTimeInMs;
    }

    public void setCreationTimeInMs(long creationTimeInMs) {
        this.creationTimeInMs = creationTimeInMs;
    }

    public long getLastModifiedTimeInMs() {
        return this.lastModifiedTimeInMs;
    }

    public void setLastModifiedTimeInMs(long lastModifiedTime) {
        this.lastModifiedTimeInMs = lastModifiedTime;
    }

    public boolean isInitialDelayTimerStarted() {
		return initialDelayTimerStarted;
	}

	public void setInitialDelayTimerStarted(boolean initialDelayTimerStarted) {
		this.initialDelayTimerStarted = initialDelayTimerStarted;
	}

	public boolean isRepeatNotificationTimerStarted() {
		return repeatNotificationTimerStarted;
	}

	public void setRepeatNotificationTimerStarted(
			boolean repeatNotificationTimerStarted) {
		this.repeatNotificationTimerStarted = repeatNotificationTimerStarted;
	}

	public int getRepeatNotificationSentCount() {
		return repeatNotificationSentCount;
	}

	public void setRepeatNotificationSentCount(int repeatNotificationSentCount) {
		this.repeatNotificationSentCount = repeatNotificationSentCount;
	}

	/**
	 * Returns both timer-started flags and the repeat count to their initial values; the state,
	 * timestamps and event caches are untouched.
	 */
	public void resetTimerFlags() {
        this.initialDelayTimerStarted = false;
        this.repeatNotificationTimerStarted = false;
        this.repeatNotificationSentCount = 0;
    }
    
	/**
	 * Copies the queue into a new ArrayList, oldest first, so callers can't change the cache
	 * through the result and later adds don't show up in it.
	 */
	public List<Event> getTriggeredStateEventCache() {
        return new ArrayList<Event>(this.triggeredStateEventCache);
    }

    /**
     * Replaces the Event queue with a fresh 50-entry one. Given more than 50 events, only the last
     * 50 remain; for example, 60 events keep entries 11 to 60. The EventInfo queue is not touched
     * here.
     */
    @SuppressWarnings("unused")
    void setTriggeredStateEventCache(List<Event> events) {
        this.triggeredStateEventCache =
            EvictingQueue.create(Constants.ALERT_EVENT_CACHE_SIZE);
        this.triggeredStateEventCache.addAll(events);
    }

    public List<Event> getClearedStateEventCache() {
        return new ArrayList<Event>(this.clearedStateEventCache);
    }

    /**
     * Does the same rebuild as the triggered setter, for the cleared Event queue only.
     */
    @SuppressWarnings("unused")
    void setClearedStateEventCache(List<Event> events) {
        this.clearedStateEventCache =
            EvictingQueue.create(Constants.ALERT_EVENT_CACHE_SIZE);
        this.clearedStateEventCache.addAll(events);
    }

	public List<EventInfo> getTriggeredStateEventInfoCache() {
		return new ArrayList<EventInfo>(this.triggeredStateEventInfoCache);
	}
	
	/**
	 * Rebuilds the serialized id/type queue with the same 50-entry cap; the matching Event queue
	 * is not touched.
	 */
	public void setTriggeredStateEventInfoCache(List<EventInfo> events) {
		this.triggeredStateEventInfoCache =
				EvictingQueue.create(Constants.ALERT_EVENT_CACHE_SIZE);
		this.triggeredStateEventInfoCache.addAll(events);
	}
	
	public List<EventInfo> getClearedStateEventInfoCache() {
		return new ArrayList<EventInfo>(this.clearedStateEventInfoCache);
	}
	
	public void setClearedStateEventInfoCache(List<EventInfo> events) {
		this.clearedStateEventInfoCache =
				EvictingQueue.create(Constants.ALERT_EVENT_CACHE_SIZE);
		this.clearedStateEventInfoCache.addAll(events);
	}

	/**
	 * Null events are skipped. Otherwise both queues grow by one, and once full each evicts its
	 * own oldest entry, so the two stay aligned as long as they change only through these methods.
	 */
	public void addToTriggeredStateEventCache(Event event) {
		if (event != null) {
			this.triggeredStateEventCache.add(event);
			this.triggeredStateEventInfoCache.add(new EventInfo(event.getId(), event.getType()));
		}
	}
	
	public void emptyTriggeredStateEventCache() {
		this.triggeredStateEventCache.clear();
		this.triggeredStateEventInfoCache.clear();
	}
	
	public void addToClearedStateEventCache(Event event) {
		if (event != null) {
			this.clearedStateEventCache.add(event);
			this.clearedStateEventInfoCache.add(new EventInfo(event.getId(), event.getType()));
		}
	}
	
	/**
	 * The Event queue removes the first element that matches by Event.equals, while the info queue
	 * removes the first entry with the same id; any later duplicates remain in both.
	 */
	public void removeFromClearedStateEventCache(Event event) {
		if (event != null) {
			this.clearedStateEventCache.remove(event);
			for (Iterator<EventInfo> itr=this.clearedStateEventInfoCache.iterator(); itr.hasNext();) {
				EventInfo eventInfo = itr.next();
				if (eventInfo.getId() == event.getId()) {
					itr.remove();
					break;
				}
			}
		}
	}
	
	public void emptyClearedStateEventCache() {
		this.clearedStateEventCache.clear();
		this.clearedStateEventInfoCache.clear();
	}
	
    /**
     * Builds a new Gson on each call and emits the non-transient fields, so the id/type caches
     * appear in the output but the Event caches do not.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
