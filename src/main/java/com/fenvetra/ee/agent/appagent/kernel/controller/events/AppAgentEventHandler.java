/*
 * Turns agent notifications into AgentEventData and sends each one down one of two paths. Each
 * event is stamped with the current local clock time. The public entry points fix the severity,
 * and all but onErrorEvent fix the type to AGENT_EVENT; every one of them passes through
 * sendAgentEvent. When doPartialSummary is true the event goes to the static AgentEventChannel.
 * Otherwise it goes straight to the event generation service through
 * addApplicationEventIgnoreLimits. That service is read once from the IEventHandler when the
 * handler is built.
 */
package com.fenvetra.ee.agent.appagent.kernel.controller.events;

import com.fenvetra.ee.agent.appagent.kernel.AgentEventChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IEventHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IAgentEventDataHandler;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.dtobootimpl.EventTypeBoot;
import com.fenvetra.ee.util.enums.EnumHelper;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Java agent-specific handler for eventData
 *
 */
@Singleton
public class AppAgentEventHandler implements IAgentEventDataHandler
{

    private final IAgentSchedulerManager agentSchedulerManager;
    /**
     * Taken from the event handler at construction and never refreshed. If it is null,
     * sendNonIgnorableEvent drops events and the AgentEventChannel path still works.
     */
    private final IEventGenerationService eventService;

    @Inject
    public AppAgentEventHandler(final IAgentSchedulerManager agentSchedulerManager, final IEventHandler eventHandler)
    {
        this.agentSchedulerManager = agentSchedulerManager;
        // Only the service is kept; the IEventHandler itself is not stored, so this call is the
        // only point where the service is obtained.
        this.eventService = eventHandler.getEventService();
    }

    /**
     * Info events are the only kind whose caller picks the routing; warn and error events through
     * the dedicated methods always pass true.
     */
    public void onInfoAgentEvent(String eventSubType, Map<String, String> eventDetails, String summary, boolean doPartialSummary)
    {
        sendAgentEvent(EventType.AGENT_EVENT, eventSubType, NotificationSeverity.INFO, eventDetails, summary, doPartialSummary);
    }
    
    /**
     * Generates an error event to send to the controller.
     */
    public void onErrorAgentEvent(String eventSubType, Map<String, String> eventDetails, String summary)
    {
        // Passing true sends error events through AgentEventChannel rather than the limit-ignoring
        // service call.
        sendAgentEvent(EventType.AGENT_EVENT, eventSubType, NotificationSeverity.ERROR, eventDetails, summary, true);
    }

    @Override
    public void onErrorEvent(final EventTypeBoot eventTypeBoot, final String eventSubType, final Map<String, String> eventDetails,
            final String summary, boolean doPartialSummary)
    {
        // Resolves the EventType whose name matches the one EnumHelper.getName reports for the
        // boot value; the check below treats a null result as an unsupported type.
        EventType eventType = EnumHelper.getEnum(EventType.class, EnumHelper.getName(eventTypeBoot, eventTypeBoot));

        if (eventType == null) {
            // Unsupported types fail fast here, so no event with a guessed or default type is ever
            // sent.
            throw new IllegalArgumentException(EnumHelper.getName(eventTypeBoot, eventTypeBoot) + " event type specified is not supported");
        }
        sendAgentEvent(eventType, eventSubType, NotificationSeverity.ERROR, eventDetails, summary, doPartialSummary);
    }
    
    @Override
    public void onWarnAgentEvent(String eventSubType, Map<String, String> eventDetails, String summary)
    {
        // Like onErrorAgentEvent, this always takes the AgentEventChannel path.
        sendAgentEvent(EventType.AGENT_EVENT, eventSubType, NotificationSeverity.WARN, eventDetails, summary, true);
    }

    private void sendAgentEvent(final EventType eventType,
            final String eventSubType, final NotificationSeverity notificationSeverity,
            final Map<String, String> eventDetails, String summary, boolean doPartialSummary)
    {

        AgentEventData eventData = getAgentEventData(eventType, notificationSeverity, eventDetails, summary);
        // The subtype is not a constructor argument, so it is set after the data object is built
        // and before it is routed.
        eventData.setSubType(eventSubType);

        // True means the event may be summarised or dropped by AgentEventChannel; false forces
        // delivery through the service while bypassing its limits.
        if (doPartialSummary)
        {
            sendIgnorableEvent(eventData);
        }
        else
        {
            sendNonIgnorableEvent(eventData);
        }
    }
    
    private AgentEventData getAgentEventData(final EventType eventType,
            final NotificationSeverity notificationSeverity,
            final Map<String, String> eventDetails, final String summary) {

        // The timestamp is the raw local clock time, with no controller skew adjustment applied.
        AgentEventData eventData = new AgentEventData(ClockUtils.getCurrentTime(), notificationSeverity, eventType, eventDetails, summary, 0);
        return eventData;
    }

    private void sendNonIgnorableEvent(final AgentEventData agentEventData) {
        // With no service available, a non-ignorable event is silently discarded rather than
        // rerouted to AgentEventChannel.
        if (eventService != null) {
            eventService.addApplicationEventIgnoreLimits(agentEventData);
        }
    }
    
    private void sendIgnorableEvent(final AgentEventData agentEventData) {
        // Uses a static channel, so this path does not depend on eventService.
        AgentEventChannel.sendAgentEvent(agentEventData);
    }
}
