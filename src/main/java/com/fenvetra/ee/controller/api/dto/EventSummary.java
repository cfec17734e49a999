/*
 * A mutable record of one event: its type, time, severity and summary text, the entities it
 * touches, correlation keys, extra properties and details, and read, resolved and archived flags.
 * Three lookup methods scan the stored arrays in order: two return the first entity or key that
 * matches, and one gathers every matching key. Equality comes entirely from the superclass, so the
 * fields declared here do not take part. toString prints every field, expanding the arrays through
 * Arrays.deepToString.
 */
package com.fenvetra.ee.controller.api.dto;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.constants.EventCorrelationType;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@UiCodeGen
@TSCodeGen(exclude=true)
public class EventSummary extends APersistentObject {

	private static final long serialVersionUID = 1L;
	private EventType eventType;
    private Date eventTime;
    private NotificationSeverity severity;
    private String eventSummary;
    /**
     * Searched in array order by getAffectedEntityByEntityType, so when two entries share a type,
     * the earlier one wins.
     */
    private EntityDefinition[] affectedEntities;
    private EventCorrelationKey[] correlationKeys;
	private TypedNameValuePair[] properties;
    private NameValuePair[] details;
    private boolean markedAsRead;
    private boolean markedAsResolved;
    private boolean archived;
    /**
     * Held as a long, while eventTime is a Date.
     */
    private long endTime;
    private long clientTime;
    private long clientEndTime;
    
    private String guid;

    private String subType;
    private EntityDefinition triggeredEntity;


    /**
	 * @return the archived
	 */
	public boolean isArchived() {
		return archived;
	}

	/**
	 * @param archived the archived to set
	 */
	public void setArchived(boolean archived) {
		this.archived = archived;
	}

	/**
	 * Returns the first entity whose type equals etype, or null when the array is null or nothing
	 * matches. Each element and its entity type must be non-null, because equals is called on the
	 * element's type.
	 */
	public EntityDefinition getAffectedEntityByEntityType(EntityType etype) {
    	if (this.getAffectedEntities() != null) {
            for (EntityDefinition def : this.getAffectedEntities()) {
                if (def.getEntityType().equals(etype)) {
                    return def;
                }
            }
    	}
        return null;
    }

    /**
     * Collects every key of the given type, keeping array order. For keys [A:x, B:y, A:z] and type
     * A, the result is [A:x, A:z].
     */
    public EventCorrelationKey[] getCorrelationKeysByType(EventCorrelationType type) {

        List<EventCorrelationKey> correlationKeys = new ArrayList<>();
        if (this.getCorrelationKeys() != null) {
            for (EventCorrelationKey key : this.getCorrelationKeys()) {
                if (key.getCorrelationType().equals(type)) {
                   correlationKeys.add(key);
                }
            }
        }
        // Always returns an array, never null. The result is empty when correlationKeys is null or
        // no key matches.
        return correlationKeys.toArray(new EventCorrelationKey[correlationKeys.size()]);
    }

    /**
     * Returns the value of the first key of the given type only. With keys [A:x, A:z] it returns
     * x. It returns null when there is no match or the array is null, and also when the matching
     * key's own value is null.
     */
    public String getCorrelationKeyValueByType(EventCorrelationType type) {
        if(this.getCorrelationKeys() != null) {
            for (EventCorrelationKey key : this.getCorrelationKeys()) {
                if (key.getCorrelationType().equals(type)) {
                  return key.getCorrelationValue();
                }
            }
        }
        return null;
    }
    
    public EventType getEventType() {
        return eventType;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public Date getEventTime() {
        return eventTime;
    }

    public void setEventTime(Date eventTime) {
        this.eventTime = eventTime;
    }

    public NotificationSeverity getSeverity() {
        return severity;
    }

    public void setSeverity(NotificationSeverity severity) {
        this.severity = severity;
    }

    public String getEventSummary() {
        return eventSummary;
    }

    public void setEventSummary(String eventSummary) {
        this.eventSummary = eventSummary;
    }

    public EntityDefinition[] getAffectedEntities() {
        return affectedEntities;
    }

    public void setAffectedEntities(EntityDefinition[] affectedEntities) {
        this.affectedEntities = affectedEntities;
    }
    public EventCorrelationKey[] getCorrelationKeys() {
        return correlationKeys;
    }

    public void setCorrelationKeys(EventCorrelationKey[] correlationKeys) {
        this.correlationKeys = correlationKeys;
    }


    public boolean isMarkedAsRead() {
        return markedAsRead;
    }

    public void setMarkedAsRead(boolean markedAsRead) {
        this.markedAsRead = markedAsRead;
    }

    public boolean isMarkedAsResolved() {
        return markedAsResolved;
    }

    public void setMarkedAsResolved(boolean markedAsResolved) {
        this.markedAsResolved = markedAsResolved;
    }


    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public EntityDefinition getTriggeredEntity() {
        return triggeredEntity;
    }

    public void setTriggeredEntity(EntityDefinition triggeredEntity) {
        this.triggeredEntity = triggeredEntity;
    }

	/**
	 * @return the properties
	 */
	public TypedNameValuePair[] getProperties() {
		return properties;
	}

	/**
	 * @param properties the properties to set
	 */
	public void setProperties(TypedNameValuePair[] properties) {
		this.properties = properties;
	}

	/**
	 * @return the details
	 */
	public NameValuePair[] getDetails() {
		return details;
	}

	/**
	 * @param details the details to set
	 */
	public void setDetails(NameValuePair[] details) {
		this.details = details;
	}

	/**
	 * Delegates wholly to the superclass, so the fields declared here do not affect equality.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean equals = super.equals(obj);
		return equals;
	}

	public long getClientTime() {
		return clientTime;
	}

	public long getClientEndTime() {
		return clientEndTime;
	}

	public void setClientTime(long clientTime) {
		this.clientTime = clientTime;
	}

	public void setClientEndTime(long clientEndTime) {
		this.clientEndTime = clientEndTime;
	}

	@Override
	public String toString() {
		// Arrays.deepToString prints "null" for a null array, so this works before any array field
		// is set.
		return "EventSummary(eventType=" + this.getEventType() + ", eventTime=" + this.getEventTime() + ", severity="
				+ this.getSeverity() + ", eventSummary=" + this.getEventSummary() + ", affectedEntities="
				+ Arrays.deepToString(this.getAffectedEntities()) + ", correlationKeys="
				+ Arrays.deepToString(this.getCorrelationKeys()) + ", properties=" + Arrays.deepToString(this.getProperties()) + ", details="
				+ Arrays.deepToString(this.getDetails()) + ", markedAsRead=" + this.isMarkedAsRead() + ", markedAsResolved=" + this.isMarkedAsResolved() + ", archived=" + this.isArchived()
				+ ", endTime=" + this.getEndTime() + ", clientTime=" + this.getClientTime() + ", clientEndTime=" + this.getClientEndTime()
				+ ", guid=" + this.getGuid() + ", subType=" + this.getSubType() + ", triggeredEntity="
				+ this.getTriggeredEntity() + ")";
	}
}
