/*
 * Converts BT registration requests and replies into AgentDebugBTRegistrationEvent objects and
 * passes them to the shared AgentDebugEventSender instance. Both public handlers funnel into
 * sendEvent, which uses its first argument's payload as the event payload and attaches the request
 * payload and diagnostic data only when they are given.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.events.AgentDebugBTRegistrationEvent;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.rest.controller.request.spi.IBTRegistrationRequest;
import com.fenvetra.ee.util.collections.CollectionHelper;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BTRegistrationChannelDebugHelper {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.BTRegistrationChannelDebugHelper");


    @Inject
    public BTRegistrationChannelDebugHelper() {
    }

    public void handleBTRegsitrationRequest(IBTRegistrationRequest request) {
        sendEvent(request, null, "agent_bt_regisration_request", null);
    }

    /**
     * For a reply, the response becomes the main payload and the original request is attached as
     * the request payload.
     */
    public void handleBTRegistrationResponse(IBTRegistrationRequest request, IBTRegistrationRequest response, List<ApplicationDiagnosticData> adds) {
        sendEvent(response, request, "agent_bt_registration_response", adds);
    }

    /**
     * requestOrResponse must be non-null because its payload is read unconditionally. A null
     * requestOnResponse marks a request event, and null adds leaves the diagnostic data unset.
     */
    private void sendEvent(IBTRegistrationRequest requestOrResponse, IBTRegistrationRequest requestOnResponse, String type, List<ApplicationDiagnosticData> adds) {
        // The guard skips building the string, which calls the request's toString, when debug
        // logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Firing BT registration channel " + requestOrResponse + " event");
        }

        AgentDebugBTRegistrationEvent event = new AgentDebugBTRegistrationEvent(type,
                requestOrResponse.getPayload());
        if (requestOnResponse != null) {
            event.setRequestPayload(requestOnResponse.getPayload());
        }
        if (adds != null) {
            //hand the event its own copy of the list
            List<ApplicationDiagnosticData> cloned = new ArrayList<>();
            CollectionHelper.addAll(cloned, adds);
            event.setApplicationDiagnosticDatas(cloned);
        }
        AgentDebugEventSender.getInstance().onEvent(event);
    }
}
