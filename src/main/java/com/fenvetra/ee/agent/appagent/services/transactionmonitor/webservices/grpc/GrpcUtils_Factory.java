/*
 * A Dagger factory whose get builds a new GrpcUtils on every call, taking the configuration from
 * the provider at that moment.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GrpcUtils_Factory implements Factory<GrpcUtils>
{
	private final Provider<GrpcConfiguration> configurationProvider;

	public GrpcUtils_Factory(Provider<GrpcConfiguration> configurationProvider)
	{
		// This null check runs only when assertions are enabled.
		assert (configurationProvider != null);
		this.configurationProvider = configurationProvider;
	}

	@Override
	public GrpcUtils get()
	{
		return new GrpcUtils(this.configurationProvider.get());
	}

	public static Factory<GrpcUtils> create(Provider<GrpcConfiguration> configurationProvider)
	{
		return new GrpcUtils_Factory(configurationProvider);
	}
}
