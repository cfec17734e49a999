package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Names the backends of a generic exit type (CUSTOM exit type with the delegate's generic type as
 * subtype) from the host and port of its exit calls.
 */
public abstract class AGenericExitTypeBackendResolver extends AFastBackendResolver
{
    public static final String HOST = "HOST";
    public static final String PORT = "PORT";

    private final AGenericExitPointDelegate delegate;
    /**
     * Volatile and swapped whole: configuration replaces the list while exit calls read it. It is
     * never null.
     */
    private volatile List<AgentBackendDiscoveryConfig> discoveryConfigs = Collections.emptyList();

    protected AGenericExitTypeBackendResolver(AGenericExitPointDelegate delegate)
    {
        this.delegate = delegate;
    }

    public void setDiscoveryConfigs(List<AgentBackendDiscoveryConfig> configs)
    {
        this.discoveryConfigs = configs == null ? Collections.<AgentBackendDiscoveryConfig>emptyList() : configs;
    }

    public List<AgentBackendDiscoveryConfig> getDiscoveryConfigs()
    {
        return discoveryConfigs;
    }

    @Override
    public boolean isInitialized()
    {
        // Without a delegate the resolver always counts as initialized. Otherwise it follows the
        // delegate's enabled state.
        return delegate == null || delegate.isEnabled();
    }

    @Override
    protected TransactionExitPointType getExitPointType()
    {
        return TransactionExitPointType.CUSTOM;
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String className, String methodName,
                                                                Object[] paramValues, Throwable thrownException, Object returnValue,
                                                                CurrentExitCall exitCall)
    {
        // A matched discovery config takes precedence over host and port.
        if (exitCall.getMatchedConfig() != null)
        {
            return constructIdentifyingPropertiesMap(null, exitCall.getMatchedConfig(), exitCall, invokedObject);
        }
        // Other exit call kinds carry no host or port to name a backend from.
        if (!(exitCall instanceof AGenericTypeCurrentExitCall))
        {
            return null;
        }
        AGenericTypeCurrentExitCall call = (AGenericTypeCurrentExitCall) exitCall;
        // HOST comes before PORT. A call with neither yields an empty map, not null.
        Map<String, String> properties = new LinkedHashMap<String, String>();
        if (call.getHost() != null)
        {
            properties.put(HOST, call.getHost());
        }
        if (call.getPort() != null)
        {
            properties.put(PORT, call.getPort());
        }
        return properties;
    }

    @Override
    public String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject)
    {
        // The key comes from the exit call itself. Other exit call kinds give null.
        return exitCall instanceof AGenericTypeCurrentExitCall
                ? ((AGenericTypeCurrentExitCall) exitCall).getOldFashionedCacheKey(invokedObject) : null;
    }

    @Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall, Object invokedObject)
    {
        if (!(exitCall instanceof AGenericTypeCurrentExitCall) || bio == null)
        {
            return null;
        }
        AGenericTypeCurrentExitCall call = (AGenericTypeCurrentExitCall) exitCall;
        // Only the HOST and PORT options have runtime values. Any other option name yields null.
        if (HOST.equals(bio.getName()))
        {
            return call.getHost();
        }
        if (PORT.equals(bio.getName()))
        {
            return call.getPort();
        }
        return null;
    }
}
