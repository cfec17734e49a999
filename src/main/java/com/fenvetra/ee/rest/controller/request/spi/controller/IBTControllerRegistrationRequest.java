package com.fenvetra.ee.rest.controller.request.spi.controller;

import com.fenvetra.ee.rest.controller.request.spi.IBTRegistrationRequest;

/**
 * The business transaction registration request as both sides handle it.
 */
public interface IBTControllerRegistrationRequest extends IBTRegistrationRequest, IAgentControllerRequest {
}
