package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.resolution;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IServiceConfigListener;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;

/**
 * Hands each configuration answer to the first backend resolution strategy that applies to it,
 * which tells the exit call registry where the node's backends resolve to.
 */
public class BackendResolutionDelegate implements IServiceConfigListener
{
    private final IBackendResolutionStrategy[] strategies;
    /**
     * Null until an answer finds an applicable strategy. It is volatile, so a reader on another
     * thread sees the latest one.
     */
    private volatile Object lastStrategy;

    public BackendResolutionDelegate(IBackendResolutionStrategy... strategies)
    {
        this.strategies = strategies;
    }

    public Object getLastStrategy()
    {
        return lastStrategy;
    }

    @Override
    public void updateAppAgentConfigurationRequest(IAppAgentConfigurationRequest request)
    {
        // Every strategy may add to the outgoing request, whereas an answer goes to one strategy
        // only.
        for (IBackendResolutionStrategy strategy : strategies)
        {
            strategy.updateAppAgentConfigurationRequest(request);
        }
    }

    @Override
    public void serviceConfigChanged(IAppAgentConfigurationRequest response)
    {
        // Constructor order is priority: the first applicable strategy handles the answer and
        // later ones are not asked. If none applies, the answer is ignored and lastStrategy keeps
        // its value.
        for (IBackendResolutionStrategy strategy : strategies)
        {
            if (strategy.isApplicable(response))
            {
                strategy.serviceConfigChanged(response);
                lastStrategy = strategy;
                return;
            }
        }
    }
}
