package com.fenvetra.ee.rest.controller.request.spi.controller;

import com.fenvetra.ee.rest.controller.request.spi.IAgentRequest;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentRequest;

/**
 * A request of one app agent node that both sides handle through the same type.
 */
public interface IAgentControllerRequest extends IAgentRequest, IAppAgentRequest, IControllerRequest {
}
