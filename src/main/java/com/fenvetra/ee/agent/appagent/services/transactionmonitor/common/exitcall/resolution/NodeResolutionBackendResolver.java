package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.resolution;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;

import java.util.Map;

/**
 * The full strategy: the controller's answer names, per backend id, the tier the backend resolves
 * to (its node resolution infos); every backend it names is resolved to that tier.
 */
public class NodeResolutionBackendResolver extends ABackendResolverStrategy
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.NodeResolutionBackendResolver");

    public NodeResolutionBackendResolver(ExitCallRegistry exitCallRegistry)
    {
        super(exitCallRegistry);
    }

    @Override
    protected IADLogger getLogger()
    {
        return logger;
    }

    @Override
    public boolean isApplicable(IAppAgentConfigurationRequest response)
    {
        // Applies whenever the answer carries the unresolved backend map, even an empty one.
        return response.getUnResolvedBackendCallInfosMap() != null;
    }

    @Override
    public AgentExitInfo transform(IAppAgentConfigurationRequest response)
    {
        ResolvedExitInfo resolvedExitInfo = new ResolvedExitInfo();
        // Each entry maps its key, an exit id, to the component id held in its value.
        for (Map.Entry<Long, NodeResolutionInfo> e : response.getUnResolvedBackendCallInfosMap().entrySet())
        {
            addExitTrackerMapping(resolvedExitInfo, new ADLong(e.getValue().getComponentId()), new ADLong(e.getKey()), false);
        }
        // The deleted backends come from the same answer and are added after the mappings.
        resolvedExitInfo.getDeletedBackends().addAll(getDeletedBackendSet(response));
        return resolvedExitInfo;
    }

    @Override
    public String getDescription()
    {
        return "backends resolved to the tiers the controller names";
    }

    /**
     * Adds nothing to the outgoing request.
     */
    @Override
    public void updateAppAgentConfigurationRequest(IAppAgentConfigurationRequest request)
    {
    }
}
