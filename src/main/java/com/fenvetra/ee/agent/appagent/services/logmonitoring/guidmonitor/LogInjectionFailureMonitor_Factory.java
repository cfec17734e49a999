/*
 * Dagger factory that builds a LogInjectionFailureMonitor from a provider of the scheduler
 * manager.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LogInjectionFailureMonitor_Factory implements Factory<LogInjectionFailureMonitor> {
    private final Provider<IAgentSchedulerManager> schedulerManagerProvider;

    public LogInjectionFailureMonitor_Factory(
            Provider<IAgentSchedulerManager> schedulerManagerProvider) {
        // Checked only when Java assertions are enabled; otherwise a null provider surfaces as a
        // NullPointerException in get.
        assert schedulerManagerProvider != null;
        this.schedulerManagerProvider = schedulerManagerProvider;
    }

    @Override
    public LogInjectionFailureMonitor get() {
        return new LogInjectionFailureMonitor(schedulerManagerProvider.get());
    }

    /**
     * Static entry point equivalent to calling the constructor.
     */
    public static Factory<LogInjectionFailureMonitor> create(
            Provider<IAgentSchedulerManager> schedulerManagerProvider) {
        return new LogInjectionFailureMonitor_Factory(schedulerManagerProvider);
    }
}
