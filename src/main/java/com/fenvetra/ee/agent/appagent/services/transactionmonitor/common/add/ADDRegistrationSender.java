/*
 * Sends application diagnostic data registrations to the controller and checks the controller's
 * replies. sendADDRequest builds a BT registration request addressed with the controller host,
 * port and machine ID from the configuration channel. It tags the request with the node ID,
 * attaches the data, sends it and wraps the outcome in an ADDSenderResponse.
 * checkADDRegistrationForError then inspects a reply and hands back the null registration response
 * object when the controller reports failure or returns no map.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.add;

import com.fenvetra.ee.agent.appagent.kernel.config.AgentRequestLogger;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RestRequestFactory;
import com.fenvetra.ee.agent.util.log4j.ChattyLogger;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.ApplicationDiagnosticDataType;
import com.fenvetra.ee.controller.api.dto.ApplicationDiagnosticData;
import com.fenvetra.ee.rest.controller.request.spi.IBTRegistrationRequest;
import com.fenvetra.ee.util.collections.ADDRegistrationResponse;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

import java.util.Collection;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ADDRegistrationSender {

    /**
     * Bundles the request that was sent, its HTTP outcome and a failure flag, so the request
     * object stays reachable after sending.
     */
    public static class ADDSenderResponse {
        public ADDSenderResponse(IBTRegistrationRequest paramIBTRegistrationRequest, IHttpExecutionResponse paramIHttpExecutionResponse, boolean paramBoolean) {
            this.request = paramIBTRegistrationRequest;
            this.response = paramIHttpExecutionResponse;
            this.errorOccurred = paramBoolean;
        }
        public final boolean errorOccurred;
        public final IBTRegistrationRequest request;
        public final IHttpExecutionResponse response;
    }

    private final IConfigurationChannel configChannel;

    private final RestRequestFactory restRequestFactory;

    @Inject
    public ADDRegistrationSender(IConfigurationChannel configurationChannel, RestRequestFactory restRequestFactory) {
        configChannel = configurationChannel;
        this.restRequestFactory = restRequestFactory;
    }

    /**
     * A fresh request is built on each send, addressed from the host, port and machine ID the
     * channel returns at that moment.
     */
    private IBTRegistrationRequest getBtRegistrationRequest(ILogger logger) {
        return restRequestFactory.agentRestRequestFactory().getBTRegistrationRequest(configChannel.getControllerHost(), configChannel.getControllerPort(), configChannel.getMachineID(), logger);
    }

    public ADDSenderResponse sendADDRequest(IADLogger logger, Collection<ApplicationDiagnosticData> toRegister) {
        IBTRegistrationRequest request = getBtRegistrationRequest(new ChattyLogger(logger));
        request.setComponentNodeId(configChannel.getNodeIDString());
        request.registerApplicationDiagnosticData(toRegister);
        IHttpExecutionResponse executionResponse = request.sendRequest();
        // Success needs both no exception during execution and an OK status; if either check
        // fails, control takes the error path below.
        if (!executionResponse.isExceptionHappened() && !executionResponse.isStatusNotOk())
            return new ADDSenderResponse(request, executionResponse, false);
        // The exception case and the non-OK status case are both logged here and returned with
        // errorOccurred set to true.
        logger.error("Failed to register ADD " + executionResponse.getExceptionMessage());
        return new ADDSenderResponse(request, executionResponse, true);
    }

    /**
     * Returns null when the reply passes both checks. It returns the null registration response
     * when the controller reports failure or omits the registered map. The request argument is
     * used only for contextual logging.
     */
    public ADDRegistrationResponse checkADDRegistrationForError(IBTRegistrationRequest request, IBTRegistrationRequest response, IADLogger logger) {
        if (response.isContextualLoggingEnabled())
            AgentRequestLogger.log("ADDRegistration", request, response);
        // if the Controller couldn't save
        if (!response.isStatusSuccess()) {
            logger.error("Controller failed to register errors, reason :" + response.getStatusMessage());
            return ADDRegistrationResponse.getNullADDRegistrationResponse();
        }
        // The map goes from diagnostic data type to a map of String to Long; here it is only
        // tested for null before the method returns.
        Map<ApplicationDiagnosticDataType, Map<String, Long>> registeredADDMap = response.getRegisteredApplicationDiagnosticDataMap();
        if (registeredADDMap == null) {
            logger.error("Controller response with NULL map for registered errors, payload from controller :" + response.toStringPayload());
            return ADDRegistrationResponse.getNullADDRegistrationResponse();
        }
        return null;
    }
}
