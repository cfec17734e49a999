package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

import java.util.Map;

/**
 * An event an agent reports to the controller: when it happened, how severe it is, its type,
 * details and summary text, and the entity that triggered it.
 */
public class AgentEventData implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private long timestamp;

    private long endTime;

    private NotificationSeverity severity;

    private EventType eventType;

    private String subType;

    /**
     * Details hold text only; eventProperties below may hold any object.
     */
    private Map<String, String> eventDetails;

    private Map<String, Object> eventProperties;

    private String summary;

    /**
     * 0 when the event was built without an error id.
     */
    private long errorId;

    private EntityDefinition triggeredEntity;

    public AgentEventData() {
    }

    public AgentEventData(long timestamp, NotificationSeverity severity, EventType eventType,
                          Map<String, String> eventDetails, String summary) {
        // Passes errorId 0. Both constructors leave endTime 0, and subType, eventProperties and
        // triggeredEntity null.
        this(timestamp, severity, eventType, eventDetails, summary, 0);
    }

    public AgentEventData(long timestamp, NotificationSeverity severity, EventType eventType,
                          Map<String, String> eventDetails, String summary, long errorId) {
        this.timestamp = timestamp;
        this.severity = severity;
        this.eventType = eventType;
        // Keeps the caller's map itself, so later changes to that map show in this event.
        this.eventDetails = eventDetails;
        this.summary = summary;
        this.errorId = errorId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /** End of the event's period, 0 when the event has none. */
    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public NotificationSeverity getSeverity() {
        return severity;
    }

    public void setSeverity(NotificationSeverity severity) {
        this.severity = severity;
    }

    public EventType getEventType() {
        return eventType;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public Map<String, String> getEventDetails() {
        return eventDetails;
    }

    public void setEventDetails(Map<String, String> eventDetails) {
        this.eventDetails = eventDetails;
    }

    public Map<String, Object> getEventProperties() {
        return eventProperties;
    }

    public void setEventProperties(Map<String, Object> eventProperties) {
        this.eventProperties = eventProperties;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public long getErrorId() {
        return errorId;
    }

    public void setErrorId(long errorId) {
        this.errorId = errorId;
    }

    public EntityDefinition getTriggeredEntity() {
        return triggeredEntity;
    }

    public void setTriggeredEntity(EntityDefinition triggeredEntity) {
        this.triggeredEntity = triggeredEntity;
    }

    @Override
    public String toString() {
        // getSimpleName names the actual subclass, as in "BTEventData[...]". endTime, errorId,
        // eventProperties, triggeredEntity and all subclass fields are left out.
        return getClass().getSimpleName() + "[timestamp=" + timestamp + ", severity=" + severity + ", type=" + eventType
                + ", subType=" + subType + ", summary=" + summary + ", details=" + eventDetails + "]";
    }
}
