package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.IEntryPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.INamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointDefinitionAdapter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.exception.ConfigurationException;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.CustomMatchPointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.transactiondefinition.config.xml.IMatchPointRuleParser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base of the entry point delegates. It keeps the entry point type's match point configuration
 * and service endpoint configuration, creates the transaction acceptor on first use and starts the
 * subclass's instrumentation once (start, then _start). Subclasses name the configuration element
 * they read (getEntryPointTagName), the rule parser for it and the acceptor.
 */
public abstract class AEntryPointDelegate implements IEntryPointDelegate
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.AEntryPointDelegate");

    /**
     * Holds null until getTransactionAcceptor first runs initTransactionAcceptor.
     */
    protected final AtomicReference<ITransactionAcceptor> txAcceptor = new AtomicReference<ITransactionAcceptor>();
    protected final AtomicReference<TransactionMatchPointConfig> transactionMatchPointConfig = new AtomicReference<TransactionMatchPointConfig>();
    /**
     * The configuration object is created once and changed in place, never replaced, so whoever
     * holds it, including the subclass's _start, sees later updates.
     */
    protected final AtomicReference<ServiceEndPointConfiguration> serviceEndPointConfiguration =
            new AtomicReference<ServiceEndPointConfiguration>(new ServiceEndPointConfiguration());
    /**
     * Null until set by the constructor, setEntryPointTypeString or a configuration that names a
     * type.
     */
    private volatile String entryPointTypeString;
    private volatile boolean started;
    /**
     * Written only by configureDetection.
     */
    private volatile boolean transactionDetectionDisabled;

    protected AEntryPointDelegate()
    {
    }

    protected AEntryPointDelegate(String entryPointTypeString)
    {
        this.entryPointTypeString = entryPointTypeString;
    }

    /** The element of the entry point configuration this delegate's rules are read from. */
    protected abstract String getEntryPointTagName();

    /** The parser for this entry point type's match rules. */
    protected abstract IMatchPointRuleParser getMatchRuleParser();

    /** Creates the acceptor and stores it in txAcceptor. */
    protected abstract void initTransactionAcceptor();

    /** Starts the subclass's instrumentation with the current configuration. */
    protected abstract void _start(DynamicRulesManager dynamicRulesManager, IBCIEngineService bciEngine,
                                   ITransactionSnapshotServiceBase snapshotService,
                                   TransactionMatchPointConfig transactionMatchPointConfig,
                                   ServiceEndPointConfiguration serviceEndPointConfiguration);

    /** The element of the transaction configuration XML this delegate reads (getEntryPointTagName). */
    public String getConfigurationTagName()
    {
        return getEntryPointTagName();
    }

    /** The parser of the match rules in this delegate's configuration element. */
    public IMatchPointRuleParser getConfigurationRuleParser()
    {
        return getMatchRuleParser();
    }

    @Override
    public String getEntryPointTypeString()
    {
        return entryPointTypeString;
    }

    public void setEntryPointTypeString(String entryPointTypeString)
    {
        this.entryPointTypeString = entryPointTypeString;
    }

    @Override
    public TransactionMatchPointConfig getTransactionConfig()
    {
        return transactionMatchPointConfig.get();
    }

    @Override
    public ServiceEndPointConfiguration getServiceEndPointConfig()
    {
        return serviceEndPointConfiguration.get();
    }

    @Override
    public INamingSchemeParser getNamingSchemeParser()
    {
        // No naming scheme parser by default.
        return null;
    }

    /**
     * Entry points take part in service endpoint auto discovery unless they say otherwise.
     */
    @Override
    public boolean isServiceEndpointAutoDiscoveryApplicable()
    {
        return true;
    }

    @Override
    public ITransactionAcceptor getTransactionAcceptor()
    {
        // Double-checked: the lock is taken only while no acceptor is set, so
        // initTransactionAcceptor runs once even when threads race. If it stores nothing, every
        // call enters the lock again and returns null.
        if (txAcceptor.get() == null)
        {
            synchronized (txAcceptor)
            {
                if (txAcceptor.get() == null)
                {
                    initTransactionAcceptor();
                }
            }
        }
        return txAcceptor.get();
    }

    /**
     * True when the configuration turns detection off for this entry point type (or there is no
     * configuration yet).
     */
    @Override
    public boolean isTransactionDetectionDisabled()
    {
        return transactionDetectionDisabled;
    }

    public boolean isStarted()
    {
        return started;
    }

    @Override
    public void init(IServiceConfig serviceConfig, IConfigManager configManager)
    {
    }

    @Override
    public synchronized void configure(IEntryPointConfiguration configuration)
    {
        if (configuration == null)
        {
            return;
        }
        // The type is overwritten only when the configuration names one.
        if (configuration.getEntryPointTypeString() != null)
        {
            entryPointTypeString = configuration.getEntryPointTypeString();
        }
        // Set even when null, which turns detection off.
        transactionMatchPointConfig.set(configuration.getTransactionMatchPointConfig());
        // The existing configuration object is updated rather than replaced.
        serviceEndPointConfiguration.get().setServiceEndpointDefinitions(configuration.getServiceEndpointDefinitions());
        serviceEndPointConfiguration.get().setServiceEndpointMatchConfigs(configuration.getServiceEndpointMatchConfigs());
        configureDetection();
    }

    /**
     * Takes a new configuration; a configuration without match point config is refused.
     */
    @Override
    public synchronized void reconfigure(IEntryPointConfiguration configuration) throws ConfigurationException
    {
        if (configuration == null || configuration.getTransactionMatchPointConfig() == null)
        {
            throw new ConfigurationException("No transaction match point configuration for " + getEntryPointTagName());
        }
        // Only the match point config and the detection flag change; service endpoints and the
        // type stay as they are.
        transactionMatchPointConfig.set(configuration.getTransactionMatchPointConfig());
        configureDetection();
    }

    /**
     * Derives the detection flag from the current match point configuration.
     */
    protected void configureDetection()
    {
        TransactionMatchPointConfig config = transactionMatchPointConfig.get();
        // Detection is off without a configuration or when it is not enabled.
        transactionDetectionDisabled = config == null || !config.isEnabled();
        if (logger.isDebugEnabled())
        {
            logger.debug(getEntryPointTagName() + " transaction detection " + (transactionDetectionDisabled ? "disabled" : "enabled"));
        }
    }

    /**
     * Takes the service endpoint definitions; each becomes a custom match rule (an adapter) the
     * service endpoint resolvers match requests against.
     */
    @Override
    public void reconfigureServiceEndPoints(List<ServiceEndpointDefinition> serviceEndpointDefinitions)
    {
        // The definitions are stored as given, null included; ones without a match point rule are
        // kept here but get no rule.
        serviceEndPointConfiguration.get().setServiceEndpointDefinitions(serviceEndpointDefinitions);
        List<CustomMatchPointDefinition> rules = new ArrayList<CustomMatchPointDefinition>();
        // A null list leaves an empty rule list.
        if (serviceEndpointDefinitions != null)
        {
            for (ServiceEndpointDefinition definition : serviceEndpointDefinitions)
            {
                if (definition != null && definition.getMatchPointRule() != null)
                {
                    rules.add(new ServiceEndpointDefinitionAdapter(definition));
                }
            }
        }
        serviceEndPointConfiguration.get().setCustomMatchPointDefinitions(rules);
    }

    @Override
    public void reconfigureServiceEndpointMatchConfig(List<ServiceEndpointMatchConfig> serviceEndpointMatchConfigs)
    {
        serviceEndPointConfiguration.get().setServiceEndpointMatchConfigs(serviceEndpointMatchConfigs);
    }

    @Override
    public void onTransientBTConfigChange(TransactionMatchPointConfig config)
    {
    }

    @Override
    public void onTransientBTSessionEnd()
    {
    }

    /**
     * Starts the delegate once; later calls are ignored.
     */
    @Override
    public synchronized void start(DynamicRulesManager dynamicRulesManager, IBCIEngineService bciEngine,
                                   ITransactionSnapshotServiceBase snapshotService)
    {
        if (started)
        {
            return;
        }
        // started is set only after _start returns, so if _start throws, a later start tries
        // again.
        _start(dynamicRulesManager, bciEngine, snapshotService, transactionMatchPointConfig.get(), serviceEndPointConfiguration.get());
        started = true;
    }

    @Override
    public void stop()
    {
        // Only the flag is cleared; a later start runs _start again with the configuration current
        // then.
        started = false;
    }

    @Override
    public String toString()
    {
        // "<SimpleName>[<type>]"; a type not yet set prints as "null".
        return getClass().getSimpleName() + "[" + entryPointTypeString + "]";
    }
}
