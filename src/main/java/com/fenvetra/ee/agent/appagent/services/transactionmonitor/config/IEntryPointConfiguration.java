package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

import java.util.List;

/**
 * The configuration of one entry point type as the controller or the local configuration gives it.
 */
public interface IEntryPointConfiguration
{
    /**
     * The entry point type this configuration is for, as the delegate names it.
     */
    String getEntryPointTypeString();

    TransactionMatchPointConfig getTransactionMatchPointConfig();

    /**
     * Either service endpoint list may be null when the delegate has no service endpoint
     * configuration.
     */
    List<ServiceEndpointDefinition> getServiceEndpointDefinitions();

    List<ServiceEndpointMatchConfig> getServiceEndpointMatchConfigs();
}
