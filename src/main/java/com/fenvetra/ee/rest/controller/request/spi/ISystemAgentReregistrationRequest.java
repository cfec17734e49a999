package com.fenvetra.ee.rest.controller.request.spi;

/**
 * Registers a machine agent again, under the id it had (when known).
 */
public interface ISystemAgentReregistrationRequest extends ISystemAgentRegistrationRequest {

    /**
     * The id the agent had before; it may be absent when not known.
     */
    String getExistingAgentId();
}
