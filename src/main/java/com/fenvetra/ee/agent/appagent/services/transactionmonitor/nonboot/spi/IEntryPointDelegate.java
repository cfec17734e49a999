package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.IEntryPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.INamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.exception.ConfigurationException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

import java.util.List;

/**
 * One entry point type (servlet, POJO, the native agents' web...): its BT detection configuration,
 * its service endpoint configuration and the acceptor that names and starts its transactions.
 */
public interface IEntryPointDelegate extends IConfigHolder
{
    String getEntryPointTypeString();

    INamingSchemeParser getNamingSchemeParser();

    ServiceEndPointConfiguration getServiceEndPointConfig();

    /**
     * Says whether service endpoints of this entry point type can be auto-discovered.
     */
    boolean isServiceEndpointAutoDiscoveryApplicable();

    ITransactionAcceptor getTransactionAcceptor();

    boolean isTransactionDetectionDisabled();

    void init(IServiceConfig serviceConfig, IConfigManager configManager);

    void configure(IEntryPointConfiguration configuration);

    /**
     * Unlike configure, this may throw a ConfigurationException.
     */
    void reconfigure(IEntryPointConfiguration configuration) throws ConfigurationException;

    void reconfigureServiceEndPoints(List<ServiceEndpointDefinition> serviceEndpointDefinitions);

    void reconfigureServiceEndpointMatchConfig(List<ServiceEndpointMatchConfig> serviceEndpointMatchConfigs);

    /**
     * Applies a transient BT detection configuration. onTransientBTSessionEnd ends that session.
     */
    void onTransientBTConfigChange(TransactionMatchPointConfig config);

    void onTransientBTSessionEnd();

    /**
     * Needs the dynamic rules manager, the BCI engine and the snapshot service before detection
     * can start.
     */
    void start(DynamicRulesManager dynamicRulesManager, IBCIEngineService bciEngine, ITransactionSnapshotServiceBase snapshotService);

    void stop();
}
