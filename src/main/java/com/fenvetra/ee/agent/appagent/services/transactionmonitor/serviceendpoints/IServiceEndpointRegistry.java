package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AbstractADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import java.util.Set;

/**
 * The service endpoints of this node: registration (as application diagnostic data) within the
 * configured limits per node, per entry point type, per async type and per thread.
 */
public interface IServiceEndpointRegistry
{
    AbstractADDRegistrar getAddRegistrar();

    /**
     * This is the count checked against getMaxServiceEndPointsPerNode().
     */
    int getCurrentServiceEndpointCount();

    int getMaxServiceEndPointsPerNode();

    /**
     * Limits and the async switch can be changed while running through these setters.
     */
    void setMaxServiceEndPointsPerNode(int maxServiceEndPointsPerNode);

    int getMaxServiceEndPointsPerThread();

    void setMaxServiceEndPointsPerThread(int maxServiceEndPointsPerThread);

    int getMaxServiceEndpointPerAsyncType();

    void setMaxServiceEndpointPerAsyncType(int maxServiceEndpointPerAsyncType);

    int getMaxServiceEndpointPerEntryPointType();

    void setMaxServiceEndpointPerEntryPointType(int maxServiceEndpointPerEntryPointType);

    boolean isAsyncServiceEndpointEnabled();

    void setAsyncServiceEndpointEnabled(boolean enableAsyncServiceEndpoint);

    boolean isMaxServiceEndpointPerThreadReached(IBTContext btContext);

    /**
     * This checks the entry point type and async type limits for sep's kind, apart from the node
     * and thread limits.
     */
    boolean isServiceEndpointPerTypeLimitReached(ServiceEndpoint sep);

    /**
     * @return the id the endpoint is registered under, or null when it is not (yet) registered
     */
    Long registerServiceEndpoint(ServiceEndpoint sep);

    void reset();

    void unregisterServiceEndpoint(Long sepAddId);

    /**
     * This removes several registrations at once, by the ids registerServiceEndpoint returned.
     */
    void unregisterServiceEndpoint(Set<Long> sepAddIds);
}
