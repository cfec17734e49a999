package com.fenvetra.ee.rest.controller.request.spi;

import com.fenvetra.ee.events.ResponsePiggyBackObject;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

/**
 * A request an agent sends to the controller, and the same type rebuilt from the controller's answer.
 */
public interface IAgentRequest {

    IHttpExecutionResponse sendRequest();

    /** Object the controller attached to its answer for the agent's handlers, or null. */
    ResponsePiggyBackObject getPiggyBackObject();

    void setPiggyBackObject(ResponsePiggyBackObject piggyBackObject);

    /** Whether the controller asked the agent to log this exchange. */
    boolean isContextualLoggingEnabled();

    /**
     * Lets the answer side switch contextual logging on or off.
     */
    void setContextualLoggingEnabled(boolean contextualLoggingEnabled);

    /** On an answer: whether the controller processed the request. */
    boolean isStatusSuccess();

    /** On an answer: the controller's message when it did not. */
    String getStatusMessage();

    /**
     * Sets success and message in one call, so the two cannot be set apart through this interface.
     */
    void setStatus(boolean success, String message);

    String getAccountKey();

    void setAccountKey(String accountKey);
}
