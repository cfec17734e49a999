/*
 * Dagger factory that builds ErrorSnapshotPolicyHelper from a scheduler manager provider; create()
 * wraps the constructor and get() resolves the provider.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.policy;

import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ErrorSnapshotPolicyHelper_Factory implements Factory<ErrorSnapshotPolicyHelper> {
	private final Provider<IAgentSchedulerManager> agentSchedulerManagerProvider;

	public ErrorSnapshotPolicyHelper_Factory(
			Provider<IAgentSchedulerManager> agentSchedulerManagerProvider) {
		assert agentSchedulerManagerProvider != null;
		this.agentSchedulerManagerProvider = agentSchedulerManagerProvider;
	}

	@Override
	public ErrorSnapshotPolicyHelper get() {
		// Each call builds a new helper, and each helper's constructor schedules its own hourly
		// clear, so repeated calls add scheduled tasks.
		return new ErrorSnapshotPolicyHelper(agentSchedulerManagerProvider
				.get());
	}

	public static Factory<ErrorSnapshotPolicyHelper> create(
			Provider<IAgentSchedulerManager> agentSchedulerManagerProvider) {
		return new ErrorSnapshotPolicyHelper_Factory(
				agentSchedulerManagerProvider);
	}
}
