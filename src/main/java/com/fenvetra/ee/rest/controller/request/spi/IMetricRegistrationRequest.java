package com.fenvetra.ee.rest.controller.request.spi;

import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.RawMetricIdentifier;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

import java.util.List;
import java.util.Map;

/**
 * Registers metric names with the controller, which answers with an id for each metric it accepts.
 */
public interface IMetricRegistrationRequest extends IAppAgentRequest {

    /**
     * This type does not extend IAgentRequest, so it sends itself and returns the HTTP result.
     */
    IHttpExecutionResponse sendRequest();

    /**
     * One agent type goes with the whole list, so all metrics in one request share it.
     */
    void setUnregisteredMetrics(List<RawMetricIdentifier> metrics, AgentType agentType);

    List<RawMetricIdentifier> getUnregisteredMetrics();

    /** On the answer: metric name to metric id, as text. */
    Map<String, String> getRegisteredMetrics();

    /** On the answer: names the controller refused. */
    List<String> getInvalidMetrics();

    /** On the answer: 0 when the controller processed the request. */
    int getExecutionCode();

    String getExecutionOutput();

    boolean isContextualLoggingEnabled();
}
