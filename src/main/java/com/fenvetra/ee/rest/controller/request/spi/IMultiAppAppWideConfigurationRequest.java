package com.fenvetra.ee.rest.controller.request.spi;

/**
 * Configuration shared by all applications of a multi-application agent.
 */
public interface IMultiAppAppWideConfigurationRequest extends IAgentRequest {
}
