package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.IExitPointConfiguration;

import java.util.List;

/**
 * A delegate for an exit type that has no TransactionExitPointType of its own (Kafka, Vert.x
 * messages, ...): it is registered under its generic type name and owns the backend resolver that
 * names that type's backends from the host and port of its exit calls.
 */
public abstract class AGenericExitPointDelegate extends AExitPointDelegate
{
    private final AGenericExitTypeBackendResolver backendResolver;

    protected AGenericExitPointDelegate()
    {
        // The resolver class is abstract, so an empty anonymous subclass instantiates it. It
        // receives this before the subclass constructor has run, and reads it only in
        // isInitialized.
        this.backendResolver = new AGenericExitTypeBackendResolver(this)
        {
        };
    }

    /** The name the type is registered under and that its backends carry as exit subtype. */
    public abstract String getGenericExitPointType();

    /** The exit call class (a subclass of AGenericTypeCurrentExitCall) of this type. */
    public abstract Class getGenericExitCall();

    public AGenericExitTypeBackendResolver getBackendResolver()
    {
        return backendResolver;
    }

    @Override
    protected void configureInternal(IExitPointConfiguration exitPointConfig, boolean bciAllowed)
    {
        // Replaces the resolver's list on every configuration. A null list becomes an empty one
        // there.
        List<AgentBackendDiscoveryConfig> configs = exitPointConfig.getBackendDiscoveryConfig();
        backendResolver.setDiscoveryConfigs(configs);
    }
}
