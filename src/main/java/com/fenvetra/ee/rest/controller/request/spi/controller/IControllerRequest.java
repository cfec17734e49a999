package com.fenvetra.ee.rest.controller.request.spi.controller;

import com.fenvetra.ee.events.ResponsePiggyBackObject;

/**
 * A request between an agent and the controller, as the controller side sees it.
 */
public interface IControllerRequest {

    String getMachineId();

    void setPiggyBackObject(ResponsePiggyBackObject piggyBackObject);

    String getAccountKey();

    void setAccountKey(String value);

    /** Access key read from the authorization header of an incoming request. */
    String getAccessKey();

    /**
     * Both sides log through the same type; the flag tells which side is writing the log.
     */
    void logRequest(boolean agentSide);

    void logResponse(int length, boolean agentSide);

    void setContextualLoggingEnabled(boolean contextualLoggingEnabled);
}
