/*
 * Fetches the controller's current time over REST and passes it to the handler to compute clock
 * skew. Connection details, logger and skew calculation all come from the handler given at
 * construction, and each invoke call sends one request.
 */
package com.fenvetra.ee.agent.commonservices.timeskewhandling;

import com.fenvetra.ee.agent.appagent.kernel.controller.JavaAgentRestRequestFactory;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.GetCurrentTimeRequest;
import com.fenvetra.ee.util.clock.ClockUtilsHelper;
import com.fenvetra.ee.util.httpclient.HttpExecutionResponse;
import com.fenvetra.ee.util.logging.ILogger;

public class ControllerTimeSkewCommunicator {

    /**
     * Supplies host, port, machine and node IDs, HTTP client and logger, and receives the
     * controller timestamp.
     */
    private AControllerTimeSkewHandler handler;

    private ILogger ccLogger;

    public ControllerTimeSkewCommunicator(AControllerTimeSkewHandler inHandler) {
        this.handler = inHandler;
        this.ccLogger = inHandler.getLogger();
    }

    /**
     * Returns true only when the request threw or got a non-OK status; a parse failure or a
     * missing timestamp still returns false.
     */
    public boolean invoke() {
        GetCurrentTimeRequest request = JavaAgentRestRequestFactory.getCurrentTimeRequest(handler.getControllerHost(), handler.getControllerPort(),
                handler.getMachineID(), ccLogger);
        // Node ID and client are set only when the handler has them; otherwise the request stays
        // as the factory built it.
        if (handler.getComponentNodeId() != null) {
            request.setComponentNodeId(handler.getComponentNodeId());
        }

        if (handler.getHttpClient() != null) {
            request.setHttpClient(handler.getHttpClient());
        }

        HttpExecutionResponse executionResponse = request.sendRequest();
        try {
            if(executionResponse.isExceptionHappened() || executionResponse.isStatusNotOk()) {
                ccLogger.error("Error response from controller: " + executionResponse.getExceptionMessage());
                return true;
            }
            // The body is parsed into a second request object; this read can throw
            // ResponseReadException, which is caught below.
            GetCurrentTimeRequest response = JavaAgentRestRequestFactory.getCurrentTimeResponse(executionResponse.getResponseBody(), ccLogger);

            if (response.isContextualLoggingEnabled()) {
                handler.logRequestResponse(request, response);
            }


            if(response.isTimeStampAvailable()) {
                long controllerTimeStamp = response.getTimeStamp();
                if(ccLogger.isDebugEnabled()) {
                    ccLogger.debug("Controller Time Stamp " + ClockUtilsHelper.getDateFromLong(controllerTimeStamp));
                }
                handler.calculateSkew(controllerTimeStamp);
            } else {
                // calculateSkew is not called here, and the method still returns false.
                ccLogger.warn("Controller did not send back time stamp so cannot adjust for time skew!");
            }
        } catch (ResponseReadException e) {
            ccLogger.error("Error in reading response from controller " + e);
        }
        return false;
    }

}
