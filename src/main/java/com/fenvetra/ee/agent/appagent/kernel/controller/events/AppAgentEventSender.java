package com.fenvetra.ee.agent.appagent.kernel.controller.events;

import com.fenvetra.ee.agent.appagent.kernel.AgentRestRequestFactory;
import com.fenvetra.ee.agent.appagent.kernel.config.AgentRequestLogger;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.commonservices.eventgeneration.events.EventsForTimeslice;
import com.fenvetra.ee.agent.commonservices.eventgeneration.events.IEventSubscriber;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.rest.controller.request.spi.IEventDataRequest;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

/**
 * Sends the event service's timeslices to the controller the configuration channel registered
 * with; until the node is registered nothing can be sent.
 */
public class AppAgentEventSender implements IEventSubscriber {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.event.AppAgentEventSender");

    private final IConfigurationChannel configChannel;

    public AppAgentEventSender(IConfigurationChannel configChannel) {
        this.configChannel = configChannel;
    }

    @Override
    public boolean isReady() {
        return configChannel.isRegisteredAndAgentEnabled();
    }

    @Override
    public boolean publish(EventsForTimeslice events) {
        // Reports failure while the node is unregistered or the agent disabled, so the timeslice
        // is not counted as sent.
        if (!isReady()) {
            return false;
        }
        // An empty timeslice counts as sent without any request to the controller.
        if (events.isEmpty()) {
            return true;
        }
        IEventDataRequest request = AgentRestRequestFactory.getAgentRESTRequestFactory().getEventDataRequest(
                configChannel.getControllerHost(), configChannel.getControllerPort(), configChannel.getMachineID(), logger);
        request.setComponentNodeId(configChannel.getNodeIDString());
        request.setTimestamp(events.getTimesliceEndTimestamp());
        request.addApplicationEvents(events.getApplicationEvents());
        request.addBTEvents(events.getBtEvents());
        request.addMachineEvents(events.getMachineEvents());
        IHttpExecutionResponse response = request.sendRequest();
        // A missing response, a transport exception and a non-OK status all count as a failed
        // send; a missing response is logged as "no response".
        if (response == null || response.isExceptionHappened() || response.isStatusNotOk()) {
            logger.warn("Could not send events: " + (response == null ? "no response" : response.getExceptionMessage()));
            return false;
        }
        // Reading the answer can throw ResponseReadException, and any exception here becomes a
        // failed send rather than reaching the caller.
        try {
            IEventDataRequest answer = AgentRestRequestFactory.getAgentRESTRequestFactory().getEventDataResponse(response, logger);
            // The exchange is logged only when the controller's answer asks for contextual
            // logging.
            if (answer.isContextualLoggingEnabled()) {
                AgentRequestLogger.log("EventDataRequest", request, answer);
            }
            // A delivered request still fails when the answer does not report success.
            return answer.isStatusSuccess();
        } catch (Exception e) {
            logger.warn("Could not read the controller's answer to the events", e);
            return false;
        }
    }
}
