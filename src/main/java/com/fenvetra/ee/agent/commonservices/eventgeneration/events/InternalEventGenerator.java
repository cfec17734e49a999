package com.fenvetra.ee.agent.commonservices.eventgeneration.events;

import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import java.util.Map;

/**
 * Records when each event key last fired so callers can cap repeats; it only records, callers must
 * check lastEventTimedOut before throwing.
 */
public class InternalEventGenerator
{
    /**
     * Default cap window: 30 * 60 * 1000 = 1,800,000 ms.
     */
    private static final int INTERVAL_BETWEEN_SUCCESSIVE_EVENTS_MILLIS = 30 * 60 * 1000; // 30 mins

    //Some events (like, once blacklisted due to violation) will be throw again by the validators
    private ADConcurrentHashMap<String, ADLong> lastGeneratedEvents = new ADConcurrentHashMap<String, ADLong>();
    
    private IEventGenerationService eventGenerationService;
    
    public InternalEventGenerator(IEventGenerationService eventGenerationService)
    {
        this.eventGenerationService = eventGenerationService;
    }

    /**
     * Keys by String.valueOf(type), so this shares entries with the EventType overloads that
     * record under the same string.
     */
    public boolean lastEventTimedOut(EventType type, int intervalBetweenSuccessiveEventsMs)
    {
        return this.lastEventTimedOut(String.valueOf(type), intervalBetweenSuccessiveEventsMs);
    }

    public boolean lastEventTimedOut(String eventTypeKey)
    {
        return this.lastEventTimedOut(eventTypeKey, INTERVAL_BETWEEN_SUCCESSIVE_EVENTS_MILLIS);
    }
    
    /**
     * True when the key never fired or the gap is strictly greater than the interval; exactly at
     * the interval it is still capped.
     */
    private boolean lastEventTimedOut(String eventTypeKey, int intervalBetweenSuccessiveEventsMs)
    {
        ADLong timeStamp = lastGeneratedEvents.get(eventTypeKey);

        if (timeStamp == null)
        {
            return true;
        }

        // Example: last at 1,000,000, now 2,800,001, interval 1,800,000 gives 1,800,001 >
        // 1,800,000, so true.
        if (ClockUtils.getCurrentTime() - timeStamp.get() > intervalBetweenSuccessiveEventsMs)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Sends regardless of the cap window and then restarts it; the check is the caller's job.
     */
    public void throwCappedAgentEvent(EventType type, NotificationSeverity severity,
                String summaryText, Map<String, String> details,
                EntityDefinition entityDefinition,
                String subType)
    {
        AgentEventData agentEventData = new AgentEventData(
            ClockUtils.getCurrentTime(),
            severity,
            type,
            details,
            summaryText);
        agentEventData.setTriggeredEntity(entityDefinition);

        agentEventData.setSubType(subType);
        // The event goes out before the timestamp is recorded, so if sending throws, no timestamp
        // is stored and the next check still passes.
        eventGenerationService.addApplicationEventIgnoreLimits(agentEventData);
        // this ensures that an event is never blast more than
        // once in 30 minutes. These events can potentially be
        // throw several times from several code locations
        // in the same life time causing the event queue to get
        // used up.
        lastGeneratedEvents.put(String.valueOf(type), new ADLong(ClockUtils.getCurrentTime()));        
    }
    
    public void throwCappedInternalEvent(EventType type, String text)
    {
        throwCappedInternalEvent(type, text, null);
    }

    public void throwCappedInternalEvent(EventType type, String text, Map<String, String> stringDetails)
    {
        throwCappedInternalEvent(type, NotificationSeverity.ERROR, text, stringDetails);
    }
    
    public void throwCappedInternalEvent(EventType type, NotificationSeverity severity, String text, Map<String, String> stringDetails)
    {
        throwCappedInternalEvent(type, severity, text, stringDetails, null);   
    }

    public void throwCappedInternalEvent(EventType type, NotificationSeverity severity, String text, Map<String, String> stringDetails,
                                         Map<String, Object> properties)
    {
        AgentEventData agentEventData = new AgentEventData(ClockUtils.getCurrentTime(),
                severity,
                type,
                stringDetails,
                text);
        agentEventData.setEventProperties(properties);
        eventGenerationService.addApplicationEventIgnoreLimits(agentEventData);
        // this ensures that an event is never blast more than
        // once in 30 minutes. These events can potentially be
        // throw several times from several code locations
        // in the same life time causing the event queue to get
        // used up.
        lastGeneratedEvents.put(String.valueOf(type), new ADLong(ClockUtils.getCurrentTime()));
    }

    public void throwCappedInternalEvent(EventType type, NotificationSeverity severity, String text, Map<String, String> stringDetails,
                                         Map<String, Object> properties, EntityDefinition def, String subType)
    {
        AgentEventData agentEventData = new AgentEventData(ClockUtils.getCurrentTime(),
                severity,
                type,
                stringDetails,
                text);
        agentEventData.setEventProperties(properties);
        agentEventData.setTriggeredEntity(def);
        agentEventData.setSubType(subType);
        eventGenerationService.addApplicationEventIgnoreLimits(agentEventData);
        // this ensures that an event is never blast more than
        // once in 30 minutes. These events can potentially be
        // throw several times from several code locations
        // in the same life time causing the event queue to get
        // used up.
        lastGeneratedEvents.put(String.valueOf(type), new ADLong(ClockUtils.getCurrentTime()));
    }

    /**
     * Always sends an AGENT_EVENT at WARN, but records the caller's key, letting distinct
     * conditions share one event type with separate caps.
     */
    public void throwCappedInternalEvent(String eventTypeKey, String text, Map<String, String> stringDetails)
    {
        eventGenerationService.addApplicationEventIgnoreLimits(new AgentEventData(ClockUtils.getCurrentTime(),
            NotificationSeverity.WARN,
            EventType.AGENT_EVENT,
            stringDetails,
            text));
        
        lastGeneratedEvents.put(eventTypeKey, new ADLong(ClockUtils.getCurrentTime()));
    }

    /**
     * Not capped and goes through the limited path, so the service's normal limits apply; no
     * timestamp is recorded.
     */
    public void throwInternalEvent(String text, Map<String, String> stringDetails)
    {
        eventGenerationService.addApplicationEvent(new AgentEventData(ClockUtils.getCurrentTime(),
            NotificationSeverity.WARN,
            EventType.AGENT_EVENT,
            stringDetails,
            text));
    }    
}
