/*
 * Dagger factory that builds ReverseDnsCacheManager through its injected constructor. Each call to
 * get() asks the provider for the scheduler manager and constructs a new manager, and create is a
 * static shortcut for the constructor.
 */
package com.fenvetra.ee.agent.util.dns;

import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ReverseDnsCacheManager_Factory implements Factory<ReverseDnsCacheManager> {
    private final Provider<IAgentSchedulerManager> agentSchedulerManagerProvider;

    public ReverseDnsCacheManager_Factory(Provider<IAgentSchedulerManager> agentSchedulerManagerProvider) {
        // This check runs only when assertions are enabled.
        assert agentSchedulerManagerProvider != null;
        this.agentSchedulerManagerProvider = agentSchedulerManagerProvider;
    }

    @Override
    public ReverseDnsCacheManager get() {
        return new ReverseDnsCacheManager(agentSchedulerManagerProvider.get());
    }

    public static Factory<ReverseDnsCacheManager> create(Provider<IAgentSchedulerManager> agentSchedulerManagerProvider) {
        return new ReverseDnsCacheManager_Factory(agentSchedulerManagerProvider);
    }
}
