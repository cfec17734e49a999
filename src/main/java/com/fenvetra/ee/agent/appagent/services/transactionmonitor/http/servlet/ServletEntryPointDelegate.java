/*
 * Sets up servlet entry-point monitoring by handing rule handling to a ServletRuleApplier and
 * supplying the servlet match rule parser, naming scheme parser and transaction acceptor that the
 * base delegate uses. _start gives the applier the dynamic rules manager, instrumentation engine,
 * snapshot service and initial configs, binds interceptors, and applies rules only when
 * transaction monitoring is enabled. Later changes to transaction config, service endpoints,
 * endpoint match config or transient BT config are pushed into the applier and rules are
 * re-applied, but only after the delegate has started. Before that, reconfiguration updates only
 * the base class and transient BT changes are dropped. Stopping is not supported.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AJavaEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.IEntryPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.INamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.ServletNamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.exception.ConfigurationException;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.transactiondefinition.config.xml.IMatchPointRuleParser;
import com.fenvetra.ee.transactiondefinition.config.xml.http.servlet.ServletMatchRuleParser;

import dagger.Lazy;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ServletEntryPointDelegate extends AJavaEntryPointDelegate
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.ServletEntryPointDelegate");

    @SuppressWarnings({"FieldCanBeLocal"})
    private final ServletRuleApplier servletRuleApplier;
    @SuppressWarnings({"FieldCanBeLocal"})
    private final ServletNamingSchemeParser servletNamingSchemeParser;
    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public ServletEntryPointDelegate(Lazy<TransactionMonitoringService> transactionMonitoringService,
                                     ServletRuleApplier servletRuleApplier,
                                     ServletNamingSchemeParser servletNamingSchemeParser,
                                     TraceContextConfiguration traceContextConfiguration)
    {
        super(transactionMonitoringService);
        this.servletRuleApplier = servletRuleApplier;
        this.servletNamingSchemeParser = servletNamingSchemeParser;
        this.traceContextConfiguration = traceContextConfiguration;
    }

    @Override
    public void init(IServiceConfig serviceConfig, IConfigManager configManager) {
        // Only the applier is initialised; this override does not call the base class init.
        servletRuleApplier.init(serviceConfig, configManager);
    }

    @Override
    protected IMatchPointRuleParser getMatchRuleParser()
    {
        // A new parser is created on every call, unlike the naming scheme parser, which is the
        // injected instance.
        return new ServletMatchRuleParser();
    }

    @Override
    public INamingSchemeParser getNamingSchemeParser()
    {
        return servletNamingSchemeParser;
    }

    @Override
    protected void initTransactionAcceptor()
    {
        // Lazy.get resolves the monitoring service when this runs; the acceptor is built from its
        // transaction monitor instance and the trace context settings.
        txAcceptor.set(new ServletTransactionAcceptor(transactionMonitoringService.get().getTransactionMonitorInstance(), traceContextConfiguration));
    }

    @Override
    public void reconfigure(IEntryPointConfiguration configuration) throws ConfigurationException
    {
        // The base class reconfigures first; the applier is then given the transaction config read
        // back through getTransactionConfig.
        super.reconfigure(configuration);
        if (isStarted())
        {
            servletRuleApplier.setTransactionMatchPointConfig(getTransactionConfig());
            // The new config is stored even when it is disabled, but rules are re-applied only if
            // it is enabled, so disabling does not call applyRules here.
            if (getTransactionConfig().isEnabled())
            {
                servletRuleApplier.applyRules();
            }
        }
    }

    @Override
    public void reconfigureServiceEndPoints(List<ServiceEndpointDefinition> serviceEndpointDefinitions)
    {
        super.reconfigureServiceEndPoints(serviceEndpointDefinitions);
        if (isStarted())
        {
            servletRuleApplier.setServiceEndPointConfig(getServiceEndPointConfig());
            // Endpoint changes re-apply rules without checking whether transaction monitoring is
            // enabled.
            servletRuleApplier.applyRules();
        }
    }

    @Override
    public void reconfigureServiceEndpointMatchConfig(List<ServiceEndpointMatchConfig> serviceEndpointMatchConfigs)
    {
        super.reconfigureServiceEndpointMatchConfig(serviceEndpointMatchConfigs);
        if (isStarted())
        {
            servletRuleApplier.setServiceEndPointConfig(getServiceEndPointConfig());
            servletRuleApplier.applyRules();
        }
    }

    @Override
    public void onTransientBTConfigChange(TransactionMatchPointConfig config)
    {
        if (isStarted()) {
            // The transient config is handed to the applier and rules are re-applied at once;
            // onTransientBTSessionEnd clears it by passing null.
            servletRuleApplier.setTransientBTMatchPointConfig(config);
            servletRuleApplier.applyRules();
        }
    }

    @Override
    public void onTransientBTSessionEnd()
    {
        if (isStarted()) {
            // Clearing the transient config reapplies the rules right away.
            servletRuleApplier.setTransientBTMatchPointConfig(null);
            servletRuleApplier.applyRules();
        }
    }

    @Override
    protected String getEntryPointTagName()
    {
        // Tag name this delegate reports to the base class for servlet entry-point configuration.
        return "servlet-entry-points";
    }

    @Override
    protected void _start(DynamicRulesManager dynamicRulesManager, final IBCIEngineService bciEngine, final ITransactionSnapshotServiceBase snapshotService, final TransactionMatchPointConfig transactionMatchPointConfig, final ServiceEndPointConfiguration serviceEndPointConfiguration)
    {
        // Read before the applier starts; only rule application below depends on this flag, while
        // starting the applier and binding interceptors always happen.
        final boolean enabled = getTransactionConfig().isEnabled();
        servletRuleApplier.start(dynamicRulesManager, bciEngine, snapshotService, transactionMatchPointConfig, serviceEndPointConfiguration);
        // Interceptors are bound before any rules are applied, and they are bound even when
        // monitoring is disabled.
        servletRuleApplier.bindInterceptors();
        logger.info("Servlet monitoring enabled = " + enabled);
        if (enabled) {
            servletRuleApplier.apply();
        }
    }

    @Override
    public void stop()
    {
        // This delegate cannot be stopped; every call throws UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }


}
